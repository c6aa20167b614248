/*
 * Checks how an event's calendar button, the member's calendar list on the server, the ids the app
 * stores in SQLite and the events it writes to the device calendar provider stay in step. Each
 * test resets the server list and Cache, signs in with content loaded, and then reaches either an
 * event detail page or my calendar through the menu. Helpers read all three stores back as sorted
 * ids or "title|location|reminder" rows for comparison. To act as another phone, tests edit the
 * server preferences directly and reopen the page to watch it sync. The member's own device events
 * must survive every sync.
 */
package com.belvevia.Babylon;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreference;
import com.belvevia.Babylon.manager.SQLiteManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.ui.CalendarFragment;
import com.belvevia.Babylon.ui.EventDetailFragment;
import com.belvevia.Babylon.ui.EventsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Adding or removing an event in my calendar, my calendar, and the branches they rest on. */
public class CalendarTest extends AppTestBase {

    /**
     * The key under which the server's member preferences hold the calendar list of event ids.
     */
    private static final int CALENDAR = 3299;

    /** The member starts with an empty calendar on the back end and in the app's cache. */
    @Before
    public void emptyCalendar() {
        // The server and Cache are static across tests, so without this reset an earlier test's
        // additions would show up here. JUnit runs this after AppTestBase's setup, so Host.sServer
        // already exists.
        Host.sServer.member(EMAIL).preferences.remove(CALENDAR);
        Cache.setCalendarEvents(null);
    }

    @Test
    public void addsAnEventToMyCalendarAndRemovesIt() throws Exception {
        openEventDetail("Lena Ko Trio");
        assertEquals(string(R.string.event_detail_add_to_calendar), calendarButton());

        click(R.id.button_event_detail_calendar);
        waitUntil("added", () -> screenShows(string(R.string.event_detail_added_to_calendar)));
        // A single add lands in all three places: the server list, the SQLite table, and a device
        // event with a location and a 360-minute reminder.
        assertEquals(Collections.singletonList("1004"), serverCalendar());
        assertEquals(Collections.singletonList("1004"), storedIds());
        assertEquals(Collections.singletonList("Lena Ko Trio|Asmali Street 12, Beyoglu, Istanbul|360"), deviceEvents());
        assertEquals(string(R.string.event_detail_remove_from_calendar), calendarButton());
        // An event of the member's own, added while the app's event is present, shows that removal
        // deletes only the app's entry.
        ownEvent("Lena Ko Trio aftershow");

        // Confirming the added alert opens my calendar; back then returns to the same detail page
        // for the removal.
        click(R.id.alert_view_btn_ok);
        assertTrue(topPage() instanceof CalendarFragment);
        mActivity.onBackPressed();
        idle();
        assertTrue(topPage() instanceof EventDetailFragment);

        click(R.id.button_event_detail_calendar);
        waitUntil("removed", () -> screenShows(string(R.string.event_detail_removed_from_calendar)));
        assertEquals(Collections.emptyList(), serverCalendar());
        assertEquals(Collections.emptyList(), storedIds());
        // Only the member's own event is left. It has no location, which reads as the string null,
        // and no reminder, which shows as "-".
        assertEquals(Collections.singletonList("Lena Ko Trio aftershow|null|-"), deviceEvents());
        assertEquals(string(R.string.event_detail_add_to_calendar), calendarButton());
    }

    @Test
    public void addingARelatedEventWritesOnlyThatEvent() throws Exception {
        openEventDetail("Harbour Disco Night");
        // Waits for the detail page's related event block to appear before tapping it.
        waitUntil("related event", () -> mActivity.findViewById(R.id.event_detail_related_event_view).getVisibility() == View.VISIBLE);
        click(R.id.layout_event_detail_related);
        waitUntil("related detail", () -> "The Northern Lights".equals(text(R.id.event_detail_title)));

        click(R.id.button_event_detail_calendar);
        waitUntil("added", () -> screenShows(string(R.string.event_detail_added_to_calendar)));
        // Only the related event's id, 1005, is written, not the event whose detail page was
        // opened first.
        assertEquals(Collections.singletonList("1005"), serverCalendar());
        assertEquals(Collections.singletonList("1005"), storedIds());
        assertEquals(Collections.singletonList("The Northern Lights|Quay Road 4, Karakoy, Istanbul|360"), deviceEvents());
    }

