// Stand-in for the Facebook Android SDK: its start-up call. The stand-in has nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Does nothing here, unlike the SDK, which reads the app ID and initialises itself.
     */
    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
