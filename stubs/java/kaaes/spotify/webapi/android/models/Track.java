// Stand-in for kaaes spotify-web-api-android: Web API track (fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
    public String name;
    public List<ArtistSimple> artists;
    public AlbumSimple album;
}
