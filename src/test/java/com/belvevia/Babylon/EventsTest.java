/*
 * Robolectric UI tests drive the signed-in app through the events list, its filter page, event
 * detail and the ticket button, using the shared AppTestBase helpers (signIn, click, type,
 * waitUntil, screenShows, topPage). Nearly every test starts with openEvents, which waits until
 * events and venues are cached, so later assertions can read Cache directly. Filter tests tick
 * boxes or pick dates, press OK, and compare the titles the adapter holds against titlesWhere,
 * which applies the expected rule to the cached events. One test clears Cache's static fields by
 * reflection and toggles the static ServiceController.eventsWanted flag, resetting it in a finally
 * block.
 */
package com.belvevia.Babylon;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevia.Babylon.adapter.EventAdapter;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.AllEventsEvent;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.ui.EventDetailFragment;
import com.belvevia.Babylon.ui.EventFilterFragment;
import com.belvevia.Babylon.ui.EventsFragment;
import com.belvevia.Babylon.ui.VenueDetailFragment;
import com.belvevia.Babylon.util.Util;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The events list, its filter, event detail, buying a ticket, and the rules they rest on. */
public class EventsTest extends AppTestBase {

    @Test
    public void browsesTheEventsListByMonth() throws Exception {
        openEvents();

        // Expected is every cached title in cache order, with no level, date or sort rule, so the
        // unfiltered list must mirror the cache exactly, unlike the titlesWhere lists used after a
        // filter.
        List<String> expected = new ArrayList<String>();
        for (Event e : Cache.getEvents()) expected.add(e.getTitle());
        assertEquals(expected, shownTitles());
        assertTrue(screenShows(string(R.string.events_title)));
        Event first = Cache.getEvents().get(0);
        // waitUntil keeps retrying until the check passes, so the row text may appear some time
        // after the adapter already holds the items.
        waitUntil("first row", () -> screenShows(first.getTitle()));
        // The month header is the event's date formatted with the "MMMM" pattern, so an event in
        // May should put "May" on screen in an English locale.
        assertTrue(screenShows(Util.GetPieceOfDateTime(first.getDateTime(), "MMMM")));
    }

    @Test
    public void filtersEventsByParentEventAndKeepsTheChoice() throws Exception {
        openEvents();
        click(R.id.button_events_filter);
        assertTrue(topPage() instanceof EventFilterFragment);
        // With no choice made yet, the filter page opens with the all box checked.
        assertTrue(filterBox("T\u00fcm\u00fc").isChecked());

        filterBox("Jazz Nights").performClick();
        click(R.id.button_event_filter_ok);
        assertTrue(topPage() instanceof EventsFragment);

        // Only SingleEvents with a date whose parent event id is "p1" are expected, so the "Jazz
        // Nights" box must stand for parent "p1" in the test server data.
        assertEquals(titlesWhere(e -> e.getParentEvent() != null && e.getParentEvent().getId().equals("p1")), shownTitles());
        // The chosen parent's name is shown as the selected-filter label above the list.
        assertTrue(screenShows("Jazz Nights"));
        assertTrue(screenShows(string(R.string.events_title)));

        click(R.id.button_events_filter);
        assertTrue(topPage() instanceof EventFilterFragment);
        // Reopening the filter must restore the earlier choice rather than reset to the all box.
        assertTrue(filterBox("Jazz Nights").isChecked());
        assertFalse(filterBox("T\u00fcm\u00fc").isChecked());
    }

