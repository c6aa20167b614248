/*
 * Coordinates Spotify login, token exchange and adding a track to a Spotify playlist through the
 * app's backend. Requests that need a login first record what was asked in the shared
 * SpotifySession (type plus up to three parameters) and then open the Spotify login activity.
 * handleSpotifyTokenCode later swaps the returned authorization code for tokens, stores them in
 * the session, and resumes the recorded request: a playlist add, a playback start, or a
 * profile-screen connect. Results are reported through the main activity's spinner and alerts,
 * analytics events, and the profile fragment.
 */
package com.belvevia.Babylon.spotify;

import android.app.Activity;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.spotify.SpotifyAddPlaylistRequest;
import com.belvevia.Babylon.dto.spotify.SpotifyAddPlaylistResponse;
import com.belvevia.Babylon.dto.spotify.SpotifyAuthSwapResponse;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.BabylonSpotifyServiceClient;
import com.belvevia.Babylon.service.CrmServiceClient;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.radio.RadioSong;
import com.belvevia.Babylon.ui.ProfileFragment;
import com.belvevia.Babylon.util.Util;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyHelper {
    public static final String SPOTIFY_CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";

    /**
     * Passed to openLoginActivity so the login result delivered back to the activity can be
     * matched by this request code.
     */
    public static final int SPOTIFY_REQUEST_CODE = 59172;
    private static final String SPOTIFY_REDIRECT_URI = "babylon-spotify-callback://callback";
    private static final String LOG_TAG = "SPOTIFY_HELPER";
    /**
     * These three hold the most recent addTrackToSpotifyPlaylist arguments so the confirmation
     * alert's callback can replay the call; a second call before the user answers overwrites them.
     */
    private static String tmpTrackCode   ;
    private static String tmpTrackQuery  ;
    private static String tmpEventType   ;
    /**
     * Once true, playlist adds skip the "open Spotify" confirmation; it is set by the user
     * confirming that alert or by connectToSpotify.
     */
    private static boolean askedToOpenSpotifyForAddTrackToSpotifyPlaylist = false;

    public static void authSpotify(Activity activity) {
        // Asks for an authorization code rather than a token, which is why handleSpotifyTokenCode
        // must swap the code through the backend before any token exists.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(SPOTIFY_CLIENT_ID, AuthenticationResponse.Type.CODE, SPOTIFY_REDIRECT_URI);
        builder.setScopes(new String[]{"streaming", "playlist-read-private", "playlist-modify-public", "playlist-modify-private", "user-follow-read", "user-library-read", "user-read-private", "user-read-birthdate", "user-read-email"});
        AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(activity, SPOTIFY_REQUEST_CODE, request);
    }

    /**
     * A null code means the login produced nothing usable, so only a waiting profile fragment is
     * told; no spinner was started on this path.
     */
    public static void handleSpotifyTokenCode(String code) {
        if (code == null) {
            if (SpotifySession.getSharedSession().mProfileFragment != null) {
                SpotifySession.getSharedSession().mProfileFragment.handleSpotifyResponse();
            }
            return;
        }

        // Connect requests come from the profile screen and use its animation; play and playlist
        // requests use the main activity's spinner instead.
        if (!SpotifySession.getSharedSession().spotifyRequestType.equals("connect")) {
            ShareManager.shareManager.mainActivity.startAnimating();
        } else {
            if (SpotifySession.getSharedSession().mProfileFragment != null) {
                SpotifySession.getSharedSession().mProfileFragment.startAnimation();
            }
        }

        BabylonSpotifyServiceClient.swap(code, new Callback<SpotifyAuthSwapResponse>() {
            @Override
            public void success(SpotifyAuthSwapResponse spotifyAuthSwapResponse, Response response) {
                String accessToken = spotifyAuthSwapResponse.access_token;
                String refreshToken = spotifyAuthSwapResponse.refresh_token;

                // Either token missing counts as a failed connection, handled the same way as a
                // network failure below.
                if (accessToken == null || refreshToken == null) {
                    if (!SpotifySession.getSharedSession().spotifyRequestType.equals("connect")) {
                        ShareManager.shareManager.mainActivity.stopAnimating();
                        AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorConnection);
                        ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), Util.getString(R.string.spotify_cant_connect_to_spotify), Util.getString(R.string.alert_ok));
                    } else {
                        if (SpotifySession.getSharedSession().mProfileFragment != null) {
                            SpotifySession.getSharedSession().mProfileFragment.handleSpotifyResponse();
                        }
                    }
                    return;
                }

                // Filling the session first matters: for "playlist" the re-entered
                // addTrackToSpotifyPlaylist now passes isValid and goes straight to the server
                // call instead of opening login again.
                SpotifySession.getSharedSession().fillSession(accessToken, refreshToken);
                if (SpotifySession.getSharedSession().spotifyRequestType.equals("playlist")) {
                    addTrackToSpotifyPlaylist(SpotifySession.getSharedSession().spotifyRequestParameter1, SpotifySession.getSharedSession().spotifyRequestParameter2, SpotifySession.getSharedSession().spotifyRequestParameter3);
                } else if (SpotifySession.getSharedSession().spotifyRequestType.equals("play")) {
                    SpotifyPlayerManager.getInstance().startPlayingWithUrl(SpotifySession.getSharedSession().spotifyRequestParameter1, true);
                } else {
                    if (SpotifySession.getSharedSession().mProfileFragment != null) {
                        SpotifySession.getSharedSession().mProfileFragment.handleSpotifyResponse();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!SpotifySession.getSharedSession().spotifyRequestType.equals("connect")) {
                    ShareManager.shareManager.mainActivity.stopAnimating();
                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorConnection);
                    ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), Util.getString(R.string.spotify_cant_connect_to_spotify), Util.getString(R.string.alert_ok));
                } else {
                    if (SpotifySession.getSharedSession().mProfileFragment != null) {
                        SpotifySession.getSharedSession().mProfileFragment.handleSpotifyResponse();
                    }
                }
            }
        });
    }

    /**
     * Records the URL as parameter 1 and starts login; playback itself begins only after a
     * successful token swap in handleSpotifyTokenCode.
     */
    public static void startPlayingWithUrl(String url) {
        SpotifySession.getSharedSession().spotifyRequestType = "play";
        SpotifySession.getSharedSession().spotifyRequestParameter1 = url;
        authSpotify(ShareManager.shareManager.mainActivity);
    }

    public static void connectToSpotify(ProfileFragment profileFragment) {
        SpotifySession.getSharedSession().spotifyRequestType = "connect";
        SpotifySession.getSharedSession().mProfileFragment = profileFragment;
        // Connecting from the profile counts as the user having agreed to open Spotify, so later
        // playlist adds go straight to the session check.
        askedToOpenSpotifyForAddTrackToSpotifyPlaylist = true;
        authSpotify(ShareManager.shareManager.mainActivity);
    }

    /**
     * Runs one of three stages per call: ask the user to confirm opening Spotify, log in if the
     * session has expired, or send the add request to the backend. The first two stages re-enter
     * this method later, either from the alert's OK callback or from handleSpotifyTokenCode after
     * the token swap.
     */
    public static void addTrackToSpotifyPlaylist(
            final String trackCode          ,
            final String trackQuery         ,
            final String eventType) {

        tmpTrackCode   = trackCode   ;
        tmpTrackQuery  = trackQuery  ;
        tmpEventType   = eventType   ;

        if (!askedToOpenSpotifyForAddTrackToSpotifyPlaylist) {
            Application.getmMainActivity().alertViewManager.showAlertWithCallback(null,
                    Util.getString(R.string.radio_open_spotify),
                    Util.getString(R.string.alert_ok),
                    new Callback(){

                        @Override
                        public void success(Object o, Response response) {
                            Application.getmMainActivity().alertViewManager.hideAlert();
                            askedToOpenSpotifyForAddTrackToSpotifyPlaylist = true;
                            SpotifyHelper.addTrackToSpotifyPlaylist(tmpTrackCode, tmpTrackQuery, tmpEventType);
                        }
        
                        // Dismissing the alert leaves the flag unset, so the next add asks again.
                        @Override
                        public void failure(RetrofitError error) {
                    
                        }
                    });
        }
        else if (!SpotifySession.getSharedSession().isValid()) {
            // isValid in the condition above has already counted this failure, so the first and
            // second failed checks go on to log in again and the third shows an error instead.
            if (SpotifySession.getSharedSession().errorCount == 3) {
                ShareManager.shareManager.mainActivity.stopAnimating();
                ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), Util.getString(R.string.spotify_song_error_on_add), Util.getString(R.string.alert_ok));
                return;
            }

            // Saved into the session because the login round trip loses this call's arguments;
            // handleSpotifyTokenCode reads them back to resume the add.
            SpotifySession.getSharedSession().spotifyRequestType = "playlist";
            SpotifySession.getSharedSession().spotifyRequestParameter1 = trackCode;
            SpotifySession.getSharedSession().spotifyRequestParameter2 = trackQuery;
            SpotifySession.getSharedSession().spotifyRequestParameter3 = eventType;
            authSpotify(ShareManager.shareManager.mainActivity);
        }
        else
        {
            // Both callbacks are empty, so whether the refresh token is registered with the CRM
            // service does not affect the playlist add that follows.
            Callback<AuthResponse> cbConnectSocialMedia = new Callback<AuthResponse>() {
                @Override
                public void success(AuthResponse authResponse, Response response) {
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            };

            CrmServiceClient.connectSocialMediaService(ServiceController.getAuth(), CrmServiceClient.SOCIAL_MEDIA_TYPE_SPOTIFY, SpotifySession.getSharedSession().refreshToken, cbConnectSocialMedia);

            SpotifyAddPlaylistRequest reqBody = new SpotifyAddPlaylistRequest();
            reqBody.likeType = eventType;
            reqBody.trackId = trackCode;
            reqBody.trackName = trackQuery;
            reqBody.spotifyAccessToken = SpotifySession.getSharedSession().accessToken;
            reqBody.spotifyRefreshToken = SpotifySession.getSharedSession().refreshToken;
            // The playlist name comes from a string resource; the backend receives the Spotify
            // tokens together with the member's GUID and CMS token to act on the user's behalf.
            reqBody.playlistName = Util.getString(R.string.spotify_playlist_name);
            reqBody.memberGuid   = LoyaltyServiceClient.getMember().EntityModel.MemberGuid;
            reqBody.cmsAccessToken = CrmServiceClient.getAuth().getAccessToken();
            ShareManager.shareManager.mainActivity.startAnimating();

            BabylonSpotifyServiceClient.addToPlaylist(reqBody, new Callback<SpotifyAddPlaylistResponse>() {
                @Override
                public void success(SpotifyAddPlaylistResponse spotifyAddPlaylistResponse, Response response) {
                    ShareManager.shareManager.mainActivity.stopAnimating();
                    // The generic add error is the default message; only error code 4 swaps in a
                    // more specific text, and codes 5, 7, 8 and 9 only change which analytics
                    // event is sent.
                    String txt = Util.getString(R.string.spotify_song_error_on_add);

                    if (spotifyAddPlaylistResponse.error != null) {
                        // Any exception while sending analytics is swallowed so the error alert
                        // below is still shown.
                        try {
                            switch (spotifyAddPlaylistResponse.error.errorCode) {
                                case 4:  // failed to find song
                                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorCantFindSong);
                                    txt = Util.getString(R.string.spotify_cant_find_song);
                                    break;

                                case 5:  // reading playlist error
                                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorCantFindPlaylists);
                                    break;

                                case 7:  // failed to create playlist
                                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorCantCreatePlaylist);
                                    break;

                                case 8:  // failed to add track
                                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorCantAddTrack);
                                    break;

                                case 9:  // failed to add track
                                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorCantAddTrack);
                                    break;

                                default:
                                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorOther);
                                    break;
                            }
                        } catch (Exception e) {
                        }

                        ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), txt, Util.getString(R.string.alert_ok));
                    } else {
                        AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifySongAdded);

                        // Radio and Spotify-player adds track the "last added" URI in different
                        // managers; in both branches the add-to-playlist buttons on the two state
                        // fragments change only if the added track is still the one playing.
                        if ("radio".equals(eventType)) {
                            RadioManager.getInstance().state1Fragment.lastTrackUriThatAddedToSpotiftPlaylist = trackCode;
                            RadioSong song = RadioManager.getInstance().currentSong;
                            String currentSongCode = null;

                            if ((song != null) && (song.current != null) && (song.current.track != null) && (song.current.track.code != null))
                                currentSongCode = song.current.track.code;

                            if (currentSongCode != null) {
                                // Because the field was just set to trackCode, this compares the
                                // added track with the radio's current song; for example, if the
                                // song has moved on, the buttons keep their old background.
                                if ((RadioManager.getInstance().state1Fragment.lastTrackUriThatAddedToSpotiftPlaylist != null) && RadioManager.getInstance().state1Fragment.lastTrackUriThatAddedToSpotiftPlaylist.equals(currentSongCode)) {
                                    RadioManager.getInstance().state1Fragment.btnState1AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                    RadioManager.getInstance().state2Fragment.btnState2AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                }
                            }
                        } else {
                            SpotifyPlayerManager.getInstance().lastTrackUriThatAddedToSpotiftPlaylist = trackCode;
                            String currentSongCode = SpotifyPlayerManager.getInstance().currentTrackUri;

                            if (currentSongCode != null) {
                                if ((currentSongCode != null) && currentSongCode.equals(trackCode)) {
                                    SpotifyPlayerManager.getInstance().state1Fragment.btnState1AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                    SpotifyPlayerManager.getInstance().state2Fragment.btnState2AddToSpotifyPlaylist.setBackgroundResource(R.drawable.spotify_add_to_playlist);
                                }
                            }
                        }

                        ShareManager.shareManager.mainActivity.showAlert("", Util.getString(R.string.spotify_song_added_successfully), Util.getString(R.string.alert_ok));
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // A transport failure, as opposed to an error reported in the response, is
                    // always recorded as the "other" error event with the generic message.
                    AnalyticsManager.getSharedManager().sendSpotifyAnalytics(AnalyticsManager.BBAnalyticsSpotifyErrorOther);
                    ShareManager.shareManager.mainActivity.stopAnimating();
                    ShareManager.shareManager.mainActivity.showAlert(Util.getString(R.string.error), Util.getString(R.string.spotify_song_error_on_add), Util.getString(R.string.alert_ok));
                }
            });
        }
    }
}
