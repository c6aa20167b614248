// Stand-in for kaaes spotify-web-api-android (Retrofit 1.x line): builds the Web API client. The
// address is the system property spotify.webapi.url.
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {

    private String mAccessToken;
    private final SpotifyService mSpotifyService;

    public SpotifyApi() {
        // The property is read only once, here, so it has to be set before the SpotifyApi is
        // built.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("spotify.webapi.url"))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (mAccessToken != null) {
                            request.addHeader("Authorization", "Bearer " + mAccessToken);
                        }
                    }
                })
                .build();
        mSpotifyService = restAdapter.create(SpotifyService.class);
    }

    public SpotifyApi setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    public SpotifyService getService() {
        return mSpotifyService;
    }
}
