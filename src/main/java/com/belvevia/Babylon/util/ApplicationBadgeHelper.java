/*
 * Keeps the badge number in the single enum instance and sends it to the launcher as a broadcast
 * that names this package and the class of its launch activity.
 */
package com.belvevia.Babylon.util;

import android.content.Context;
import android.content.Intent;

/**
 * The launcher badge on the app icon. Android has no common badge call, so the number is sent as
 * the launcher badge broadcast; a launcher without badges ignores or refuses it.
 */
public enum ApplicationBadgeHelper {
    INSTANCE;

    private int mBadgeNumber;

    public void setApplicationIconBadgeNumber(Context context, int number) {
        // The number is stored before the broadcast, so the getter returns it even when sending
        // fails. For example, a package with no launch intent makes the lookup below throw a
        // NullPointerException, and the catch absorbs it.
        mBadgeNumber = number;
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", number);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name",
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            // a launcher without badge support
        }
    }

    public int getApplicationIconBadgeNumber() {
        return mBadgeNumber;
    }
}
