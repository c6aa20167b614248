/*
 * Drives the app's loyalty screens end to end: each test signs in, opens a page through the
 * top-bar menu, types and clicks, then checks both the screen and the member record kept by the
 * static Host.sServer. Because that server outlives a single test, tests that edit the member put
 * back its name, e-mail or facebook id in a finally block. Ticket tests must call pickEvent before
 * sending a number, since a number sent without an event is refused. scan builds a camera preview
 * frame that holds a QR code and hands it to the scanner view; scanner finds that view by walking
 * the window's view tree, and scannerCamera reads the view's private camera field through
 * reflection.
 */
package com.belvevia.Babylon;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.AllEventsEvent;
import com.belvevia.Babylon.service.dto.loyalty.Campaign;
import com.belvevia.Babylon.ui.CampaignDetailFragment;
import com.belvevia.Babylon.ui.CampaignsFragment;
import com.belvevia.Babylon.ui.DisplayBarcodeFragment;
import com.belvevia.Babylon.ui.EnterBarcodeFragment;
import com.belvevia.Babylon.ui.MainFragment;
import com.belvevia.Babylon.ui.ProfileFragment;
import com.belvevia.Babylon.ui.SelectEventFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import standin.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Profile, reading a ticket for points and campaigns. */
public class LoyaltyTest extends AppTestBase {

    @Test
    public void profileShowsTheMemberAndSavesNameEmailAndFacebookLink() throws Exception {
        signIn();
        final Member member = Host.sServer.member(EMAIL);
        // Points arrive after sign-in, so the test waits for ServiceController's cached total
        // before it compares the profile's points label.
        waitUntil("points", () -> ServiceController.getTotalPoints() != null);
        menu(R.id.menu_profile);
        assertTrue(topPage() instanceof ProfileFragment);
        assertEquals("Deniz", text(R.id.profile_name));
        assertEquals(EMAIL, text(R.id.profile_email));
        // The label is the profile_points string, one space, then the server's count; a member
        // with 120 points reads as that string followed by " 120".
        assertEquals(string(R.string.profile_points) + " " + Host.sServer.points(member.guid), text(R.id.profile_points));
        final CheckBox facebook = (CheckBox) mActivity.findViewById(R.id.profile_facebook_toggle);
        // Facebook's state and the activity rows load after the page opens; the two rows waited
        // for here are the ones whose "+40" and "+35" are checked below.
        waitUntil("connected accounts and activities", () -> facebook.isChecked()
                && ((LinearLayout) mActivity.findViewById(R.id.profile_activities)).getChildCount() >= 2);
        // The Spotify toggle has to mirror whether the member holds a token, so this check holds
        // however the member is set up.
        assertEquals(member.spotifyToken != null, ((CheckBox) mActivity.findViewById(R.id.profile_spotify_toggle)).isChecked());
        assertTrue(screenShows("+40") && screenShows("+35"));

        // Each save below writes straight into the shared Member, so the finally block restores
        // the values that later tests sign in with.
        try {
            type(R.id.profile_name, "Derya");
            click(R.id.profile_save);
            waitUntil("name saved", () -> screenShows(string(R.string.profile_saved)));
            // The server changes this same Member object, so reading its field after the saved
            // alert shows the request really reached the server.
            assertEquals("Derya", member.name);
            // The alert has to be dismissed, or the next typing and clicks would not reach the
            // profile page.
            click(R.id.alert_view_btn_ok);

            type(R.id.profile_email, "derya@example.com");
            click(R.id.profile_save_email);
            waitUntil("e-mail saved", () -> screenShows(string(R.string.profile_email_saved)));
            assertEquals("derya@example.com", member.email);
            click(R.id.alert_view_btn_ok);

            // Unchecking the toggle clears the member's facebook id on the server; checking it
            // again must set the same id back and leave the box checked.
            click(R.id.profile_facebook_toggle);
            waitUntil("Facebook disconnected", () -> member.facebookId == null);
            click(R.id.profile_facebook_toggle);
            waitUntil("Facebook connected again", () -> "100001".equals(member.facebookId) && facebook.isChecked());
        } finally {
            member.name = "Deniz";
            member.email = EMAIL;
            member.facebookId = "100001";
        }
    }

