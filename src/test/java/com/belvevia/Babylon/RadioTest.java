/*
 * Tests the radio player's full and mini views, its notification, the programme guide and
 * last-tracks tabs, and the reading of the now-playing file. The expected track and programme are
 * worked out from stubs/server/data/radio.json (its tracks, its programmes with start and end
 * times, and the station's UTC offset), the same data the stub server plays from. Two tests serve
 * the now-playing file from a local HttpServer on a free port and point the app at it through the
 * babylon.nowplaying.url system property, stopping the server in finally. The notification is read
 * from the shadow NotificationManager under id 10, and its remote views are inflated so its
 * buttons can be clicked. Time moves forward by idling the main looper's shadow for set durations.
 */
package com.belvevia.Babylon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevia.Babylon.manager.RadioManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio player, now playing, programme guide, last tracks, like and add to playlist. */
public class RadioTest extends AppTestBase {

    private static final String LIKED = "Şarkı beğendiğiniz şarkıların listesine eklendi!";
    private static final String LIKE_ERROR = "Şarkı beğendiğiniz şarkıların listesine eklenirken hata oluştu!";

    @Before
    public void radioStopped() {
        // RadioManager is a singleton that outlives each test, so any stream still playing is
        // stopped before the next test starts.
        RadioManager.getInstance().stopPlayer();
    }

    @Test
    public void radioOpensPlaysWithNotificationStopsAndClosesToMiniBar() throws Exception {
        signIn();
        click(R.id.home_radio_activator);
        assertEquals(RadioManager.BBPlayerState.FULL, mActivity.radioState);

        click(R.id.radio_state1_play);
        // Playing starts asynchronously; the test waits for both the stream and the posted
        // notification.
        waitUntil("stream playing", () -> RadioManager.getInstance().isRadioPlaying() && notification() != null);
        assertEquals(R.drawable.radio_state1_pause, background(R.id.radio_state1_play));
        // While the stream plays, the notification carries FLAG_NO_CLEAR, so it cannot be swiped
        // away.
        assertTrue((notification().flags & Notification.FLAG_NO_CLEAR) != 0);

        // A second click on the same button stops the stream at once, removes the notification and
        // puts back the play icon.
        click(R.id.radio_state1_play);
        assertFalse(RadioManager.getInstance().isRadioPlaying());
        assertNull(notification());
        assertEquals(R.drawable.radio_state1_play, background(R.id.radio_state1_play));

        // Closing the full player leaves the mini bar in LITTLE state and hides the home
        // activator.
        click(R.id.radio_state1_close);
        waitUntil("mini bar", () -> mActivity.findViewById(R.id.radio_state2_play).isShown());
        assertEquals(RadioManager.BBPlayerState.LITTLE, mActivity.radioState);
        assertEquals(View.GONE, mActivity.findViewById(R.id.home_radio_activator).getVisibility());
    }

    // the notification's play/pause button stops the radio, also once the song is shown
    @Test
    public void notificationButtonStopsTheRadioAfterTheSongIsShown() throws Exception {
        signIn();
        click(R.id.home_radio_activator);
        click(R.id.radio_state1_play);
        waitUntil("song in the notification", () -> notification() != null
                && !"Notification Title".equals(((TextView) notificationView().findViewById(R.id.notification_title)).getText().toString()));

        // The button is clicked on a view freshly built from the notification's content, as the
        // status bar would show it.
        notificationView().findViewById(R.id.notification_btn_playpause).performClick();
        idle();
        assertFalse(RadioManager.getInstance().isRadioPlaying());
    }

