/*
 * Static wrappers for the Spotify helper backend that share one lazily built Retrofit proxy. The
 * endpoint comes from the babylon.spotify.url system property, using a fixed default URL when it
 * is absent, and request logging is turned off. Each public method only fetches the proxy and
 * forwards its argument and callback, so results and failures arrive asynchronously through the
 * callback.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.spotify.SpotifyAddPlaylistRequest;
import com.belvevia.Babylon.dto.spotify.SpotifyAddPlaylistResponse;
import com.belvevia.Babylon.dto.spotify.SpotifyAuthRefreshResponse;
import com.belvevia.Babylon.dto.spotify.SpotifyAuthSwapResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class BabylonSpotifyServiceClient
{
	/**
	 * Read once when the class loads; the property must be set before then to take effect.
	 */
	private static String API_URL = System.getProperty("babylon.spotify.url", "https://spotify.venues.example");
	private static BabylonSpotifyService mSpotifyAuthService = null;

	private static BabylonSpotifyService getSpotifyAuthService()
	{
		// The proxy is created on the first call and reused afterwards; the check is not
		// synchronized.
		if (mSpotifyAuthService == null)
		{
			// A default Gson instance with no custom type adapters or naming policy, so JSON field
			// names must match the DTO fields.
			Gson gson = new GsonBuilder()
					.create();

			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(API_URL)
					.setLogLevel(RestAdapter.LogLevel.NONE)
					.setConverter(new GsonConverter(gson))
					.build();

			mSpotifyAuthService = restAdapter.create(BabylonSpotifyService.class);
		}

		return mSpotifyAuthService;
	}

	public static void swap(String code, Callback<SpotifyAuthSwapResponse> cb)
	{
		BabylonSpotifyService service = getSpotifyAuthService();

		service.swap(code, cb);
	}

	public static void refresh(String refresh_token, Callback<SpotifyAuthRefreshResponse> cb)
	{
		BabylonSpotifyService service = getSpotifyAuthService();

		service.refresh(refresh_token, cb);
	}

	public static void addToPlaylist(SpotifyAddPlaylistRequest reqBody, Callback<SpotifyAddPlaylistResponse> cb)
	{
		BabylonSpotifyService service = getSpotifyAuthService();

		service.addToPlaylist(reqBody, cb);
	}
}
