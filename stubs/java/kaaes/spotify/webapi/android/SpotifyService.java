// Stand-in for kaaes spotify-web-api-android: the Web API calls the app makes.
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.Artist;
import kaaes.spotify.webapi.android.models.Track;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface SpotifyService {

    @GET("/tracks/{id}")
    void getTrack(@Path("id") String trackId, Callback<Track> callback);

    @GET("/artists/{id}")
    void getArtist(@Path("id") String artistId, Callback<Artist> callback);
}
