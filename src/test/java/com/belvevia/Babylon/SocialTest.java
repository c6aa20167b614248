/*
 * Covers what a signed-in member can reach: push registration, refreshing on resume, the
 * notifications list, Facebook friends, the info page and the contact form. Each test starts with
 * signIn(), drives the UI through the AppTestBase helpers and checks the records Host.sServer
 * keeps: the device record, read notifications, received forms and member fields. Tests that clear
 * a member's facebookId restore "100001" in a finally block, so later tests still find the account
 * linked. unreachable(path) makes calls to a path fail until unreachable() is called with no
 * argument, after which the next tap succeeds.
 */
package com.belvevia.Babylon;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belvevia.Babylon.service.BabylonGcmRegistrationService;
import com.belvevia.Babylon.service.dto.pns.PnsApiNotification;
import com.belvevia.Babylon.ui.ContactFormFragment;
import com.belvevia.Babylon.ui.FriendsFragment;
import com.belvevia.Babylon.ui.InfoFragment;
import com.belvevia.Babylon.ui.LandingFragment;
import com.belvevia.Babylon.ui.NotificationsFragment;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import standin.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration, resume housekeeping, notifications, friends, the info page and the contact
 * form.
 */
public class SocialTest extends AppTestBase {

    /**
     * Device id under which the server files the push registration, used both to look the record
     * up and to confirm it is gone.
     */
    private static final String DEVICE = "standin-device";

    @Test
    public void deviceRegistersForPushWithTheMemberAndUnregistersOnQuit() throws Exception {
        signIn();
        Member member = Host.sServer.member(EMAIL);

        // The system runs the registration service that Application.onCreate started
        Intent start = null;
        // Robolectric only records started services without running them. The loop finds the
        // registration service's intent, keeping the last match if it was started more than once.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (BabylonGcmRegistrationService.class.getName().equals(started.getComponent().getClassName())) start = started;
        }
        assertNotNull("registration service started", start);
        // Running the service by hand with flags 0 and start id 1 performs the registration that
        // the system would otherwise run.
        Robolectric.buildIntentService(BabylonGcmRegistrationService.class, start).create().startCommand(0, 1);

        // The token is fetched with the same sender id and scope, so it must match the one the
        // service sent.
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        waitUntil("registration", () -> {
            Map<String, String> device = Host.sServer.pnsDevice(DEVICE);
            // Registration is asynchronous, so the wait lasts until the record holds both this
            // token and the member's guid.
            return device != null && token.equals(device.get("token")) && member.guid.equals(device.get("userId"));
        });
        assertEquals(EMAIL, Host.sServer.pnsDevice(DEVICE).get("email"));

