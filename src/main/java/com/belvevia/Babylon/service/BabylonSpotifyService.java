/*
 * Declares the Spotify helper backend as a Retrofit interface: swapping an authorization code for
 * tokens, refreshing an access token, and adding to a playlist. Every call is asynchronous and
 * reports through its Callback.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.spotify.SpotifyAddPlaylistRequest;
import com.belvevia.Babylon.dto.spotify.SpotifyAddPlaylistResponse;
import com.belvevia.Babylon.dto.spotify.SpotifyAuthRefreshResponse;
import com.belvevia.Babylon.dto.spotify.SpotifyAuthSwapResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface BabylonSpotifyService
{
	/**
	 * Sent as a form-encoded body whose "code" field holds the authorization code.
	 */
	@FormUrlEncoded
	@POST("/spotify/swap")
	void swap(@Field("code") String code, Callback<SpotifyAuthSwapResponse> callback);

	@FormUrlEncoded
	@POST("/spotify/refresh")
	void refresh(@Field("refresh_token") String refresh_token, Callback<SpotifyAuthRefreshResponse> callback);

	/**
	 * Unlike the two auth calls, this sends the request object as a serialized body, not as form
	 * fields.
	 */
	@POST("/playlist/add")
	void addToPlaylist(@Body SpotifyAddPlaylistRequest request, Callback<SpotifyAddPlaylistResponse> callback);
}
