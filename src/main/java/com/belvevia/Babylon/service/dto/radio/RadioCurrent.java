/*
 * The item currently playing, with its start and duration plus the track, artist and album.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioCurrent {
    public String id;
    public String start;
    public int duration;
    public RadioTrack track;
    public RadioArtist artist;
    public RadioAlbum album;
}
