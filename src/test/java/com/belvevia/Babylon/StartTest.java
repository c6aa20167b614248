/*
 * Covers a fresh launch and its routing. The launch opens the tutorial, starts the push
 * registration service, prefetches events and checks the app version. An installed build older
 * than the back end's gets a locked update alert that leads to the store. Back acts as skip on the
 * tutorial, returns from sign-in to landing, and finishes the activity from landing.
 */
package com.belvevia.Babylon;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.service.BabylonGcmRegistrationService;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.ui.LandingFragment;
import com.belvevia.Babylon.ui.SignInFragment;
import com.belvevia.Babylon.ui.TutorialFragment;
import com.belvevia.Babylon.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, first-run routing, the update check, the tutorial and back navigation. */
public class StartTest extends AppTestBase {

    @Test
    public void newUserGetsTutorialServicesAndPrefetchedEvents() throws Exception {
        launch();
        assertTrue(topPage() instanceof TutorialFragment);
        List<String> started = new ArrayList<String>();
        Intent intent;
        // getNextStartedService removes each intent it returns and gives null once none are left,
        // so this loop drains every service the launch started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(BabylonGcmRegistrationService.class.getName()));
        waitUntil("events prefetch", () -> Cache.getEvents() != null && !Cache.getEvents().isEmpty());
        // The back end's build is the installed one: once its answer is in, no update alert.
        waitUntil("app version answered", () -> Host.sServer.answered("/cms/staticdata/appversion"));
        // The sleep gives the app time to act on the version answer, and idle() runs what that
        // posted to the main thread. An update alert, had one been shown, would have set isLocked
        // by now.
        Thread.sleep(300);
        idle();
        assertFalse(AlertViewManager.isLocked);
    }

    @Test
    public void olderInstalledBuildGetsTheLockedUpdateAlertLeadingToTheStore() throws Exception {
        // versionCode 0 makes the installed build older than the build the back end reports, which
        // must bring up the alert.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        launch();
        waitUntil("update alert", () -> screenShows(string(R.string.app_update_description)));
        assertTrue(AlertViewManager.isLocked);
        click(R.id.alert_view_btn_ok);
        // OK must open the store page for this package through a market: URI.
        assertEquals("market://details?id=com.belvevia.Babylon",
                shadowOf(mActivity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void tutorialSkipsFromItsLastPageToLanding() throws Exception {
        launch();
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.tutorial_pager);
        pager.setCurrentItem(3);
        idle();
        click(R.id.tutorial_skip);
        assertTrue(topPage() instanceof LandingFragment);
        assertTrue(Util.getTutorialSkipInfo());
        mActivity.onBackPressed();
        // Landing is the root page here, so back from it finishes the activity rather than
        // returning to the tutorial.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backSkipsTheFirstRunTutorialThenLeavesAPageThenTheApp() throws Exception {
        launch();
        // On the first-run tutorial, back acts like skip: it shows the landing page and records
        // the tutorial as skipped.
        mActivity.onBackPressed();
        idle();
        assertTrue(topPage() instanceof LandingFragment);
        assertTrue(Util.getTutorialSkipInfo());
        click(R.id.login_signin_button);
        assertTrue(topPage() instanceof SignInFragment);
        mActivity.onBackPressed();
        idle();
        assertTrue(topPage() instanceof LandingFragment);
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
