// Stand-in for kaaes spotify-web-api-android: Web API simplified artist (fields the app reads).
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String id;
    public String name;
}