    @Test
    public void showsEventDetailWithProgrammeGalleryRelatedEventAndVenue() throws Exception {
        openEvents();
        openEvent("Deniz Aras Quartet");

        waitUntil("programme", () -> screenShows("Opening : Selin Tan"));
        assertTrue(screenShows("Kap\u0131 A\u00e7\u0131l\u0131\u015f"));
        assertTrue(screenShows("Dome Stage"));
        assertTrue(screenShows("CONCERT"));
        // One page for each of the event's two gallery pictures, each showing its own picture
        ViewPager gallery = (ViewPager) mActivity.findViewById(R.id.pager_gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        View screen = mActivity.getWindow().getDecorView();
        // Each poll draws the whole window into a throwaway ARGB_8888 bitmap so the pages' image
        // views get a draw pass; the poll fails while any attached page's image view has no bitmap
        // from Ion and passes only when exactly two pages are attached.
        waitUntil("gallery pictures", () -> {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            for (int i = 0; i < gallery.getChildCount(); i++) {
                if (Ion.with((ImageView) gallery.getChildAt(i).findViewById(R.id.event_gallery_image)).getBitmap() == null) return false;
            }
            return gallery.getChildCount() == 2;
        });

        // The related-event block stays hidden until its data arrives, so its visibility is polled
        // before the title is read from Cache.
        waitUntil("related event", () -> mActivity.findViewById(R.id.event_detail_related_event_view).getVisibility() == View.VISIBLE);
        String related = Cache.getRelatedEvents().get(0).getTitle();
        assertTrue(screenShows(related));
        click(R.id.layout_event_detail_related);
        assertTrue(topPage() instanceof EventDetailFragment);
        // The related event opens in a new EventDetailFragment, so its title view must switch to
        // the related title.
        waitUntil("related detail", () -> ((TextView) mActivity.findViewById(R.id.event_detail_title)).getText().toString().equals(related));

        click(R.id.button_event_detail_venue);
        assertTrue(topPage() instanceof VenueDetailFragment);
    }

    @Test
    public void buyOpensTheTicketPageInTheBrowser() throws Exception {
        openEvents();
        openEvent("Deniz Aras Quartet");

        click(R.id.button_event_detail_buy);
        // Robolectric records the intent instead of starting a browser, so the action and the data
        // string can be checked directly.
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.example/event/1001", browser.getDataString());
    }

    // ---- rules and branches ----

    @Test
    public void buyButtonIsDimmedAndDoesNothingWithoutTicketUrl() throws Exception {
        openEvents();
        openEvent("Making Records: a Talk with Ada Demir");

        // An alpha of 0.2 is how the screen marks buy as off; the 0.001 tolerance absorbs float
        // rounding.
        assertEquals(0.2f, mActivity.findViewById(R.id.button_event_detail_buy).getAlpha(), 0.001f);
        click(R.id.button_event_detail_buy);
        // Null means the tap started no activity at all.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void filtersThisWeekAndThisMonthByTheBoxLabels() throws Exception {
        openEvents();
        LocalDate today = LocalDate.now();
        // Week numbering follows the default locale, so which days count as this week depends on
        // that locale's first day of the week.
        WeekFields weeks = WeekFields.of(Locale.getDefault());

        click(R.id.button_events_filter);
        // The first date box is "this week".
        click(R.id.check_event_filter_date1);
        click(R.id.button_event_filter_ok);
        // The week rule also demands today's month and year: if today is the 31st, an event on the
        // 1st of the next month in the same calendar week is not expected.
        assertEquals(titlesWhere(e -> day(e).getMonth() == today.getMonth() && day(e).getYear() == today.getYear()
                && day(e).get(weeks.weekOfMonth()) == today.get(weeks.weekOfMonth())), shownTitles());
        assertEquals(string(R.string.event_filter_this_week), text(R.id.text_selected_filters));

        click(R.id.button_events_filter);
        assertTrue(((CheckBox) mActivity.findViewById(R.id.check_event_filter_date1)).isChecked());
        click(R.id.check_event_filter_date2);
        // The week and month boxes exclude each other, so ticking month clears week.
        assertFalse(((CheckBox) mActivity.findViewById(R.id.check_event_filter_date1)).isChecked());
        click(R.id.button_event_filter_ok);
        assertEquals(titlesWhere(e -> day(e).getMonth() == today.getMonth() && day(e).getYear() == today.getYear()), shownTitles());
        assertEquals(string(R.string.event_filter_this_month), text(R.id.text_selected_filters));
    }

    @Test
    public void filtersByInclusiveDateRangeIgnoresBadDatesAndClears() throws Exception {
        openEvents();
        // The range runs from tomorrow to six days ahead, so events today fall outside it.
        LocalDate from = LocalDate.now().plusDays(1), to = LocalDate.now().plusDays(6);

        click(R.id.button_events_filter);
        pickDate(R.id.text_event_filter_date1, from);
        pickDate(R.id.text_event_filter_date2, to);
        click(R.id.button_event_filter_ok);
        // Both ends are inclusive: an event on the day `to` is expected.
        assertEquals(titlesWhere(e -> !day(e).isBefore(from) && !day(e).isAfter(to)), shownTitles());
        assertTrue(text(R.id.text_selected_filters).contains(" - "));

        // A date not in dd.MM.yyyy is dropped, so with no other choice the whole list returns.
        click(R.id.button_events_filter);
        // An ISO-style date is not accepted as dd.MM.yyyy and is dropped.
        type(R.id.text_event_filter_date1, "2026-01-01");
        type(R.id.text_event_filter_date2, "");
        click(R.id.button_event_filter_ok);
        // Even with every filter gone, the list holds titlesWhere's shape, meaning dated
        // SingleEvents only and in date order, unlike the raw cache order of the first test.
        assertEquals(titlesWhere(e -> true), shownTitles());
        assertEquals("", text(R.id.text_selected_filters));

        // Clear empties the dates and the week and month boxes, and checks "All" again.
        click(R.id.button_events_filter);
        filterBox("Summer Festival").performClick();
        click(R.id.check_event_filter_date2);
        type(R.id.text_event_filter_date1, "01.01.2020");
        click(R.id.button_event_filter_clear);
        assertTrue(filterBox("T\u00fcm\u00fc").isChecked());
        assertFalse(filterBox("Summer Festival").isChecked());
        assertFalse(((CheckBox) mActivity.findViewById(R.id.check_event_filter_date2)).isChecked());
        assertEquals("", text(R.id.text_event_filter_date1));
    }

    @Test
    public void allBoxExcludesTheParentEventBoxes() throws Exception {
        openEvents();
        click(R.id.button_events_filter);
        CheckBox all = filterBox("T\u00fcm\u00fc"), jazz = filterBox("Jazz Nights"), summer = filterBox("Summer Festival");

        // Ticking two parent boxes unchecks all; unticking one leaves all off; unticking the last
        // brings it back; clicking a checked all keeps it checked; ticking all after jazz clears
        // jazz.
        jazz.performClick();
        summer.performClick();
        assertFalse(all.isChecked());
        jazz.performClick();
        assertFalse(all.isChecked());
        summer.performClick();
        assertTrue(all.isChecked());
        all.performClick();
        assertTrue(all.isChecked());
        jazz.performClick();
        all.performClick();
        assertFalse(jazz.isChecked());
    }

    @Test
    public void couponAndFilterWorkBeforeTheEventListHasLoaded() throws Exception {
        // A new process, started while the content server is out of reach: no event is cached
        for (String name : new String[] {"events", "allEvents", "eventDetails", "allEventDetails", "eventDetailsAll"}) {
            // The fields are reached by name, so renaming one in Cache makes getDeclaredField
            // throw NoSuchFieldException; Maps are emptied in place and any other field is set to
            // null.
            Field field = Cache.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear();
            else field.set(null, null);
        }
        // The base helper puts the "/cms" path out of reach; the bare call further down takes
        // nothing out of reach.
        unreachable("/cms");
        try {
            Util.skipTutorial();
            launch();
            // The flag turning false marks that the failed request has finished.
            waitUntil("failed list", () -> !ServiceController.eventsWanted);
            // Back in reach; the list is asked for again and still under way while the member signs in
            unreachable();
            ServiceController.eventsWanted = true;
            click(R.id.login_signin_button);
            type(R.id.signin_email, EMAIL);
            type(R.id.signin_password, PASSWORD);
            click(R.id.signin_button);
            // The coupon card fills from the member's data even though no event has been cached
            // yet.
            waitUntil("coupon card", () -> "Deniz Aras Quartet".equals(text(R.id.text_coupon_title)));
            click(R.id.coupon_event_detail_button);
            assertTrue(topPage() instanceof EventDetailFragment);
            waitUntil("detail", () -> "Deniz Aras Quartet".equals(text(R.id.event_detail_title)));
            mActivity.onBackPressed();
            idle();

            // Out of reach again: the list can't be had, and "this week" is chosen
            unreachable("/cms");
            click(R.id.top_bar_menu);
            click(R.id.menu_events);
            waitUntil("failed list", () -> !ServiceController.eventsWanted);
            click(R.id.button_events_filter);
            click(R.id.check_event_filter_date1);
            click(R.id.button_event_filter_ok);
            assertTrue(topPage() instanceof EventsFragment);
            // The failed list yields zero rows, yet the filter still applies and labels "this
            // week" without error.
            assertEquals(0, eventList().getCount());
            assertEquals(string(R.string.event_filter_this_week), text(R.id.text_selected_filters));
        } finally {
            // The flag is static, and openEvents waits for it to be false, so leaving it true
            // would hang later tests.
            ServiceController.eventsWanted = false;
        }
    }

    @Test
    public void eventPickerRowsShowMonthYearAndDayOfWeek() throws Exception {
        signIn();
        click(R.id.top_bar_menu);
        click(R.id.menu_enter_barcode);
        click(R.id.text_selected_event);
        ListView list = (ListView) mActivity.findViewById(R.id.choose_event_event_list);
        waitUntil("first row", () -> list.getChildCount() > 0);
        // The row's dateTime is parsed as an ISO local date-time.
        LocalDateTime when = LocalDateTime.parse(((AllEventsEvent) list.getItemAtPosition(0)).dateTime);
        View row = list.getChildAt(0);
        // For 2030-05-04T21:00:00 an English locale gives "May 2030" and, on the next line,
        // "SATURDAY".
        assertEquals(when.format(DateTimeFormatter.ofPattern("MMMM yyyy")), ((TextView) row.findViewById(R.id.item_event_monthyear)).getText().toString());
        assertEquals(when.format(DateTimeFormatter.ofPattern("EEEE")).toUpperCase(), ((TextView) row.findViewById(R.id.item_event_dayofweek)).getText().toString());
    }

    @Test
    public void recycledRowOfAnEventWithoutVenueShowsNoVenue() throws Exception {
        openEvents();
        ListView list = eventList();
        // A fresh adapter is built outside the screen so its rows can be asked for directly.
        EventAdapter adapter = new EventAdapter();
        adapter.addItem(Cache.getEvents().get(0));
        // An event as the back end sends it when it has no venue
        adapter.addItem(new Gson().fromJson("{\"id\":\"2001\",\"title\":\"Open Jam\",\"level\":\"SingleEvent\","
                + "\"dateTime\":\"2030-05-04T21:00:00\",\"images\":{}}", Event.class));
        // A null convertView makes the adapter build a new row.
        View row = adapter.getView(0, null, list);
        assertEquals(Cache.getEvents().get(0).getVenue().getTitle(), ((TextView) row.findViewById(R.id.item_event_venue)).getText().toString());
        // Passing the first row back as convertView reuses it; the venue text must be cleared
        // instead of keeping the first event's venue.
        adapter.getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.item_event_venue)).getText().toString());
    }

    // ---- helpers ----

    private interface Rule {
        /**
         * Predicate that titlesWhere applies to each cached event.
         */
        boolean holds(Event e);
    }

    private void openEvents() throws Exception {
        signIn();
        // The list and detail screens read events and venues from Cache, so both must be filled
        // and the request finished before the menu is used.
        waitUntil("events and venues", () -> !ServiceController.eventsWanted && Cache.getEvents() != null && Cache.getVenues() != null);
        click(R.id.top_bar_menu);
        click(R.id.menu_events);
        assertTrue(topPage() instanceof EventsFragment);
        waitUntil("events list", () -> eventList().getCount() > 0);
    }

    private ListView eventList() {
        return (ListView) mActivity.findViewById(R.id.events_list);
    }

    /**
     * Items come from the adapter via getItemAtPosition, not from drawn rows, so rows scrolled off
     * screen still count.
     */
    private List<String> shownTitles() {
        List<String> titles = new ArrayList<String>();
        ListView list = eventList();
        for (int i = 0; i < list.getCount(); i++) titles.add(((Event) list.getItemAtPosition(i)).getTitle());
        return titles;
    }

    /** Titles of the cached SingleEvents with a date that keep the rule, in date order. */
    private static List<String> titlesWhere(Rule rule) {
        List<Event> kept = new ArrayList<Event>();
        for (Event e : Cache.getEvents()) {
            // Only "SingleEvent" level entries with a non-empty dateTime are kept, the same rows
            // the filtered list is expected to show.
            if ("SingleEvent".equals(e.getLevel()) && e.getDateTime() != null && !e.getDateTime().isEmpty() && rule.holds(e)) kept.add(e);
        }
        // dateTime strings are compared as text, which orders ISO times correctly; List.sort is
        // stable, so events at the same time keep cache order.
        kept.sort((a, b) -> a.getDateTime().compareTo(b.getDateTime()));
        List<String> titles = new ArrayList<String>();
        for (Event e : kept) titles.add(e.getTitle());
        return titles;
    }

    private static LocalDate day(Event e) {
        // getDate must return a full ISO date-time; a bare date would throw
        // DateTimeParseException.
        return LocalDateTime.parse(e.getDate()).toLocalDate();
    }

    private void openEvent(String title) throws Exception {
        ListView list = eventList();
        for (int i = 0; i < list.getCount(); i++) {
            if (((Event) list.getItemAtPosition(i)).getTitle().equals(title)) {
                // The item click is sent with a null view and the position used as both position
                // and id.
                list.performItemClick(null, i, i);
                idle();
                assertTrue(topPage() instanceof EventDetailFragment);
                waitUntil("detail of " + title, () -> screenShows(title));
                return;
            }
        }
        // Fails the test if the title is not among the adapter's items.
        throw new AssertionError("no row " + title);
    }

    private CheckBox filterBox(String label) {
        ViewGroup boxes = (ViewGroup) mActivity.findViewById(R.id.layout_parent_events);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            // Every child of the parent-events layout is cast to CheckBox, and a box matches only
            // when its label is exactly equal.
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().equals(label)) return box;
        }
        throw new AssertionError("no filter box " + label);
    }

    private void pickDate(int field, LocalDate date) {
        click(field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so June (6) is passed as 5.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The positive button confirms the date, and idle lets its callback fill the text field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
