/*
 * Holds the device token and the signed-in member, and builds one request body from them for every
 * call to the PNS. Registration waits until both values are known, so whichever arrives second
 * sends it. A member update also fetches that member's list, which is kept in a public field and
 * announced to listeners through ServiceController. Marking an item read changes the held list in
 * place. Unregistering clears the member and the list but keeps the token for the next member.
 */
package com.belvevia.Babylon.manager;

import android.provider.Settings;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberEntityModel;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.PnsServiceClient;
import com.belvevia.Babylon.service.dto.pns.PnsApiListResponse;
import com.belvevia.Babylon.service.dto.pns.PnsApiNotification;
import com.belvevia.Babylon.service.dto.pns.PnsApiRegisterBody;
import com.belvevia.Babylon.service.dto.pns.PnsBasicResponse;
import com.belvevia.Babylon.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers this device with the push notification service (PNS) for the signed-in member and
 * keeps the member's notification list. The list is published on "notifications-list"; a change
 * made in place on it is published on "notifications-list-refresh".
 */
public class PushNotificationManager {

    private static final String API_KEY = "YOUR_API_KEY";
    private static final String PLATFORM = "android";

    /**
     * Created lazily by manager(); the synchronized accessor keeps two threads from each creating
     * an instance.
     */
    private static PushNotificationManager sManager = null;

    /**
     * Replaced as a whole on each successful fetch. It is null before the first fetch and after
     * unregistering, so readers must check for null.
     */
    public List<PnsApiNotification> mNotifications;

    /**
     * Kept by unregisterFromService, so a later sign-in can register again without waiting for a
     * new token.
     */
    private String mDeviceToken;
    private DtoCrmMemberEntityModel mMember;

    public static synchronized PushNotificationManager manager() {
        if (sManager == null) {
            sManager = new PushNotificationManager();
        }
        return sManager;
    }

    private PushNotificationManager() {
    }

    /**
     * The GCM token; called on the registration service's worker thread.
     */
    public synchronized void updateDeviceToken(String token) {
        mDeviceToken = token;
        // If the member is not known yet, registerToService returns at once, and the later
        // updateCrmMember call sends the registration instead.
        registerToService();
    }

    public synchronized void updateCrmMember(DtoCrmMemberEntityModel member) {
        mMember = member;
        registerToService();
        // The list of a member who has just signed in
        getNotifications();
    }

    // Registers once both the device token and the member are known
    private void registerToService() {
        if (mDeviceToken == null || mMember == null) {
            return;
        }

        // The body is built at call time, so it carries the token and member held at this moment.
        // Both reply paths ignore the outcome, and nothing in this class waits on it.
        PnsServiceClient.register(registerBody(), new Callback<PnsBasicResponse>() {
            @Override
            public void success(PnsBasicResponse pnsBasicResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Fetches the member's notifications. Without a signed-in member there is no list to fetch.
     */
    public void getNotifications() {
        if (mMember == null) {
            return;
        }

        // The same body as registration is sent, so before the token arrives the query goes out
        // with a null token and only the member fields filled.
        PnsServiceClient.getNotifications(registerBody(), new Callback<PnsApiListResponse>() {
            @Override
            public void success(PnsApiListResponse pnsApiListResponse, Response response) {
                if (pnsApiListResponse != null && pnsApiListResponse.data != null) {
                    // The reply replaces the held list outright. A null reply or null data leaves
                    // the previous list in place and sends no event.
                    mNotifications = pnsApiListResponse.data;
                    ServiceController.notifyDataListeners("notifications-list", mNotifications);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Marks it read on the PNS, then sets readAt on the held item, so the adapter showing this
     * list only has to redraw.
     */
    public void markNotificationAsRead(final String uuid) {
        // Nothing local changes until the PNS confirms; a failed request leaves the item unread
        // here.
        PnsServiceClient.markNotificationAsRead(uuid, new Callback<PnsBasicResponse>() {
            @Override
            public void success(PnsBasicResponse pnsBasicResponse, Response response) {
                if (mNotifications == null) {
                    return;
                }
                for (PnsApiNotification notification : mNotifications) {
                    // Only unread items are stamped, so an item already read keeps its first
                    // readAt. A null uuid matches nothing, and every item with a matching uuid is
                    // stamped, not only the first.
                    if (uuid != null && uuid.equals(notification.uuid) && notification.readAt == null) {
                        // The pattern has no zone field, so the time is written in the device's
                        // default time zone with no offset.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        notification.readAt = format.format(new Date());
                    }
                }
                // Sent with null data even when nothing matched; listeners get no list, only the
                // signal to redraw the one they already hold.
                ServiceController.notifyDataListeners("notifications-list-refresh", null);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Called when the member quits or cancels membership. The member's list is dropped with it.
     */
    public void unregisterFromService() {
        // The body is built before mMember is cleared below, so the request still names the member
        // being removed.
        PnsServiceClient.unregister(registerBody(), new Callback<PnsBasicResponse>() {
            @Override
            public void success(PnsBasicResponse pnsBasicResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // Cleared as soon as the request is sent, without waiting for its reply.
        mMember = null;
        mNotifications = null;
    }

    // The query the PNS takes; userId is the member's CRM MemberGuid
    private PnsApiRegisterBody registerBody() {
        PnsApiRegisterBody body = new PnsApiRegisterBody();
        body.apiKey = API_KEY;
        body.platform = PLATFORM;
        // Read from the system settings each time the body is built.
        body.deviceId = Settings.Secure.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        body.token = mDeviceToken;
        // Any language other than Turkish is sent as "en".
        body.lang = Util.getCurrentLanguage() == Util.BBLanguage.TURKISH ? "tr" : "en";
        // Without a member, only apiKey, platform, deviceId, token and lang are set.
        if (mMember != null) {
            body.userId = mMember.MemberGuid;
            body.name = mMember.Name;
            body.surname = mMember.Surname;
            // Email is a nested object that may be null; then the email field stays unset.
            if (mMember.Email != null) {
                body.email = mMember.Email.EmailAddress;
            }
        }
        return body;
    }
}