    @Test
    public void fullPlayerShowsNowPlayingSongAndProgrammeOnAir() throws Exception {
        signIn();
        // The programme is read before opening and checked against both before and after, so a
        // slot boundary crossed meanwhile does not fail the test.
        String before = programmeOnAir();
        click(R.id.home_radio_activator);
        waitUntil("now playing", () -> !text(R.id.radio_state1_track_name).isEmpty()
                && !text(R.id.radio_state1_program_title).isEmpty());

        String artist = text(R.id.radio_state1_artist_name), track = text(R.id.radio_state1_track_name);
        // A non-null index means the shown artist and track are one of the rotation tracks in
        // radio.json.
        assertNotNull("a rotation track: " + artist + " / " + track, rotationIndex(artist, track));
        String programme = text(R.id.radio_state1_program_title);
        assertTrue(programme, programme.equals(before) || programme.equals(programmeOnAir()));
        // The mini bar must show the same track as the full player.
        assertEquals(track, text(R.id.radio_state2_track_name));
    }

    @Test
    public void programmeGuideTabListsTheScheduleAtTheShowOnAir() throws Exception {
        signIn();
        click(R.id.home_radio_activator);
        waitUntil("programme on air", () -> !text(R.id.radio_state1_program_title).isEmpty());
        String programme = text(R.id.radio_state1_program_title);

        ListView guide = (ListView) mActivity.findViewById(R.id.radio_program_guide_list);
        waitUntil("guide rows", () -> guide.getChildCount() > 0 && shows(guide, programme));
        // The guide must also show the programme's slot, as slotOf formats it.
        assertTrue(shows(guide, slotOf(programme)));
    }

    @Test
    public void lastTracksTabListsTheTracksBeforeTheOnePlaying() throws Exception {
        signIn();
        click(R.id.home_radio_activator);
        waitUntil("now playing", () -> !text(R.id.radio_state1_track_name).isEmpty());
        Integer playing = rotationIndex(text(R.id.radio_state1_artist_name), text(R.id.radio_state1_track_name));

        // The tab is found by its label text, since clickText searches the whole tab strip.
        clickText(mActivity.findViewById(R.id.radio_tabs), string(R.string.radio_last_10_tracks));
        ListView lastTracks = (ListView) mActivity.findViewById(R.id.radio_last_tracks_list);
        waitUntil("last tracks", () -> lastTracks.isShown() && lastTracks.getChildCount() > 0);

        // The last-tracks list always holds ten rows.
        assertEquals(10, lastTracks.getAdapter().getCount());
        // The track before the one playing wraps around the rotation: with 12 tracks, playing
        // index 0 gives (0+12-1)%12 = 11, the last one.
        JsonObject previous = tracks().get((playing + tracks().size() - 1) % tracks().size());
        View first = lastTracks.getChildAt(0);
        assertTrue(shows(first, previous.get("name").getAsString()));
        assertTrue(shows(first, previous.get("artist").getAsString()));
        assertTrue(shows(first, previous.get("album").getAsString()));
    }

    // the now-playing file gives no track code, so like and add-to-playlist do nothing
    @Test
    public void likeAndAddToPlaylistDoNothingWithoutATrackCode() throws Exception {
        signIn();
        click(R.id.home_radio_activator);
        waitUntil("now playing", () -> !text(R.id.radio_state1_track_name).isEmpty());
        // The entries under member preference 3300 and the server's playlist additions are counted
        // before any clicks, so the test can show nothing was added.
        int likes = Host.sServer.member(EMAIL).preferences.getOrDefault(3300, new ArrayList<String>()).size();
        int additions = Host.sServer.playlistAdditions().size();

        click(R.id.radio_state1_like);
        click(R.id.radio_state1_add_to_spotify_playlist);
        click(R.id.radio_state1_close);
        waitUntil("mini bar", () -> mActivity.findViewById(R.id.radio_state2_like).isShown());
        click(R.id.radio_state2_like);
        click(R.id.radio_state2_add_to_playlist);
        // Two seconds of main-looper time let any late reply or alert appear before the checks.
        idleAWhile();

        assertFalse(screenShows(LIKED) || screenShows(LIKE_ERROR) || screenShows(string(R.string.radio_open_spotify)));
        // The like button must still show the unliked drawable.
        assertEquals(R.drawable.radio_like, background(R.id.radio_state1_like));
        assertEquals(likes, Host.sServer.member(EMAIL).preferences.getOrDefault(3300, new ArrayList<String>()).size());
        assertEquals(additions, Host.sServer.playlistAdditions().size());
    }

