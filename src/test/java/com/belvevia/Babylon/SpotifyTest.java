/*
 * Drives the Spotify features through the app's own screens. Every test signs in, opens the news
 * item whose id is n2 and fires the first spotify:track link in its page, which brings up the full
 * Spotify player. The tests then read the player's views, the player's reported state, and the
 * likes and playlist additions that Host.sServer records for the member. Before each test the
 * radio and Spotify players are stopped and forgetSpotifyLogin runs, so each test starts the link
 * from the same point. The profile test instead swaps a login code before the app does, so the
 * back end refuses it.
 */
package com.belvevia.Babylon;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevia.Babylon.dto.spotify.SpotifyAuthSwapResponse;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.service.BabylonSpotifyServiceClient;
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.ui.NewsDetailFragment;
import com.belvevia.Babylon.ui.NewsFragment;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.player.PlayerState;

import org.junit.Before;
import org.junit.Test;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.Member;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Spotify login, the in-app Spotify player, like and add to playlist. */
public class SpotifyTest extends AppTestBase {

    /**
     * The Spotify id of the track that the linked news item plays; its URI is spotify:track: plus
     * this id, which is how it is found in the member's likes and compared with the additions'
     * spotifyTrackId.
     */
    private static final String TRACK_ID = "3Fq0n2Zk8vYbR1xWcLdP7a";
    /**
     * Exact text the screen must show after a like, whether the track was new to the likes or
     * already in them.
     */
    private static final String LIKED = "Şarkı beğendiniz şarkıların listesine eklendi!";

    @Before
    public void playersStoppedAndNoSpotifyLogin() {
        RadioManager.getInstance().stopPlayer();
        SpotifyPlayerManager.getInstance().stopPlaying();
        forgetSpotifyLogin();
    }

    @Test
    public void linkLogsInThenPlaysInTheFullPlayerWhichPausesResumesAndShrinks() throws Exception {
        tapSpotifyLinkInNews();
        // the Web API answers only tokens the back end swapped for the login's code
        waitUntil("track shown", () -> text(R.id.spotify_state1_track_name).equals("Blue Hours"));
        // These session checks run only after the track name has appeared, so they see the session
        // that the link's login left behind.
        assertTrue(SpotifySession.getSharedSession().isValid());
        assertTrue(SpotifySession.getSharedSession().refreshToken != null);
        assertEquals(RadioManager.BBPlayerState.FULL, mActivity.spotifyState);
        assertEquals("Deniz Aras Quartet", text(R.id.spotify_state1_artist_name).trim());
        assertEquals("Blue Hours", text(R.id.spotify_state1_album_name));
        assertEquals(SpotifyPlayerManager.BBPlayerPlayState.PLAYING, SpotifyPlayerManager.getInstance().spotifyPlayerState);
        // While playing, the play button shows the pause drawable; each click below flips both the
        // drawable and the player's own playing flag, read through playerState().
        assertEquals(R.drawable.radio_state1_pause, background(R.id.spotify_state1_play));

        click(R.id.spotify_state1_play);
        assertEquals(R.drawable.radio_state1_play, background(R.id.spotify_state1_play));
        assertFalse(playerState().playing);

        click(R.id.spotify_state1_play);
        assertEquals(R.drawable.radio_state1_pause, background(R.id.spotify_state1_play));
        assertTrue(playerState().playing);

        // Closing shrinks the player rather than hiding it: the mini bar's track name must become
        // visible and spotifyState must move from FULL to LITTLE.
        click(R.id.spotify_state1_close);
        waitUntil("mini bar", () -> mActivity.findViewById(R.id.spotify_state2_track_name).isShown());
        assertEquals("Blue Hours", text(R.id.spotify_state2_track_name));
        assertEquals(RadioManager.BBPlayerState.LITTLE, mActivity.spotifyState);
    }

    @Test
    public void likeStoresTheTrackWithTheMember() throws Exception {
        tapSpotifyLinkInNews();
        waitUntil("track shown", () -> text(R.id.spotify_state1_track_name).equals("Blue Hours"));
        // likes() is the member's live list on the server, so removing the URI here makes the tap
        // below a first-time like.
        likes().remove("spotify:track:" + TRACK_ID);

        click(R.id.spotify_state1_like);
        waitUntil("liked", () -> screenShows(LIKED));
        // Checked on the server's list and not only on the screen, so the like must have reached
        // the back end.
        assertTrue(likes().contains("spotify:track:" + TRACK_ID));
        assertEquals(R.drawable.radio_like_filled, background(R.id.spotify_state1_like));
    }