    @Test
    public void changedEmailSignsInByItselfAtTheNextLaunch() throws Exception {
        signIn();
        Member member = Host.sServer.member(EMAIL);
        try {
            menu(R.id.menu_profile);
            type(R.id.profile_email, "derya@example.com");
            click(R.id.profile_save_email);
            waitUntil("e-mail saved", () -> screenShows(string(R.string.profile_email_saved)));
            click(R.id.alert_view_btn_ok);

            // The activity is destroyed and a fresh one launched without calling signIn, so
            // reaching MainFragment shows the app signs in with the changed address.
            mController.pause().stop().destroy();
            launch();
            waitUntil("signed in", () -> topPage() instanceof MainFragment);
        } finally {
            // Only the e-mail was changed, so only the e-mail is put back.
            member.email = EMAIL;
        }
    }

    @Test
    public void profileRefusesAnEmptyNameOrABadEmailAndShowsTheServersReason() throws Exception {
        signIn();
        menu(R.id.menu_profile);
        // A single space has to be refused as an empty name, which means the name is checked after
        // trimming.
        type(R.id.profile_name, " ");
        click(R.id.profile_save);
        assertTrue(screenShows(string(R.string.signup_empty_name)));
        click(R.id.alert_view_btn_ok);
        // The name is made valid again so the check moves on to the surname; the name is checked
        // before the surname.
        type(R.id.profile_name, "Deniz");
        type(R.id.profile_surname, "");
        click(R.id.profile_save);
        assertTrue(screenShows(string(R.string.signup_empty_surname)));
        click(R.id.alert_view_btn_ok);

        // An address with no dot after the domain is refused on the phone with signin_valid_email,
        // before any request is made.
        type(R.id.profile_email, "deniz@example");
        click(R.id.profile_save_email);
        assertTrue(screenShows(string(R.string.signin_valid_email)));
        click(R.id.alert_view_btn_ok);
        // The back end refuses an address it already has, and says why.
        type(R.id.profile_email, EMAIL);
        click(R.id.profile_save_email);
        waitUntil("refusal", () -> screenShows("This e-mail address is already registered."));
        // The surname was blanked earlier, but that save was refused, so the server still holds
        // the original surname.
        assertEquals("Yılmaz", Host.sServer.member(EMAIL).surname);
    }

    @Test
    public void ticketReadFromTheMenuAddsItsPointsOnce() throws Exception {
        signIn();
        String guid = Host.sServer.member(EMAIL).guid;
        waitUntil("points", () -> ServiceController.getTotalPoints() != null);
        int before = Host.sServer.points(guid);
        menu(R.id.menu_enter_barcode);
        EnterBarcodeFragment page = (EnterBarcodeFragment) topPage();
        String title = pickEvent("1001");
        // Picking an event comes back to the same EnterBarcodeFragment instance rather than a new
        // one, so whatever was already entered on the page is kept.
        assertTrue(topPage() == page);
        assertEquals(title, text(R.id.text_selected_event));

        scan("TK1001-000001");
        assertEquals("TK1001-000001", text(R.id.barcode_scan_text));
        click(R.id.button_barcode_send);
        // The success message is two strings around the points earned; ticket TK1001-000001 earns
        // 25.
        String earned = string(R.string.read_ticket_success_part1) + " 25 " + string(R.string.read_ticket_success_part2);
        waitUntil("points earned", () -> screenShows(earned));
        assertEquals(before + 25, Host.sServer.points(guid));
        // Both the server total and the total cached in ServiceController must rise by exactly 25.
        assertEquals(before + 25, ServiceController.getTotalPoints().getTotalExpPoint());

        click(R.id.alert_view_btn_ok);
        // The field still holds the same number, so this resends the ticket; it must be refused as
        // read before and leave both totals unchanged.
        click(R.id.button_barcode_send);
        waitUntil("read before", () -> screenShows(string(R.string.read_ticket_no_points_because_ticket_readed_before)));
        assertEquals(before + 25, Host.sServer.points(guid));
        assertEquals(before + 25, ServiceController.getTotalPoints().getTotalExpPoint());
    }

