/*
 * Tests the news list, news detail and the share flows for news, venues and events. The Config
 * annotation puts RecordingTracker in place of the analytics Tracker's send method, so each hit is
 * copied into a static list; assertHit drains that list and looks for one hit with the expected
 * "&ec" category and "&ea" action. News detail content is checked by taking the HTML the app last
 * loaded into its WebView, loading it into an HtmlUnit browser so its script runs, and reading the
 * element with id content. Rows are opened through tapRow, which clicks with a real row view built
 * by the adapter; newsTitles reads titles from the adapter rather than from the screen.
 */
package com.belvevia.Babylon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.ui.EventDetailFragment;
import com.belvevia.Babylon.ui.NewsDetailFragment;
import com.belvevia.Babylon.ui.NewsFragment;

import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.ion.Ion;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news list, news detail, share and share-result tracking. The analytics hits the app
 * hands the Google Analytics tracker are recorded (the library itself drops hits past its rate
 * limit, so it cannot be read back over a long test run).
 */
@Config(shadows = NewsTest.RecordingTracker.class, instrumentedPackages = "com.google.android.gms.analytics")
public class NewsTest extends AppTestBase {

    @Implements(Tracker.class)
    public static class RecordingTracker {
        /**
         * The list is static and shared by all tests, and synchronized so hits added on any thread
         * and the copy taken in assertHit do not interleave.
         */
        static final List<Map<String, String>> sHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

        @Implementation
        protected void send(Map<String, String> hit) {
            // A copy is stored so the recorded hit stays as it was even if the caller changes its
            // map later.
            sHits.add(new HashMap<String, String>(hit));
        }
    }

    private static final String FESTIVAL = "Summer Festival line-up announced";

    @Test
    public void newsListShowsTheNewestFirstWithTheirTypes() throws Exception {
        signIn();
        click(R.id.home_news);

        assertTrue(topPage() instanceof NewsFragment);
        waitUntil("news", () -> !newsTitles().isEmpty());
        // Newest first: the festival item must be at index 0 of the adapter.
        assertEquals(FESTIVAL, newsTitles().get(0));
        assertTrue(screenShows(FESTIVAL));
        assertTrue(screenShows(string(R.string.news_type_news)));
        assertTrue(screenShows(string(R.string.news_title)));
    }

    @Test
    public void newsDetailShowsEachBlockAsTextPictureOrLink() throws Exception {
        openFestivalNews();
        assertEquals(string(R.string.news_type_news), text(R.id.news_detail_type));
        // The expected picture URL is read from the cached detail's second layout block, a map
        // with a "url" key, so the test follows whatever the server sent.
        Object picture = ((Map<?, ?>) Cache.getNewsDetail("n1").getLayout().get(1)).get("url");
        // try-with-resources closes the HtmlUnit browser after each check.
        try (WebClient browser = new WebClient()) {
            HtmlElement content = shownPage(browser);
            // The normalized text holds only the text block, since the picture adds no text.
            assertEquals("Seven bands will play at the Garden Terrace in two days.", content.asNormalizedText());
            assertEquals(picture, ((HtmlImage) content.getFirstByXPath(".//img")).getSrcAttribute());
        }

        // Going back to the list is needed before the next item can be opened.
        mActivity.onBackPressed();
        idle();
        openNews("Review: Deniz Aras Quartet, 'Blue Hours'");
        try (WebClient browser = new WebClient()) {
            HtmlElement content = shownPage(browser);
            // The text block comes first and the link follows on its own line, and the link's href
            // must be that same URI.
            assertEquals("A quiet, confident record.\nspotify:track:3Fq0n2Zk8vYbR1xWcLdP7a", content.asNormalizedText());
            assertEquals("spotify:track:3Fq0n2Zk8vYbR1xWcLdP7a", ((HtmlAnchor) content.getFirstByXPath(".//a")).getHrefAttribute());
        }
    }

