/*
 * Sets up the Android side that the app expects before each launch, and keeps the StandInServer in
 * a static field shared by every caller in the JVM. prepare starts the server only on the first
 * call. On every call it reapplies the server settings, registers the content providers, grants
 * the permissions and binds the services again, so each launch begins from the same device state.
 * It has to run before the activity is built, so the service bindings are in place when the
 * activity binds.
 */
package com.belvevia.Babylon;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import com.belvevia.Babylon.service.RadioPlayerService;
import com.belvevia.Babylon.service.SpotifyPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.CalendarStandInProvider;
import standin.MediaStoreStandInProvider;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone gives the app under Robolectric: the stand-in back end behind the settings, the
 * calendar provider and media store, the install-time permission grants, a device id, media that
 * plays, and the app's bound services, which Robolectric does not create by itself.
 */
public final class Host {

    public static StandInServer sServer;

    public static void prepare() {
        if (sServer == null) {
            sServer = StandInServer.start(0);
        }
        sServer.applySettings();
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(MediaStoreStandInProvider.class, MediaStore.AUTHORITY);
        // A phone grants an app of this target every permission it asks for when installed
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Grants every permission that the app's package info lists as requested, so permission
        // checks pass without a prompt.
        shadowOf(app).grantPermissions(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "standin-device");
        // Every media source reports a duration of 600000 ms, which is ten minutes, and a
        // preparation delay of 100 ms, so players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
        bind(RadioPlayerService.class);
        bind(SpotifyPlayerService.class);
    }

    private static void bind(Class<? extends Service> type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        // setupService creates the service and runs onCreate. The binder that its onBind returns
        // is what the shadow application hands to any later bindService call for this component.
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }
}