    @Test
    public void addToPlaylistPutsTheTrackInTheMembersPlaylist() throws Exception {
        // The field sits on the SpotifyPlayerManager singleton, so it is reset here and no track
        // remembered from an earlier run reaches this test.
        SpotifyPlayerManager.getInstance().lastTrackUriThatAddedToSpotiftPlaylist = null;
        tapSpotifyLinkInNews();
        waitUntil("track shown", () -> text(R.id.spotify_state1_track_name).equals("Blue Hours"));

        click(R.id.spotify_state1_add_to_playlist);
        // asked once a process, before the first add
        if (screenShows(string(R.string.radio_open_spotify))) click(R.id.alert_view_btn_ok);
        waitUntil("added", () -> screenShows(string(R.string.spotify_song_added_successfully)));

        String guid = Host.sServer.member(EMAIL).guid;
        // held turns true if any one recorded addition matches all four fields: the member's guid,
        // this track's id, likeType spotify and the app's playlist name. For example, two
        // additions where only one is for this track still give true.
        boolean held = false;
        for (Map<String, Object> a : Host.sServer.playlistAdditions()) {
            held |= guid.equals(a.get("memberGuid")) && TRACK_ID.equals(a.get("spotifyTrackId"))
                    && "spotify".equals(a.get("likeType")) && string(R.string.spotify_playlist_name).equals(a.get("playlistName"));
        }
        assertTrue(held);
    }

    // a track liked before (400 with 79) counts as liked
    @Test
    public void alreadyLikedTrackCountsAsLiked() throws Exception {
        tapSpotifyLinkInNews();
        waitUntil("track shown", () -> text(R.id.spotify_state1_track_name).equals("Blue Hours"));
        if (!likes().contains("spotify:track:" + TRACK_ID)) likes().add("spotify:track:" + TRACK_ID);

        click(R.id.spotify_state1_like);
        waitUntil("liked", () -> screenShows(LIKED));
        assertEquals(R.drawable.radio_like_filled, background(R.id.spotify_state1_like));
        // Exactly one copy must remain after the like: liking a track that is already liked must
        // not append its URI again.
        assertEquals(1, likes().stream().filter(("spotify:track:" + TRACK_ID)::equals).count());
    }

    // back to radio stops Spotify, opens the radio in full and hides the Spotify player
    @Test
    public void backToRadioStopsSpotifyAndOpensTheRadio() throws Exception {
        tapSpotifyLinkInNews();
        waitUntil("track shown", () -> text(R.id.spotify_state1_track_name).equals("Blue Hours"));

        click(R.id.spotify_btn_back_to_radio);
        // Advances the main looper's clock by one second, so delayed work from the back-to-radio
        // tap runs before the checks.
        idleFor(1);
        assertEquals(RadioManager.BBPlayerState.FULL, mActivity.radioState);
        assertEquals(RadioManager.BBPlayerState.HIDDEN, mActivity.spotifyState);
        assertFalse(playerState().playing);
        assertNotEquals(SpotifyPlayerManager.BBPlayerPlayState.PLAYING, SpotifyPlayerManager.getInstance().spotifyPlayerState);
    }