    @Test
    public void campaignFromTheMenuShowsItsDetailAndTheBarcode() throws Exception {
        signIn();
        // The campaign list is filled from Cache, so the test waits until all three campaigns are
        // there before it opens the page.
        waitUntil("campaigns", () -> Cache.getCampaigns() != null && Cache.getCampaigns().size() == 3);
        menu(R.id.menu_my_campaigns);
        assertTrue(topPage() instanceof CampaignsFragment);
        assertTrue(screenShows("Weekday Happy Hour"));
        assertTrue(screenShows("Weekend Cloakroom"));

        ListView list = (ListView) mActivity.findViewById(R.id.campaigns_list);
        // The row's position is found by its English campaign name, so the test does not depend on
        // the list order.
        list.performItemClick(null, position(list, "Weekend Cloakroom"), 0);
        idle();
        assertTrue(topPage() instanceof CampaignDetailFragment);
        assertEquals("Weekend Cloakroom", text(R.id.campaign_title));
        assertEquals("Kubbe Sahne, Liman Salonu", text(R.id.campaign_venue));
        assertEquals("Weekend Days", text(R.id.campaign_days));
        assertEquals("20:00 - 04:00", text(R.id.campaign_hours));

        // The barcode button must open DisplayBarcodeFragment on top.
        click(R.id.campaign_show_barcode);
        assertTrue(topPage() instanceof DisplayBarcodeFragment);
    }

    @Test
    public void ticketNumberLengthIsCheckedAndAWrongTicketIsRefused() throws Exception {
        signIn();
        menu(R.id.menu_enter_barcode);
        // Paused before the camera starts: it opens only once the page is back
        mController.pause();
        long paused = SystemClock.uptimeMillis();
        // A full second of uptime gives a camera that opened on a delay time to appear, so the
        // null check below means it really waits for resume.
        waitUntil("a second paused", () -> SystemClock.uptimeMillis() > paused + 1000);
        assertNull(scannerCamera());
        mController.resume();
        waitUntil("camera", () -> scannerCamera() != null);

        // Sending before any event is picked gets read_ticket_select_event, even for a well-formed
        // number.
        send("TK1002-999999", R.string.read_ticket_select_event);
        pickEvent("1002");
        // The length checks run on the phone: empty, five characters and 51 characters each get
        // their own message.
        send("", R.string.read_ticket_empty_ticketnumber);
        send("TK100", R.string.read_ticket_short_ticketnumber);
        send(repeat('7', 51), R.string.read_ticket_long_ticketnumber);
        // A real ticket sent for another event goes to the loyalty server, which refuses it (code 17).
        send("TK1001-000002", R.string.read_ticket_no_points_because_wrong_information);
    }

    @Test
    public void ticketOfAnEventWithoutCampaignEarnsNoPoints() throws Exception {
        signIn();
        String guid = Host.sServer.member(EMAIL).guid;
        waitUntil("points", () -> ServiceController.getTotalPoints() != null);
        // The starting total comes from the local cache and is then compared with the server total
        // too, so the two have to agree.
        int before = ServiceController.getTotalPoints().getTotalExpPoint();
        menu(R.id.menu_enter_barcode);
        pickEvent("1005");
        // Event 1005 has no campaign, so its ticket is refused and neither total moves.
        send("TK1005-000001", R.string.read_ticket_no_points_because_there_is_no_campaign);
        assertEquals(before, Host.sServer.points(guid));
        assertEquals(before, ServiceController.getTotalPoints().getTotalExpPoint());
    }

    @Test
    public void campaignDaysAndVenuesAreDecoded() throws Exception {
        signIn();
        waitUntil("campaigns", () -> Cache.getCampaigns() != null && Cache.getCampaigns().size() == 3);
        menu(R.id.menu_my_campaigns);
        ListView list = (ListView) mActivity.findViewById(R.id.campaigns_list);
        // Early Week Jazz covers Monday and Tuesday and applies at every venue.
        list.performItemClick(null, position(list, "Early Week Jazz"), 0);
        idle();
        // Bit 6 is Monday ... bit 0 Sunday; "Tüm mekanlar" stands for all the venues.
        assertEquals("Pazartesi - Salı", text(R.id.campaign_days));
        assertEquals("Tüm mekanlar", text(R.id.campaign_venue));

        mActivity.onBackPressed();
        idle();
        // The list is looked up again after going back instead of reusing the earlier reference.
        list = (ListView) mActivity.findViewById(R.id.campaigns_list);
        list.performItemClick(null, position(list, "Weekday Happy Hour"), 0);
        idle();
        // A weekday campaign's days are shown as the single label "Week Days" rather than as a
        // range.
        assertEquals("Week Days", text(R.id.campaign_days));
    }

