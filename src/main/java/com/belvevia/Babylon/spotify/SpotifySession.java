/*
 * Keeps one process-wide Spotify login: tokens with a locally computed expiry, plus static fields
 * recording the request the helper resumes after authorization.
 */
package com.belvevia.Babylon.spotify;

import com.belvevia.Babylon.ui.ProfileFragment;

import java.util.Date;

public class SpotifySession {
	private static SpotifySession sharedSession = null;
	public String accessToken;
	public String refreshToken;
	public Date expirationDate;
	/**
	 * Incremented by every failed isValid call; SpotifyHelper stops re-authenticating when it
	 * reaches 3.
	 */
	public int errorCount = 0;

	/**
	 * Static, so shared regardless of instance; type is "play", "playlist" or "connect", and the
	 * parameters' meaning depends on it.
	 */
	public static String spotifyRequestType;
	public static String spotifyRequestParameter1;
	public static String spotifyRequestParameter2;
	public static String spotifyRequestParameter3;
	public static ProfileFragment mProfileFragment;

	private SpotifySession() {}

	public static SpotifySession getSharedSession() {
		if ((sharedSession == null)) {
			sharedSession = new SpotifySession();
			sharedSession.accessToken = null;
			sharedSession.refreshToken = null;
			sharedSession.expirationDate = null;
		}

		return sharedSession;
	}

	public void fillSession(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expirationDate = new Date(new Date().getTime() + (60*55*1000)); // session is treated as valid for 55 minutes
	}

	public boolean isValid() {
		// Valid only with both tokens and an expiry still in the future.
		boolean returnStatus = (this.accessToken != null) && (this.refreshToken != null) && (this.expirationDate != null) && (this.expirationDate.after(new Date()));
		if (!returnStatus) {
			this.errorCount++;
		}

		return returnStatus;
	}
}
