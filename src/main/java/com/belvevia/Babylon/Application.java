/*
 * Keeps process-wide static references (application context, a layout inflater, the main activity
 * and the last-tracks fragment) that other classes read through the static getters. onCreate fills
 * them after setting up Fresco image loading, Fabric crash reporting and a default Calligraphy
 * font, then starts the registration service on every process start. Adapters inflate rows through
 * getLayoutInflater, so it must not be called before onCreate has run.
 */
package com.belvevia.Babylon;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import com.belvevia.Babylon.manager.PushNotificationManager;
import com.belvevia.Babylon.service.BabylonGcmRegistrationService;
import com.belvevia.Babylon.ui.MainActivity;
import com.belvevia.Babylon.ui.RadioLastTracksFragment;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public final class Application extends android.app.Application {

    /**
     * Null until onCreate assigns it; the getters return it unchecked.
     */
    private static Context mContext;
    private static LayoutInflater mLayoutInflater;
    public static String applicationShareUrl="http://www.share-link.example";

    private static MainActivity mMainActivity;
    public static RadioLastTracksFragment mLastTracksFragment;

    @Override
    public void onCreate()
    {
        super.onCreate();

        Fresco.initialize(this);
        Fabric.with(this, new Crashlytics());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/IKEA SansTUC.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        mContext = getApplicationContext();
        // First built from the application context; setmMainActivity later replaces it, so views
        // inflated afterwards use the activity's base context.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent registrationIntent = new Intent(mContext, BabylonGcmRegistrationService.class);
        mContext.startService(registrationIntent);
    }

    /**
     * Holds no state of its own and only forwards to the manager's static accessor.
     */
    public static PushNotificationManager getPushNotificationManager() {
        return PushNotificationManager.manager();
    }
    public static LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }
    public static Context getContext() {
        return mContext;
    }

    public static MainActivity getmMainActivity() {
        return mMainActivity;
    }
    public static void setmMainActivity(MainActivity activity) {
        // Swaps the shared inflater before storing the activity, so every caller of
        // getLayoutInflater then gets the activity-based one.
        mLayoutInflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMainActivity = activity;
    }
}