    // fixed 40-character columns, trimmed, a column read only when the line reaches its end;
    // the line is read again 10 s later
    @Test
    public void nowPlayingLineIsReadInFortyCharacterColumnsEveryTenSeconds() throws Exception {
        // The line is held in an array so the test can change what the handler serves; each
        // request reads line[0] at the time it arrives.
        String[] line = {pad("Deniz Aras Quartet") + pad("Blue Hours") + pad("Slow Tide")};
        HttpServer file = nowPlayingFile(ex -> {
            // A newline ends the line, and the response length is the number of UTF-8 bytes.
            byte[] b = (line[0] + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        try {
            signIn();
            click(R.id.home_radio_activator);
            waitUntil("first line", () -> text(R.id.radio_state1_track_name).equals("Slow Tide"));
            assertEquals("Deniz Aras Quartet", text(R.id.radio_state1_artist_name));

            // names filling their column to the last character, and a track column cut short
            line[0] = "A Forty Character Artist Name Goes Here!" + "An Album Name That Fills Forty Columns.." + "Short Track";
            waitUntil("next poll", () -> text(R.id.radio_state1_artist_name).startsWith("A Forty"));
            assertEquals("A Forty Character Artist Name Goes Here!", text(R.id.radio_state1_artist_name));
            assertEquals("", text(R.id.radio_state1_track_name));
        } finally {
            file.stop(0);
        }
    }

    // a failed read of the now-playing file is tried again at the next poll
    @Test
    public void nowPlayingIsReadAgainAfterAFailedRead() throws Exception {
        int[] reads = {0};
        HttpServer file = nowPlayingFile(ex -> {
            byte[] b = (pad("Deniz Aras Quartet") + pad("Blue Hours") + pad("Slow Tide") + "\n").getBytes(StandardCharsets.UTF_8);
            // reads[0]++ is zero only on the first request, so the first read gets 503 and every
            // later one gets 200.
            ex.sendResponseHeaders(reads[0]++ == 0 ? 503 : 200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        try {
            signIn();
            click(R.id.home_radio_activator);
            waitUntil("line read after the failure", () -> text(R.id.radio_state1_track_name).equals("Slow Tide"));
            // At least two reads means the failed read was followed by another that succeeded.
            assertTrue(reads[0] >= 2);
        } finally {
            file.stop(0);
        }
    }

    // the slider shows the song's elapsed part (the now-playing file gives no start, so 0),
    // also on a phone set to a half-hour time zone
    @Test
    public void sliderShowsTheElapsedPartOfTheSong() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30; the default zone belongs to the whole JVM, so the old one is
        // put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            signIn();
            click(R.id.home_radio_activator);
            waitUntil("now playing", () -> !text(R.id.radio_state1_track_name).isEmpty());
            // 1.1 s of main-looper time is more than a full second, so the slider has updated at
            // least once by the time it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals("00:00", ((TextView) radio(R.id.radio_slider_text_duration)).getText().toString());
            // With no start time, the slider's centre view stays at x 0.
            assertEquals(0f, radio(R.id.radio_slider_center_view).getX(), 0f);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Back right after opening keeps the mini bar; leaving the app then does not crash
    @Test
    public void backRightAfterOpeningKeepsTheMiniBarAndTheAppLeavesCleanly() throws Exception {
        signIn();
        // performClick is called directly, so Back arrives right after the player starts opening,
        // with no wait in between.
        mActivity.findViewById(R.id.home_radio_activator).performClick();
        mActivity.onBackPressed();
        // 400 ms is enough for the player to settle into the mini bar state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(RadioManager.BBPlayerState.LITTLE, mActivity.radioState);
        assertTrue(radio(R.id.radio_state2_play).isShown());

        mActivity.onBackPressed();
        // A second Back leaves the app, so the activity must be finishing.
        assertTrue(mActivity.isFinishing());
        mController.pause().stop().destroy();
        mController = null;
        // Pending callbacks run after the activity is destroyed; an exception from any of them
        // fails the test.
        idleAWhile();
    }

    /** Serves the now-playing file from this handler and points the app at it. */
    private static HttpServer nowPlayingFile(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port, which is then written into the URL.
        HttpServer file = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        file.createContext("/track.txt", handler);
        file.start();
        System.setProperty("babylon.nowplaying.url", "http://127.0.0.1:" + file.getAddress().getPort() + "/track.txt");
        return file;
    }

    private static String pad(String s) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < 40) b.append(' ');
        return b.toString();
    }

    /** A view of the radio player (the Spotify player uses the same ids). */
    private View radio(int id) {
        // The lookup is limited to main_radio_placeholder so the Spotify player's views with the
        // same ids are never found.
        return mActivity.findViewById(R.id.main_radio_placeholder).findViewById(id);
    }

    private void idleAWhile() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            // Every matching TextView in the tree is clicked, not just the first.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(10);
    }

    /** The notification's view as the phone shows it. */
    private View notificationView() {
        // RemoteViews.apply inflates the notification's content into a new view, with the activity
        // as its context and no parent.
        return notification().contentView.apply(mActivity, null);
    }

    private static JsonObject radioData() throws Exception {
        // The path is relative to the working directory the tests run from.
        try (FileReader r = new FileReader("stubs/server/data/radio.json")) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static List<JsonObject> tracks() throws Exception {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement e : radioData().getAsJsonArray("tracks")) l.add(e.getAsJsonObject());
        return l;
    }

    /**
     * Tracks are matched on both artist and name; Integer is used so that a track outside the
     * rotation returns null.
     */
    private static Integer rotationIndex(String artist, String track) throws Exception {
        List<JsonObject> l = tracks();
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).get("artist").getAsString().equals(artist) && l.get(i).get("name").getAsString().equals(track)) return i;
        }
        return null;
    }

