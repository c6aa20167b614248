/*
 * Now-playing snapshot: a date, a delay, playback progress and the current item.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioSong {
    public String date;
    public int delay;
    public float progress;
    public RadioCurrent current;
}