    // the position shows the minutes and seconds played, in any time zone
    @Test
    public void positionShowsTheTimePlayedInAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30. A half-hour offset moves a formatted time of day by 30 minutes, so
        // a position of 3 seconds formatted through the default zone would read 30:03 instead of
        // 00:03. Whole-hour zones leave minutes and seconds unchanged and would not show this.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            tapSpotifyLinkInNews();
            waitUntil("track shown", () -> text(R.id.spotify_state1_track_name).equals("Blue Hours"));
            // Three seconds of main-looper time keep the position under a minute, so the expected
            // text is 00: followed by two digits, such as 00:03.
            idleFor(3);
            String position = ((TextView) mActivity.findViewById(R.id.main_spotify_placeholder)
                    .findViewById(R.id.radio_slider_text_duration)).getText().toString();
            // The position itself is the failure message, so a wrong value such as 30:03 shows in
            // the report.
            assertTrue(position, position.matches("00:\\d\\d"));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the test
            // fails; otherwise later tests would run in Kolkata time.
            TimeZone.setDefault(zone);
        }
    }

    // linking from the profile: a login code the back end refuses ends the wait, Spotify stays unlinked
    @Test
    public void refusedLoginCodeEndsTheProfileWaitAndLeavesSpotifyUnlinked() throws Exception {
        // The member object is read once and reused: its token is cleared so the profile toggle
        // starts unlinked, and the final assertNull reads this same object.
        Member member = Host.sServer.member(EMAIL);
        member.spotifyToken = null;
        signIn();
        click(R.id.top_bar_menu);
        click(R.id.menu_profile);
        // the code the login hands out next has been swapped already
        Field last = AuthenticationClient.class.getDeclaredField("sLastCode");
        last.setAccessible(true);
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals. Success sets the flag; failure leaves it false, and the wait below is then never
        // satisfied.
        boolean[] swapped = {false};
        BabylonSpotifyServiceClient.swap("standin-code-" + (((AtomicInteger) last.get(null)).get() + 1), new Callback<SpotifyAuthSwapResponse>() {
            public void success(SpotifyAuthSwapResponse r, Response response) { swapped[0] = true; }
            public void failure(RetrofitError error) {}
        });
        waitUntil("code swapped", () -> swapped[0]);

        click(R.id.profile_spotify_toggle);
        ViewGroup page = (ViewGroup) mActivity.findViewById(R.id.profile_loading_holder);
        CheckBox spotify = (CheckBox) mActivity.findViewById(R.id.profile_spotify_toggle);
        // The wait ends only when the loading image has gone from the profile page and the toggle
        // is unchecked again. Either condition alone could still be a wait in progress or a toggle
        // not yet reset.
        waitUntil("wait ended", () -> page.findViewById(R.id.loading_animation_center_image) == null && !spotify.isChecked());
        assertNull(member.spotifyToken);
    }

    /** Signs in, opens the news item with a Spotify link and taps the link; returns the link. */
    private String tapSpotifyLinkInNews() throws Exception {
        signIn();
        click(R.id.home_news);
        waitUntil("news list", () -> topPage() instanceof NewsFragment && newsList().getCount() > 0);
        ListView list = newsList();
        // Scans every row; if several have id n2, the last one wins.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("n2".equals(((News) list.getItemAtPosition(i)).getId())) position = i;
        }
        list.performItemClick(null, position, position);
        idle();
        WebView page = (WebView) mActivity.findViewById(R.id.news_detail_web_view);
        // getLastLoadDataWithBaseURL stays null until the detail page calls loadDataWithBaseURL,
        // so the wait ends only once the page's HTML has been handed to the WebView.
        waitUntil("news page", () -> topPage() instanceof NewsDetailFragment && shadowOf(page).getLastLoadDataWithBaseURL() != null);

        // The first spotify:track: followed by word characters in that HTML is taken as the link.
        // Robolectric's WebView follows no links, so the app's WebViewClient is handed the URL
        // directly, as a tap on the link would hand it.
        Matcher link = Pattern.compile("spotify:track:\\w+").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group());
        idle();
        return link.group();
    }

    private ListView newsList() {
        return (ListView) mActivity.findViewById(R.id.news_list);
    }

    private List<String> likes() {
        // Map.computeIfAbsent returns the list stored under key 3302, or stores and returns a new
        // empty one, so callers change the member's own list in place.
        return Host.sServer.member(EMAIL).preferences.computeIfAbsent(3302, k -> new ArrayList<String>());
    }

    /** What the player reports now. */
    private PlayerState playerState() {
        // A one-element array holds the callback's value. idle() runs pending main-looper work so
        // the callback can fill it; if it has not run, null is returned and a caller's .playing
        // throws NullPointerException.
        PlayerState[] state = new PlayerState[1];
        SpotifyPlayerManager.getInstance().spotifyPlayerService.mPlayer.getPlayerState(s -> state[0] = s);
        idle();
        return state[0];
    }

    private void idleFor(int seconds) {
        // Robolectric advances the paused main looper's clock by this span and runs every task
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