    @Test
    public void sharingNewsOpensTheShareSheetAndTracksTheResult() throws Exception {
        openFestivalNews();
        // The picture loads once the screen is drawn, as on the phone
        View screen = mActivity.getWindow().getDecorView();
        ImageView picture = (ImageView) mActivity.findViewById(R.id.news_detail_image);
        waitUntil("picture", () -> {
            // Each poll draws the whole window into an offscreen bitmap the size of the window,
            // which is what starts the picture loading.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return Ion.with(picture).getBitmap() != null;
        });

        click(R.id.layout_news_share);
        ShadowActivity.IntentForResult share = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(666, share.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, one space, then the item's content link.
        assertEquals(FESTIVAL + " https://venues.example/content/n1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());
        // A picture is attached to the share, which is why the test first waits for it to load.
        assertNotNull("the picture attached", send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The chooser is answered with RESULT_OK, and the app must then send the Paylas_Basarili
        // hit with this page's action.
        shadowOf(mActivity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertHit("Paylas_Basarili", "kesfet_detayini_paylas");
    }

    @Test
    public void newsListFetchedByThePageDropsTrackListsVideosAndImageLists() throws Exception {
        signIn();
        // The cache is emptied so the news page has to fetch the list itself instead of using the
        // one loaded at sign-in.
        Cache.setNews(new ArrayList<News>());
        click(R.id.home_news);

        waitUntil("news", () -> !newsTitles().isEmpty());
        // The server also holds a Video, a TrackList and an ImageList item
        assertEquals(Arrays.asList(FESTIVAL, "Review: Deniz Aras Quartet, 'Blue Hours'",
                "Thirty years of the Dome Stage", "Our ten favourite records this year"), newsTitles());
    }

    @Test
    public void shareResultsAreTrackedByPageAndOutcome() throws Exception {
        signIn();

        // A venue shared, then the share sheet cancelled
        click(R.id.home_venues);
        ListView venues = (ListView) mActivity.findViewById(R.id.venues_list);
        waitUntil("venues", () -> venues.getAdapter().getCount() > 0);
        // The first venue's title is kept so the test can wait until the detail page shows that
        // venue.
        String venue = ((Venue) venues.getAdapter().getItem(0)).getTitle();
        tapRow(venues, 0);
        waitUntil("venue detail", () -> venue.equals(text(R.id.venue_detail_title)));
        click(R.id.venue_detail_share);
        ShadowActivity.IntentForResult share = shadowOf(mActivity).getNextStartedActivityForResult();
        // A cancelled chooser must produce the Paylas_İptal hit for the venue detail page.
        shadowOf(mActivity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertHit("Paylas_İptal", "mekani_mekan_detayi_ekranindan_paylas");

        // An event shared, with a result the share sheet does not define
        click(R.id.top_bar_menu);
        click(R.id.menu_events);
        ListView events = (ListView) mActivity.findViewById(R.id.events_list);
        waitUntil("events", () -> events.getAdapter().getCount() > 0);
        String event = ((Event) events.getAdapter().getItem(0)).getTitle();
        tapRow(events, 0);
        assertTrue(topPage() instanceof EventDetailFragment);
        // The event detail has to be in Cache before the share button is tapped.
        waitUntil("event detail", () -> Cache.getEventDetail(((Event) events.getAdapter().getItem(0)).getId()) != null);
        click(R.id.button_event_detail_share);
        share = shadowOf(mActivity).getNextStartedActivityForResult();
        // The event's share text must begin with the event's title.
        assertTrue(((Intent) share.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(event));
        // 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so it takes the unknown-result path
        // and its own hit.
        shadowOf(mActivity).receiveResult(share.intent, 2, null);
        assertHit("Paylas_Bilinmiyor", "etkinligi_etkinlik_detayi_ekranindan_paylas");
    }

    private void openFestivalNews() throws Exception {
        signIn();
        click(R.id.home_news);
        openNews(FESTIVAL);
    }

    private void openNews(String title) throws Exception {
        // Waits until the title is in the adapter, then taps the row at that title's index in
        // newsTitles.
        waitUntil("news", () -> newsTitles().contains(title));
        ListView list = (ListView) mActivity.findViewById(R.id.news_list);
        tapRow(list, newsTitles().indexOf(title));
        assertTrue(topPage() instanceof NewsDetailFragment);
        // The detail page fills in after it opens, so the test waits until it shows this item's
        // title.
        waitUntil("news detail", () -> title.equals(text(R.id.news_detail_title)));
    }

    /** The news page's content as a browser shows it, its script run. */
    private HtmlElement shownPage(WebClient browser) throws Exception {
        WebView view = (WebView) mActivity.findViewById(R.id.news_detail_web_view);
        // getLastLoadDataWithBaseURL gives the HTML the app passed to loadDataWithBaseURL; the
        // base URL is not used.
        HtmlPage page = browser.loadHtmlCodeIntoCurrentWindow(shadowOf(view).getLastLoadDataWithBaseURL().data);
        return page.getHtmlElementById("content");
    }

    private void tapRow(ListView list, int position) {
        // The row view comes from the adapter, so click handlers receive a real view rather than
        // null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private List<String> newsTitles() {
        ListView list = (ListView) mActivity.findViewById(R.id.news_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((News) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Asserts the app sent this analytics event since the last check. */
    private void assertHit(String category, String action) {
        // The hits are copied and then cleared, so each check sees only the hits sent since the
        // previous check.
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>(RecordingTracker.sHits);
        RecordingTracker.sHits.clear();
        for (Map<String, String> hit : hits) {
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) return;
        }
        // On failure the message lists every hit seen, to show what was sent instead.
        throw new AssertionError("no analytics event " + category + "/" + action + " in " + hits);
    }
}