    @Test
    public void myCalendarSyncsTheDeviceAndListsUpcomingAndPastEvents() throws Exception {
        // Added on another phone: the back end holds them, this phone not yet.
        Host.sServer.member(EMAIL).preferences.put(CALENDAR, new ArrayList<String>(Arrays.asList("1005", "1010")));
        // Opening my calendar pulls the server list into SQLite and writes both events to the
        // device.
        openMyCalendar();

        // The upcoming tab lists only 1005, while 1010 shows on the past tab instead.
        waitUntil("upcoming tab", () -> mActivity.findViewById(R.id.calendar_tabs_layout).getVisibility() == View.VISIBLE
                && shownTitles(R.id.calendar_events).equals(Collections.singletonList("The Northern Lights")));
        assertTrue(screenShows(string(R.string.calendar_next_title)));
        assertEquals(Arrays.asList("1005", "1010"), storedIds());
        assertEquals(Arrays.asList("The Northern Lights|Quay Road 4, Karakoy, Istanbul|360", "Ece Yildiz Live|Asmali Street 12, Beyoglu, Istanbul|360"), deviceEvents());

        clickText(string(R.string.calendar_past_title));
        waitUntil("past tab", () -> shownTitles(R.id.calendar_past_events).equals(Collections.singletonList("Ece Yildiz Live")));

        ListView past = (ListView) mActivity.findViewById(R.id.calendar_past_events);
        // Tapping the first past row opens that event's detail page.
        past.performItemClick(null, 0, 0);
        idle();
        assertTrue(topPage() instanceof EventDetailFragment);
        waitUntil("detail", () -> screenShows("Ece Yildiz Live"));
    }

    @Test
    public void myCalendarFollowsTheServerAndKeepsTheMembersOwnEvents() throws Exception {
        // Two events of the member's own, which every later sync must leave in place.
        ownEvent("Dentist");
        ownEvent("Gym");
        Host.sServer.member(EMAIL).preferences.put(CALENDAR, new ArrayList<String>(Arrays.asList("1004", "1005", "1010")));
        openMyCalendar();
        waitUntil("synced", () -> shownTitles(R.id.calendar_events).equals(Arrays.asList("Lena Ko Trio", "The Northern Lights")));
        assertEquals(Arrays.asList("1004", "1005", "1010"), storedIds());
        // Device titles are sorted, so the member's events and the synced ones interleave
        // alphabetically. 1010 is on the device even though only upcoming events are listed.
        assertEquals(Arrays.asList("Dentist", "Ece Yildiz Live", "Gym", "Lena Ko Trio", "The Northern Lights"), deviceTitles());

        // Changed on another phone: two removed and one added, then one swapped for another.
        Host.sServer.member(EMAIL).preferences.put(CALENDAR, new ArrayList<String>(Arrays.asList("1005", "1006")));
        // The server list 1004, 1005, 1010 becomes 1005, 1006, so two ids are removed and one is
        // added. The device follows and keeps Dentist and Gym.
        reopenMyCalendar(Arrays.asList("The Northern Lights", "Summer Festival: Opening Day"));
        assertEquals(Arrays.asList("1005", "1006"), storedIds());
        assertEquals(Arrays.asList("Dentist", "Gym", "Summer Festival: Opening Day", "The Northern Lights"), deviceTitles());

        Host.sServer.member(EMAIL).preferences.put(CALENDAR, new ArrayList<String>(Arrays.asList("1005", "1007")));
        // 1006 is swapped for 1007, so the old festival day is deleted from the device and the new
        // one is written.
        reopenMyCalendar(Arrays.asList("The Northern Lights", "Summer Festival: Day Two"));
        assertEquals(Arrays.asList("1005", "1007"), storedIds());
        assertEquals(Arrays.asList("Dentist", "Gym", "Summer Festival: Day Two", "The Northern Lights"), deviceTitles());

        // All removed on another phone; the pages sync again when the member comes back to the app.
        Host.sServer.member(EMAIL).preferences.remove(CALENDAR);
        reopenMyCalendar(null);
        // The resume is what runs the sync checked below; the member's own events remain.
        mController.pause().resume();
        idle();
        assertEquals(Collections.emptyList(), storedIds());
        assertEquals(Arrays.asList("Dentist", "Gym"), deviceTitles());
    }