    @Test
    public void ticketReadWhenTheLoyaltyServerFailsToAnswer() throws Exception {
        // A new process, whose loyalty token and so its points can't be fetched at sign-in
        ServiceController.setTotalPoints(null);
        // Only the loyalty token request fails, so sign-in still completes but points cannot be
        // fetched.
        unreachable("/loyalty/gettoken");
        signIn();
        String guid = Host.sServer.member(EMAIL).guid;
        int before = Host.sServer.points(guid);
        menu(R.id.menu_enter_barcode);
        pickEvent("1004");
        // With no token the ticket send fails with connection_error, and the server total must not
        // change.
        send("TK1004-000001", R.string.connection_error);
        assertEquals(before, Host.sServer.points(guid));

        // Back online: the ticket earns its points, though none were cached to add them to
        unreachable();
        // The number is still in the field, so this resends the same ticket.
        click(R.id.button_barcode_send);
        String earned = string(R.string.read_ticket_success_part1) + " 30 " + string(R.string.read_ticket_success_part2);
        waitUntil("points earned", () -> screenShows(earned));
        // The server total rises by 30 even though no local total was cached.
        assertEquals(before + 30, Host.sServer.points(guid));
    }

    private void menu(int row) {
        // The menu row is only reachable after the top bar's menu button opens the menu.
        click(R.id.top_bar_menu);
        click(row);
    }

    /** Opens the event picker and picks the event with this id; returns its title. */
    private String pickEvent(final String eventId) throws Exception {
        click(R.id.text_selected_event);
        assertTrue(topPage() instanceof SelectEventFragment);
        final ListView list = (ListView) mActivity.findViewById(R.id.choose_event_event_list);
        // The picker's list loads after the page opens, so the loop runs only once it has rows.
        waitUntil("events to choose", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AllEventsEvent event = (AllEventsEvent) list.getAdapter().getItem(i);
            // Rows are matched by event id; if none matches, the AssertionError names the missing
            // id.
            if (event.id.equals(eventId)) {
                list.performItemClick(null, i, i);
                idle();
                return event.title;
            }
        }
        throw new AssertionError("no event " + eventId);
    }

    /** Types the ticket number, sends it and closes the alert with the expected message. */
    private void send(String code, final int message) throws Exception {
        type(R.id.barcode_scan_text, code);
        click(R.id.button_barcode_send);
        waitUntil(mActivity.getResources().getResourceEntryName(message), () -> screenShows(string(message)));
        click(R.id.alert_view_btn_ok);
    }

    /** The camera shows the scanner view a frame with this code as a QR code. */
    private void scan(String code) throws Exception {
        // The camera opens some time after the page appears, so a frame can only be delivered once
        // scannerCamera returns one.
        waitUntil("camera", () -> scannerCamera() != null);
        ZXingScannerView scanner = scanner(mActivity.getWindow().getDecorView());
        Camera camera = scannerCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height, side = Math.min(width, height) / 2;
        // The frame is sized for a YUV 4:2:0 preview: a full-size luminance plane followed by half
        // as many bytes again of colour data; only the luminance plane is drawn on.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte is set to 255 so the background reads as white and only QR modules are dark.
        Arrays.fill(frame, (byte) 255);
        // The code is half the smaller preview side; at 640x480 that gives side 240 and a
        // 460800-byte frame.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dark modules are set to 0, centred in the frame; at 640x480 the code's top-left
                // pixel lands at row 120, column 200, index 120*640+200.
                if (qr.get(x, y)) frame[((height - side) / 2 + y) * width + (width - side) / 2 + x] = 0;
            }
        }
        // The frame is handed to the scanner's preview callback directly, as if the camera had
        // captured it, and idle lets the result reach the page.
        scanner.onPreviewFrame(frame, camera);
        idle();
    }

    private Camera scannerCamera() throws Exception {
        ZXingScannerView scanner = scanner(mActivity.getWindow().getDecorView());
        // mCamera is private to BarcodeScannerView, so it is made accessible and read through
        // reflection; the result is null until the scanner has opened the camera.
        Field field = BarcodeScannerView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        // When no scanner view is on screen this returns null instead of reading the field.
        return scanner == null ? null : (Camera) field.get(scanner);
    }

    private static ZXingScannerView scanner(View root) {
        // A depth-first search of the view tree that returns the first ZXingScannerView it finds,
        // or null.
        if (root instanceof ZXingScannerView) return (ZXingScannerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ZXingScannerView found = scanner(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int position(ListView list, String campaignName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Campaign campaign = (Campaign) list.getAdapter().getItem(i);
            // Campaigns are matched by campaignNameEn, and a name that is not in the list throws
            // an AssertionError.
            if (campaignName.equals(campaign.campaignNameEn)) return i;
        }
        throw new AssertionError("no campaign " + campaignName);
    }
}
