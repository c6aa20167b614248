// Stand-in for Crashlytics (crash-report service): keeps the user's e-mail address it is told;
// sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static String sUserEmail;

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /**
     * Ignored here, unlike Crashlytics, which attaches it to crash reports.
     */
    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static String getUserEmail() {
        return sUserEmail;
    }
}
