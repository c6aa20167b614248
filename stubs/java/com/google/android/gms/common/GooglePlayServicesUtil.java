// Stand-in for Google Play services' availability check (play-services-base): the real check
// looks for Google's signed Play services app; here they count as present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    /**
     * The context is never read, so every call reports SUCCESS, even where Play services are
     * missing.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
