// Stand-in for kaaes spotify-web-api-android: Web API image object (fields the app reads).
package kaaes.spotify.webapi.android.models;

public class Image {
    public String url;
}
