/*
 * Fetches a push token for the configured sender ID on an IntentService worker thread, stores it
 * through the push notification manager, and broadcasts it to the app. If getting the token
 * throws, the stack trace is printed and nothing is stored or broadcast.
 */
package com.belvevia.Babylon.service;

import android.app.IntentService;
import android.content.Intent;

import com.belvevia.Babylon.Application;
import com.google.android.gms.iid.InstanceID;

public class BabylonGcmRegistrationService extends IntentService {
    private static final String TAG = "BabylonPushNotification";

    public BabylonGcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String senderId = "YOUR_GCM_SENDER_ID";
        try {
            // The "GCM" scope asks for a messaging token; this call blocks, which is why it runs
            // in onHandleIntent.
            String token = instanceID.getToken(senderId,
                    "GCM", null);
            sendRegistrationToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRegistrationToken(String token) {
        Application.getPushNotificationManager().updateDeviceToken(token);

        // The broadcast action is the package name plus a fixed suffix, and the token goes in the
        // "token" extra.
        Intent registrationComplete = new Intent(getPackageName() + ".BabylonPushNotificationRegisteredToken");
        registrationComplete.putExtra("token", token);
        sendBroadcast(registrationComplete);
    }
}
