/*
 * Robolectric tests of the signed-in home page: the events-of-the-week pager and its tiles, the
 * radio activator, the coupon claim popup with copy and buy, the member QR code, and back or menu
 * navigation. Expected values come from Host.sServer, the test server whose member, points and
 * coupon code the screen must echo. The helpers eventPage and qrText read the live view tree and
 * return null until their view is ready, so tests poll them through waitUntil.
 */
package com.belvevia.Babylon;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.ui.CampaignsFragment;
import com.belvevia.Babylon.ui.DisplayBarcodeFragment;
import com.belvevia.Babylon.ui.EventDetailFragment;
import com.belvevia.Babylon.ui.EventsFragment;
import com.belvevia.Babylon.ui.MainFragment;
import com.belvevia.Babylon.ui.RadioProgramGuideFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home dashboard, the ticket coupon card and the member QR code. */
public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsTheEventsOfTheWeekAndItsTilesOpenTheirPages() throws Exception {
        signIn();
        // The expected points are the server's figure for this member's guid, compared as text.
        String points = String.valueOf(Host.sServer.points(Host.sServer.member(EMAIL).guid));
        waitUntil("points on their tile", () -> points.equals(text(R.id.home_points_value)));
        // Polls until the weekly events are cached and a pager page showing the first title is
        // attached.
        waitUntil("events of the week", () -> Cache.getWeeklyEvents() != null && !Cache.getWeeklyEvents().isEmpty()
                && eventPage(Cache.getWeeklyEvents().get(0).getTitle()) != null);
        LinearLayout circles = (LinearLayout) mActivity.findViewById(R.id.layout_pager_circles);
        // The indicator holds one circle more than there are weekly events: three events give four
        // circles.
        assertEquals(Cache.getWeeklyEvents().size() + 1, circles.getChildCount());

        eventPage(Cache.getWeeklyEvents().get(0).getTitle()).performClick();
        idle();
        assertTrue(topPage() instanceof EventDetailFragment);
        mActivity.onBackPressed();
        idle();
        click(R.id.home_campaigns);
        assertTrue(topPage() instanceof CampaignsFragment);
        mActivity.onBackPressed();
        idle();
        assertTrue(topPage() instanceof MainFragment);

        click(R.id.home_radio_activator);
        // Advancing the main looper's clock by 600 ms lets the delayed hide of the activator run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, mActivity.findViewById(R.id.home_radio_activator).getVisibility());
        assertEquals(RadioManager.BBPlayerState.FULL, mActivity.radioState);
    }

    @Test
    public void couponCodeIsClaimedOnceThenCopiedAndBought() throws Exception {
        signIn();
        final String guid = Host.sServer.member(EMAIL).guid;
        waitUntil("coupon card", () -> "Deniz Aras Quartet".equals(text(R.id.text_coupon_title)));
        click(R.id.coupon_claim_button);
        // The popup counts as open once AlertViewManager reports it active and its copy button
        // text is on screen.
        waitUntil("coupon code", () -> AlertViewManager.isActive && screenShows(string(R.string.coupon_popup_copy_button)));
        // The server's stored code is the value the popup and clipboard must match.
        String code = Host.sServer.couponCode("1001", guid);
        assertEquals(code, text(R.id.alert_view_title));

        click(R.id.alert_view_btn_ok);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The OK button copies the code to the clipboard and confirms with a toast.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copy_to_clipboard_success), ShadowToast.getTextOfLatestToast());
        // The cancel button acts as buy and opens the ticket page in the browser.
        click(R.id.alert_view_btn_cancel);
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.example/event/1001", browser.getDataString());

        // A tap beside the popup closes it; a second claim hands back the same code.
        ((View) mActivity.findViewById(R.id.alert_view_internal_linearlayout).getParent()).performClick();
        idle();
        click(R.id.coupon_claim_button);
        waitUntil("second answer", () -> screenShows("You have already received your code."));
        assertEquals(code, text(R.id.alert_view_title));
        // The server still holds the first code, so a second claim never issues a new one.
        assertEquals(code, Host.sServer.couponCode("1001", guid));

        // A later claim that fails shows its error with OK alone: no Buy button from the code view.
        ((View) mActivity.findViewById(R.id.alert_view_internal_linearlayout).getParent()).performClick();
        ((MainFragment) topPage()).OnDataUpdated("claim-coupon", null);
        assertTrue(screenShows(string(R.string.coupon_popup_no_code)));
        // With cancel hidden, the popup offers OK alone.
        assertEquals(View.GONE, mActivity.findViewById(R.id.alert_view_btn_cancel).getVisibility());
    }

    @Test
    public void pointsTileShowsTheMembersQrCode() throws Exception {
        signIn();
        click(R.id.home_points);
        assertTrue(topPage() instanceof DisplayBarcodeFragment);
        // The QR code carries a fixed prefix followed by the member's guid.
        final String memberCode = "BBLM:" + Host.sServer.member(EMAIL).guid;
        waitUntil("member QR code", () -> memberCode.equals(qrText()));
        View code = mActivity.findViewById(R.id.display_barcode_barcode_holder);
        View description = mActivity.findViewById(R.id.display_barcode_description);
        int[] codeAt = new int[2], descriptionAt = new int[2];
        code.getLocationOnScreen(codeAt);
        description.getLocationOnScreen(descriptionAt);
        assertTrue("description height " + description.getHeight(), description.getHeight() > 0);
        // The description's top must sit at or below the bottom of the code holder, so the code is
        // never drawn over its text.
        assertTrue(descriptionAt[1] >= codeAt[1] + code.getHeight());
    }

    @Test
    public void homeFromTheMenuLetsThePageJustLeftOpenAgain() throws Exception {
        signIn();
        click(R.id.menu_events);
        assertTrue(topPage() instanceof EventsFragment);
        click(R.id.menu_home);
        assertTrue(topPage() instanceof MainFragment);
        // After going home from the menu, the events page just left must open again from its tile.
        click(R.id.home_all_events);
        assertTrue(topPage() instanceof EventsFragment);
    }

    @Test
    public void backFromAnUntitledPopupLeavesThePageBelowOpen() throws Exception {
        signIn();
        click(R.id.menu_events);
        mActivity.openPopup(RadioProgramGuideFragment.newInstance(null, null), null, "#000000", true, false);
        mActivity.onBackPressed();
        idle();
        assertTrue(topPage() instanceof EventsFragment);
        // isShown proves the list is visible, not only the top page.
        assertTrue(mActivity.findViewById(R.id.events_list).isShown());
    }

    @Test
    public void aRecreatedActivityStillHasItsMenu() throws Exception {
        signIn();
        // recreate replaces the activity, so mActivity must be fetched again before any view is
        // looked up.
        mController.recreate();
        mActivity = mController.get();
        idle();
        assertNotNull(mActivity.findViewById(R.id.menu_events));
    }

    @Test
    public void backOnHomeClosesTheOpenSignOutPrompt() throws Exception {
        signIn();
        click(R.id.quit);
        assertTrue(screenShows(string(R.string.other_quit_sure)));
        mActivity.onBackPressed();
        idle();
        // Back only closes the sign-out prompt and leaves home in place.
        assertFalse(screenShows(string(R.string.other_quit_sure)));
        assertTrue(topPage() instanceof MainFragment);
    }

    /** The events-of-the-week page showing this title, or null. */
    private View eventPage(String title) {
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        // Only attached pages are checked, so a page the pager has not built yet yields null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView pageTitle = (TextView) pager.getChildAt(i).findViewById(R.id.event_page_title);
            if (pageTitle.getText().toString().equals(title)) return pager.getChildAt(i);
        }
        return null;
    }

    /** The text of the QR code on screen, or null while it cannot be read. */
    private String qrText() {
        ImageView image = (ImageView) mActivity.findViewById(R.id.image_qrcode);
        // Before the QR code is set, the image holds no BitmapDrawable.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // The pixels are turned into luminance and decoded with ZXing's QR reader; any failure
            // to find or read a code returns null so the caller keeps polling.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