    @Test
    public void myCalendarOpensOnAPhoneWithoutACalendarProvider() throws Exception {
        // Unregistering the provider for the calendar authority leaves the device with no
        // calendar. The list and SQLite must still follow the server.
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, null);
        Host.sServer.member(EMAIL).preferences.put(CALENDAR, new ArrayList<String>(Arrays.asList("1005")));
        openMyCalendar();
        waitUntil("upcoming tab", () -> shownTitles(R.id.calendar_events).equals(Collections.singletonList("The Northern Lights")));
        assertEquals(Collections.singletonList("1005"), storedIds());
    }

    // ---- rules and branches ----

    @Test
    public void emptyCalendarShowsTheLandingWhoseButtonOpensEvents() throws Exception {
        openMyCalendar();
        // With nothing on the server, my calendar shows its landing layout instead of the tabs.
        waitUntil("landing", () -> mActivity.findViewById(R.id.calendar_landing_layout).getVisibility() == View.VISIBLE);
        assertTrue(screenShows(string(R.string.calendar_empty)));

        click(R.id.calendar_create_button);
        assertTrue(topPage() instanceof EventsFragment);
    }

    @Test
    public void refusedAddOrRemoveShowsTheErrorAndKeepsTheLabel() throws Exception {
        // Already in the calendar on the back end, but not known to this phone: the server refuses.
        Host.sServer.member(EMAIL).preferences.put(CALENDAR, new ArrayList<String>(Arrays.asList("1006")));
        openEventDetail("Summer Festival: Opening Day");
        click(R.id.button_event_detail_calendar);
        // The server already holds 1006, so the add is refused, and the label, SQLite and the
        // device stay untouched.
        waitUntil("add refused", () -> screenShows(string(R.string.event_detail_cannot_added_to_calendar)));
        assertEquals(string(R.string.event_detail_add_to_calendar), calendarButton());
        assertEquals(Collections.emptyList(), storedIds());
        assertEquals(Collections.emptyList(), deviceEvents());
        click(R.id.alert_view_btn_ok);

        // Removed on another phone after this one added it: the server refuses the removal.
        Host.sServer.member(EMAIL).preferences.remove(CALENDAR);
        // With the server list cleared again, the same add now succeeds.
        click(R.id.button_event_detail_calendar);
        waitUntil("added", () -> screenShows(string(R.string.event_detail_added_to_calendar)));
        // A tap outside the alert dismisses it without the OK action, which would open my
        // calendar, so the detail page stays.
        backdropTap();
        // The server forgets 1006 while this phone still stores it, so the removal below is
        // refused and the label keeps offering removal.
        Host.sServer.member(EMAIL).preferences.remove(CALENDAR);
        click(R.id.button_event_detail_calendar);
        waitUntil("remove refused", () -> screenShows(string(R.string.event_detail_cannot_removed_from_calendar)));
        assertEquals(string(R.string.event_detail_remove_from_calendar), calendarButton());
        assertEquals(Collections.singletonList("1006"), storedIds());
    }

    // ---- helpers ----

    private void signInWithContent() throws Exception {
        signIn();
        // Waits until no event load is pending and both events and venues are in Cache before any
        // page that lists them is opened.
        waitUntil("events and venues", () -> !ServiceController.eventsWanted && Cache.getEvents() != null && Cache.getVenues() != null);
    }

    private void openMyCalendar() throws Exception {
        signInWithContent();
        click(R.id.top_bar_menu);
        click(R.id.menu_my_calendar);
        assertTrue(topPage() instanceof CalendarFragment);
    }

    /** Back to the home page and into my calendar again; null waits for the empty-calendar landing. */
    private void reopenMyCalendar(List<String> upcoming) throws Exception {
        // Back from my calendar returns to the page with the top bar menu.
        mActivity.onBackPressed();
        idle();
        click(R.id.top_bar_menu);
        click(R.id.menu_my_calendar);
        waitUntil("my calendar", () -> upcoming == null
                ? mActivity.findViewById(R.id.calendar_landing_layout).getVisibility() == View.VISIBLE
                : shownTitles(R.id.calendar_events).equals(upcoming));
    }

    private void openEventDetail(String title) throws Exception {
        signInWithContent();
        click(R.id.top_bar_menu);
        click(R.id.menu_events);
        ListView list = (ListView) mActivity.findViewById(R.id.events_list);
        // The list fills only once its data arrives, so its rows are read after it has any.
        waitUntil("events list", () -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Event) list.getItemAtPosition(i)).getTitle().equals(title)) {
                // performItemClick with a null view still calls the list's item click listener
                // with that position.
                list.performItemClick(null, i, i);
                idle();
                waitUntil("detail of " + title, () -> screenShows(title));
                return;
            }
        }
        // Throwing an AssertionError that names the missing title fails the test as an assert
        // would.
        throw new AssertionError("no row " + title);
    }

    private String calendarButton() {
        return ((Button) mActivity.findViewById(R.id.button_event_detail_calendar)).getText().toString();
    }

    /**
     * Clicks the view that holds the alert's inner layout, which is the area around the dialog.
     */
    private void backdropTap() {
        ((View) mActivity.findViewById(R.id.alert_view_internal_linearlayout).getParent()).performClick();
        idle();
    }

    private void clickText(String text) {
        // Fails with the text when no clickable view shows it.
        if (!clickText(mActivity.getWindow().getDecorView(), text)) throw new AssertionError("no " + text);
        idle();
    }

    private static boolean clickText(View root, String text) {
        // Only an exact text match that has a click listener counts, so a plain label with the
        // same words is passed over and the depth-first search goes on.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.hasOnClickListeners()) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private List<String> shownTitles(int listId) {
        List<String> titles = new ArrayList<String>();
        ListView list = (ListView) mActivity.findViewById(listId);
        // An absent list, as while the landing layout shows, gives no titles rather than failing.
        if (list == null) return titles;
        for (int i = 0; i < list.getCount(); i++) {
            String id = ((DtoCrmMemberPreference) list.getItemAtPosition(i)).GenericId;
            // The rows are preference records; each GenericId is the event id that is looked up in
            // Cache for its title.
            titles.add(Cache.getEventDetail(id).getTitle());
        }
        return titles;
    }

    private List<String> serverCalendar() {
        List<String> l = Host.sServer.member(EMAIL).preferences.get(CALENDAR);
        // A copy, so later changes to the server's list do not alter a result that was already
        // compared. A missing key gives an empty list.
        return l == null ? Collections.<String>emptyList() : new ArrayList<String>(l);
    }

    private List<String> storedIds() {
        List<String> ids = new ArrayList<String>();
        for (SQLiteManager.CalendarEvent e : new SQLiteManager(mActivity).getAllCalendarEvents()) ids.add(e.getId());
        // Sorted, so comparisons do not depend on insertion order.
        Collections.sort(ids);
        return ids;
    }

    /** The member's own event in the phone's first calendar. */
    private void ownEvent(String title) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private List<String> deviceTitles() {
        List<String> titles = new ArrayList<String>();
        // A row's title is everything before its first "|".
        for (String row : deviceEvents()) titles.add(row.substring(0, row.indexOf('|')));
        Collections.sort(titles);
        return titles;
    }

    /** Device calendar events as "title|location|reminder minutes". */
    private List<String> deviceEvents() {
        List<String> rows = new ArrayList<String>();
        Cursor c = mActivity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex(CalendarContract.Events._ID));
            // Reminders are looked up by event id. Only the first reminder row's minutes are used,
            // or "-" when there is none.
            Cursor r = mActivity.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null,
                    CalendarContract.Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(id)}, null);
            String minutes = r.moveToNext() ? r.getString(r.getColumnIndex(CalendarContract.Reminders.MINUTES)) : "-";
            r.close();
            // A column with no value concatenates as the string null, as for the member's own
            // events, which have no location.
            rows.add(c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)) + "|"
                    + c.getString(c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)) + "|" + minutes);
        }
        c.close();
        return rows;
    }
}
