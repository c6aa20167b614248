/*
 * Checks the venue screens against the venues the test back end serves: the list's titles and
 * order, the detail page's text, gallery and website link, the map's camera and marker, and the
 * directions intent. openVenue signs in, opens the list, waits for a title and clicks its row.
 * camera() asks the map fragment for its GoogleMap and reads where it looks, giving null until a
 * map is there, so the waits keep polling.
 */
package com.belvevia.Babylon;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.ui.VenueDetailFragment;
import com.belvevia.Babylon.ui.VenueMapFragment;
import com.belvevia.Babylon.ui.VenuesFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The venues list, venue detail, venue map and directions. */
public class VenuesTest extends AppTestBase {

    @Test
    public void venuesListShowsEveryVenue() throws Exception {
        signIn();
        click(R.id.home_venues);

        assertTrue(topPage() instanceof VenuesFragment);
        waitUntil("venues", () -> venueTitles().size() == 3);
        // Order matters: the adapter's items must come in exactly this sequence.
        assertEquals(Arrays.asList("Dome Stage", "Harbour Hall", "Garden Terrace"), venueTitles());
        assertTrue(screenShows(string(R.string.venues_title)));
    }

    @Test
    public void venueDetailShowsInformationGalleryAndWebsite() throws Exception {
        openDomeStage();

        assertTrue(screenShows("A 600-seat concert hall under a brick dome in the old town."));
        assertTrue(screenShows("Asmali Street 12, Beyoglu, Istanbul"));
        assertEquals("0212 555 01 01", text(R.id.venue_detail_phone));
        assertEquals("dome@venues.example", text(R.id.venue_detail_email));
        // Three gallery images: three pages, the fourth and fifth circles hidden
        ViewPager gallery = (ViewPager) mActivity.findViewById(R.id.pager_venue_gallery);
        waitUntil("gallery", () -> gallery.getAdapter().getCount() == 3);
        assertEquals(View.GONE, mActivity.findViewById(R.id.pager_gallery_circle_4).getVisibility());

        // The show-menus button must start an ACTION_VIEW intent for the venue's web address;
        // getNextStartedActivity takes it from Robolectric's record of started activities.
        click(R.id.venue_detail_button_show_menus);
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://venues.example/venue/v1", browser.getDataString());
    }

    @Test
    public void venueMapCentresOnTheVenueAndGivesDirections() throws Exception {
        openDomeStage();
        click(R.id.venue_detail_button_show_map);

        assertTrue(topPage() instanceof VenueMapFragment);
        // The camera counts as ready only once the map is centred at zoom 12; the float zoom is
        // compared exactly with the int 12.
        waitUntil("camera on the venue", () -> camera() != null && camera().zoom == 12);
        // A tolerance of 1e-9 means the coordinates must arrive unrounded.
        assertEquals(41.0325, camera().target.latitude, 1e-9);
        assertEquals(28.9760, camera().target.longitude, 1e-9);
        assertTrue("marker", shows(mActivity.findViewById(R.id.map_container), "Dome Stage"));

        click(R.id.venue_map_btn_directions);
        Intent directions = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The longitude reads 28.976 and not 28.9760 because Java prints doubles without trailing
        // zeros; the latitude 41.0325 has none to drop.
        assertEquals("google.navigation:q=41.0325,28.976", directions.getDataString());
    }

    @Test
    public void directionsWithoutAMapsAppShowAToast() throws Exception {
        openDomeStage();
        click(R.id.venue_detail_button_show_map);
        waitUntil("camera on the venue", () -> camera() != null && camera().zoom == 12);

        // No app on this phone handles google.navigation
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.venue_map_btn_directions);

        assertEquals("Maps Uygulaması Açılamadı!", ShadowToast.getTextOfLatestToast());
        // Nothing is recorded as started, because the failed start never went through.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void aShortServiceNumberIsShownAsItIs() throws Exception {
        openVenue("Garden Terrace");
        // Garden Terrace's seven-digit number must appear exactly as 4445050, with no grouping
        // added.
        assertEquals("4445050", text(R.id.venue_detail_phone));
    }

    private void openDomeStage() throws Exception {
        openVenue("Dome Stage");
    }

    private void openVenue(String title) throws Exception {
        signIn();
        click(R.id.home_venues);
        // Waits only for this title, so other rows still loading do not hold up the test.
        waitUntil("venues", () -> venueTitles().contains(title));
        ListView list = (ListView) mActivity.findViewById(R.id.venues_list);
        int position = venueTitles().indexOf(title);
        // getView builds a fresh row to pass as the clicked view. indexOf gives -1 only for a
        // missing title, which the wait above rules out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        assertTrue(topPage() instanceof VenueDetailFragment);
        // The detail's data can arrive after the fragment shows, so the test waits until the title
        // view holds this title.
        waitUntil("venue detail", () -> title.equals(text(R.id.venue_detail_title)));
    }

    private List<String> venueTitles() {
        ListView list = (ListView) mActivity.findViewById(R.id.venues_list);
        List<String> titles = new ArrayList<String>();
        // Reads the adapter's items rather than the row views, so rows that have not been laid out
        // still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Venue) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Where the map in map_container looks, as the Maps stand-in records it. */
    private CameraPosition camera() {
        SupportMapFragment map = (SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (map == null) return null;
        final GoogleMap[] ready = new GoogleMap[1];
        // getMapAsync hands the map to a callback; idle() runs that callback if it was posted, and
        // null comes back while no map has been delivered.
        map.getMapAsync(googleMap -> ready[0] = googleMap);
        idle();
        return ready[0] == null ? null : ready[0].getCameraPosition();
    }
}
