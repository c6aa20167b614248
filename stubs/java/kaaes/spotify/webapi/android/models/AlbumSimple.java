// Stand-in for kaaes spotify-web-api-android: Web API simplified album (fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public String name;
    public List<Image> images;
}
