// Stand-in for kaaes spotify-web-api-android: Web API full artist (fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Artist extends ArtistSimple {
    public List<Image> images;
}