        // Quitting and confirming logs out to the landing page, and this must also remove the
        // device record on the server.
        click(R.id.quit);
        click(R.id.alert_view_btn_ok);
        assertTrue(topPage() instanceof LandingFragment);
        waitUntil("unregistration", () -> Host.sServer.pnsDevice(DEVICE) == null);
    }

    @Test
    public void comingBackToTheAppRefreshesNotifications() throws Exception {
        signIn();
        click(R.id.menu_notifications);
        waitUntil("notifications", () -> notifications().getAdapter() != null && notifications().getAdapter().getCount() > 0);
        PnsApiNotification unread = null;
        // The loop keeps the last notification whose readAt is null.
        for (int i = 0; i < notifications().getAdapter().getCount(); i++) {
            PnsApiNotification n = (PnsApiNotification) notifications().getAdapter().getItem(i);
            if (n.readAt == null) unread = n;
        }
        assertNotNull("an unread notification", unread);
        final String uuid = unread.uuid;

        ActivityController<?> app = mController;
        // While the activity is stopped, the notification is marked read directly through the
        // server's mark URL. Only a reload on resume can show the change.
        app.pause().stop();
        // Meanwhile the member reads it elsewhere
        InputStream in = new URL(Host.sServer.baseUrl() + "/pns/api/mark?uuid=" + uuid).openStream();
        // openStream sends the GET request, and closing the stream releases the connection.
        in.close();
        app.restart().start().resume();

        waitUntil("refreshed list", () -> {
            for (int i = 0; i < notifications().getAdapter().getCount(); i++) {
                PnsApiNotification n = (PnsApiNotification) notifications().getAdapter().getItem(i);
                // The item is found by uuid in the reloaded list rather than through the object
                // held earlier.
                if (uuid.equals(n.uuid)) return n.readAt != null;
            }
            return false;
        });
    }

    @Test
    public void tappedNotificationIsMarkedReadOnTheServer() throws Exception {
        signIn();
        click(R.id.menu_notifications);

        assertTrue(topPage() instanceof NotificationsFragment);
        // The server is expected to hold exactly three notifications; a row shows the title and
        // body separated by a blank line.
        waitUntil("notifications", () -> notifications().getAdapter() != null && notifications().getAdapter().getCount() == 3);
        assertTrue(screenShows("Tonight at the Dome Stage\n\nDeniz Aras Quartet plays at 21:30."));

        ListView list = notifications();
        PnsApiNotification first = (PnsApiNotification) list.getAdapter().getItem(0);
        // A fresh row view is built for the click, and idle() runs the tasks it posts before the
        // wait begins.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        waitUntil("marked read", () -> Host.sServer.readNotifications().contains(first.uuid));
        // first is the object held by the adapter, so the app must set its readAt in place.
        waitUntil("shown read", () -> first.readAt != null);
        View row = list.getAdapter().getView(0, null, list).findViewById(R.id.item_notification_title);
        // Rebuilding row 0 must pick the read background, which is compared by the resource id the
        // drawable was created from.
        assertEquals(R.drawable.notification_back_read, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    @Test
    public void connectingFacebookShowsTheFriends() throws Exception {
        // A member whose account is not yet connected to the stand-in Facebook user
        Host.sServer.member(EMAIL).facebookId = null;
        try {
            signIn();
            click(R.id.home_friends);

            assertTrue(topPage() instanceof FriendsFragment);
            assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btn_connect_with_facebook).getVisibility());
            click(R.id.btn_connect_with_facebook);

            waitUntil("friends", () -> screenShows("Ece Kaya") && screenShows("Can Öztürk"));
            assertTrue(screenShows("Mert Demir") && screenShows("Selin Arslan"));
            // Connecting stores on the server member the id that the Facebook login returned.
            assertEquals("100001", Host.sServer.member(EMAIL).facebookId);
            // Four friends: three in the first row, one in the second
            TableLayout table = (TableLayout) mActivity.findViewById(R.id.friends_table);
            assertEquals(2, table.getChildCount());
            assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
            assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
        } finally {
            Host.sServer.member(EMAIL).facebookId = "100001";
        }
    }

    @Test
    public void cancelledOrRefusedFacebookConnectCanBeTriedAgain() throws Exception {
        signIn();
        click(R.id.home_friends);
        // The token is saved so the last step can restore it after the cancel and refusal cases.
        String facebookToken = System.getProperty("facebook.token");

        // The user cancels the Facebook login: nothing happens
        System.clearProperty("facebook.token");
        click(R.id.btn_connect_with_facebook);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btn_connect_with_facebook).getVisibility());
        assertFalse(screenShows(string(R.string.error)));

        // A Facebook account the CRM refuses: its message, and the connect button stays
        System.setProperty("facebook.token", "token-of-an-unknown-facebook-user");
        click(R.id.btn_connect_with_facebook);
        waitUntil("refusal", () -> screenShows("The Facebook token was refused."));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btn_connect_with_facebook).getVisibility());
        assertEquals("100001", Host.sServer.member(EMAIL).facebookId);
        click(R.id.alert_view_btn_ok);

        // Logged out of Facebook, so the next tap logs in again
        System.setProperty("facebook.token", facebookToken);
        click(R.id.btn_connect_with_facebook);
        waitUntil("friends", () -> screenShows("Ece Kaya"));
    }

    @Test
    public void facebookConnectFailingOnTheNetworkCanBeTriedAgain() throws Exception {
        final Member member = Host.sServer.member(EMAIL);
        member.facebookId = null;
        try {
            signIn();
            click(R.id.home_friends);
            // Linking the account fails: the next tap logs in and links again
            unreachable("/crm/api/Membership/ConnectSocialMedia");
            click(R.id.btn_connect_with_facebook);
            waitUntil("error", () -> screenShows(string(R.string.connection_error)));
            click(R.id.alert_view_btn_ok);

            // Linked, but the friends can't be fetched: the next tap fetches them
            unreachable("/graph");
            click(R.id.btn_connect_with_facebook);
            waitUntil("linked, connect button back", () -> "100001".equals(member.facebookId)
                    && mActivity.findViewById(R.id.btn_connect_with_facebook).getVisibility() == View.VISIBLE);
            // Lifting the failure lets the next tap fetch the friends without linking again.
            unreachable();
            click(R.id.btn_connect_with_facebook);
            waitUntil("friends", () -> screenShows("Ece Kaya"));
        } finally {
            member.facebookId = "100001";
        }
    }

    @Test
    public void infoPageShowsTheVersion() throws Exception {
        signIn();
        click(R.id.menu_info);

        assertTrue(topPage() instanceof InfoFragment);
        // The info page must show the version name exactly as "1.0".
        assertEquals("1.0", ((TextView) mActivity.findViewById(R.id.info_version)).getText().toString());
        assertTrue(screenShows("INFO"));
    }

    @Test
    public void contactFormIsStoredByTheBackEnd() throws Exception {
        signIn();
        click(R.id.menu_info);
        click(R.id.info_contact);
        assertTrue(topPage() instanceof ContactFormFragment);

        // The snapshot lets the new form be read at index before, whatever earlier tests sent.
        int before = Host.sServer.forms().size();
        type(R.id.edtSubject, "Parking");
        type(R.id.edtContact, "Is there parking near the Harbour Hall?");
        click(R.id.btnContact);

        waitUntil("sent", () -> screenShows(string(R.string.contact_form_success)));
        assertEquals(before + 1, Host.sServer.forms().size());
        String form = Host.sServer.forms().get(before);
        // The stored form is the raw request body, so the fields are checked as text inside it,
        // including the quoted FormType pair.
        assertTrue(form, form.contains("\"FormType\":\"BabylonAndroid\""));
        assertTrue(form, form.contains(Host.sServer.member(EMAIL).guid) && form.contains(EMAIL));
        assertTrue(form, form.contains("Parking") && form.contains("Is there parking near the Harbour Hall?"));
    }

    @Test
    public void contactFormRefusesAShortSubjectOrMessage() throws Exception {
        signIn();
        click(R.id.menu_info);
        click(R.id.info_contact);
        int before = Host.sServer.forms().size();

        // The subject is too short here and the message too short below. Each is refused on the
        // phone with the same alert, and nothing reaches the server.
        type(R.id.edtSubject, "Hi");
        type(R.id.edtContact, "Is there parking near the Harbour Hall?");
        click(R.id.btnContact);
        assertTrue(screenShows(string(R.string.contact_form_short_subject_or_message)));
        click(R.id.alert_view_btn_ok);

        type(R.id.edtSubject, "Parking");
        type(R.id.edtContact, "??");
        click(R.id.btnContact);
        assertTrue(screenShows(string(R.string.contact_form_short_subject_or_message)));

        // An unchanged count proves that neither refused attempt was sent.
        assertEquals(before, Host.sServer.forms().size());
    }

    /**
     * The list is looked up again on every call, so the waitUntil lambdas read whatever view the
     * activity holds at that moment.
     */
    private ListView notifications() {
        return (ListView) mActivity.findViewById(R.id.notifications_list);
    }
}
