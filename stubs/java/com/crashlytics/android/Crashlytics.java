// Stand-in for Crashlytics (crash-report service): keeps the user details it is told; sends
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static String sUserIdentifier;
    private static String sUserName;
    private static String sUserEmail;

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserName(String name) {
        sUserName = name;
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static String getUserIdentifier() {
        return sUserIdentifier;
    }

    public static String getUserName() {
        return sUserName;
    }

    public static String getUserEmail() {
        return sUserEmail;
    }
}
