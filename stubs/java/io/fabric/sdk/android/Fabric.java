// Stand-in for Fabric (io.fabric.sdk.android): keeps the kits it is started with. No reports are
// sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] sKits = new Kit[0];

    public static synchronized Fabric with(Context context, Kit... kits) {
        sKits = kits;
        return new Fabric();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : sKits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        // This also gives null before with has been called, where the library throws
        // IllegalStateException.
        return null;
    }
}