    private static ZoneOffset station() throws Exception {
        // The station's offset is a whole number of hours, read from utcOffsetHours.
        return ZoneOffset.ofHours(radioData().get("utcOffsetHours").getAsInt());
    }

    /** The programme the schedule has on air now, at the station's wall time. */
    private static String programmeOnAir() throws Exception {
        LocalTime now = LocalTime.now(station());
        for (JsonElement e : radioData().getAsJsonArray("programs")) {
            JsonObject p = e.getAsJsonObject();
            LocalTime start = LocalTime.parse(p.get("start").getAsString()), end = LocalTime.parse(p.get("end").getAsString());
            // Start is inclusive and end exclusive; an end of 00:00 means the show runs until
            // midnight, so a 22:00-00:00 show matches at 23:30.
            if (!now.isBefore(start) && (now.isBefore(end) || end.equals(LocalTime.MIDNIGHT))) return p.get("title").getAsString();
        }
        return null;
    }

    /** "Weekday HH:mm - HH:mm" of today's slot of a programme, on the device clock. */
    private static String slotOf(String programme) throws Exception {
        for (JsonElement e : radioData().getAsJsonArray("programs")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("title").getAsString().equals(programme)) continue;
            LocalDate today = LocalDate.now(station());
            // Today's start and end are built at the station's offset and then formatted in the
            // device zone and locale, e.g. a weekday name followed by "20:00 - 22:00".
            Date start = Date.from(LocalDateTime.of(today, LocalTime.parse(p.get("start").getAsString())).toInstant(station()));
            Date end = Date.from(LocalDateTime.of(today, LocalTime.parse(p.get("end").getAsString())).toInstant(station()));
            return new SimpleDateFormat("EEEE HH:mm").format(start) + " - " + new SimpleDateFormat("HH:mm").format(end);
        }
        return null;
    }
}
