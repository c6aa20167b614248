package com.belvevia.Babylon;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevia.Babylon.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in back end once and the app as the launcher does; waits for results. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MainActivity mActivity;

    @Before
    public void setUpHost() {
        Host.prepare();
    }

    protected MainActivity launch() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return mActivity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting time pass, until the condition holds. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected Fragment topPage() {
        List<Fragment> pages = mActivity.fragments;
        return pages.get(pages.size() - 1);
    }

    protected void click(int id) {
        View view = mActivity.findViewById(id);
        if (view == null) fail("no view " + mActivity.getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** True if a shown TextView under root contains the text. */
    protected static boolean shows(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected boolean screenShows(String text) {
        return shows(mActivity.getWindow().getDecorView(), text);
    }

    protected String string(int id) {
        return mActivity.getString(id);
    }
}
