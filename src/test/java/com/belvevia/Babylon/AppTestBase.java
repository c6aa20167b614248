/*
 * Each test runs Host.prepare first. Afterwards it tears down the activity it launched and resets
 * static state that would otherwise carry over into the next test, including the default
 * ProxySelector. Tests drive the UI synchronously through click, type and idle, and use waitUntil
 * for work that finishes on background threads; topPage, screenShows and text read back what the
 * user would see. registerMember and forgetSpotifyLogin change server or session state directly,
 * for setups that a test cannot reach through the screen.
 */
package com.belvevia.Babylon;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevia.Babylon.dto.crm.DtoCrmRegisterMemberRequest;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.spotify.SpotifySession;
import com.belvevia.Babylon.ui.MainActivity;
import com.belvevia.Babylon.ui.MainFragment;
import com.belvevia.Babylon.util.Util;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with the stand-in back end, and drives it as a user would.
 * Each test is a new process for the app: its activity is destroyed afterwards and the static
 * alert lock and Facebook login are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "deniz@example.com";
    public static final String PASSWORD = "Babylon123";

    /**
     * Captured once when the class loads, before any test swaps in a selector, so teardown and
     * unreachable can fall back to the original one.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();

    protected MainActivity mActivity;
    protected ActivityController<MainActivity> mController;

    @Before
    public void setUpHost() {
        Host.prepare();
    }

    @After
    public void tearDownApp() {
        if (mController != null) {
            // Runs the remaining lifecycle in order, so the activity's own teardown code runs.
            // JUnit makes a new instance for each test, so mController is null when the test never
            // launched.
            mController.pause().stop().destroy();
        }
        AlertViewManager.isActive = false;
        AlertViewManager.isLocked = false;
        LoginManager.getInstance().logOut();
        // Undoes any unreachable call made by the test.
        ProxySelector.setDefault(NETWORK);
    }

    /** The phone reaches no stand-in path starting with one of these, as when the network fails. */
    protected static void unreachable(final String... paths) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                for (String path : paths) {
                    // Matching is by path prefix, so "/events" also covers "/events/1004".
                    if (uri.getPath().startsWith(path)) {
                        // Sends the request through a proxy at port 1 on the local host, where no
                        // proxy is expected to answer, so the app sees a network failure.
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
                    }
                }
                return NETWORK.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    protected MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible in turn; idle then lets the
        // work they posted finish.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
        return mActivity;
    }

    /** A returning user signs in with e-mail and password and lands on the home page. */
    protected MainActivity signIn() throws Exception {
        // The tutorial is skipped before launch, so the app opens straight onto the page that has
        // the sign-in button.
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        type(R.id.signin_email, EMAIL);
        type(R.id.signin_password, PASSWORD);
        click(R.id.signin_button);
        waitUntil("home page", () -> topPage() instanceof MainFragment);
        return mActivity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting time pass, until the condition holds. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Fifteen seconds of wall-clock time; after that, fail throws and ends the test.
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested first, so one that already holds returns without moving the
        // clock. A null result counts as false.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each pass advances the looper clock by 50 ms, which fires delayed messages. It also
            // sleeps 20 ms of real time so that background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected Fragment topPage() {
        List<Fragment> pages = mActivity.fragments;
        // The newest fragment in the activity's own list; with an empty list this throws
        // IndexOutOfBoundsException.
        return pages.get(pages.size() - 1);
    }

    protected void click(int id) {
        View view = mActivity.findViewById(id);
        // Failing with the resource entry name shows which view was missing from the current
        // screen.
        if (view == null) fail("no view " + mActivity.getResources().getResourceEntryName(id));
        view.performClick();
        // Drains the main looper, so whatever the click posted, such as a fragment transaction,
        // has taken effect before the next step.
        idle();
    }

    /**
     * Sets the text without idling the looper; the next click does that.
     */
    protected void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /** True if a shown TextView under root contains the text. */
    protected static boolean shows(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text inside a GONE or INVISIBLE
        // parent never matches.
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        // Matching is by substring: a TextView reading "Welcome, Deniz" matches "Deniz".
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

    /** The text of a TextView, or null when it is not on screen. */
    protected String text(int id) {
        TextView view = (TextView) mActivity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected int background(int id) {
        // The drawable resource id that the background was created from, which lets a test tell
        // which drawable is set without comparing pixels.
        return shadowOf(mActivity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    protected static String repeat(char c, int n) {
        // A new char array is filled with '\0', so replacing that character gives n copies.
        // repeat('a', 3) is "aaa", and n of 0 gives an empty string.
        return new String(new char[n]).replace('\0', c);
    }

    /** A new process: no Spotify tokens yet. */
    protected static void forgetSpotifyLogin() {
        SpotifySession session = SpotifySession.getSharedSession();
        // The shared session outlives the activity, so its tokens are cleared here to match a
        // first start.
        session.accessToken = null;
        session.refreshToken = null;
        session.expirationDate = null;
    }

    /** A member who signed up through the app (password PASSWORD). */
    protected String registerMember(String name, String surname, boolean verified) throws Exception {
        // The lower-cased name plus System.nanoTime keeps the address unique: "Can" gives "can",
        // then the time, then "@example.com".
        final String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        DtoCrmRegisterMemberRequest request = new DtoCrmRegisterMemberRequest();
        request.Name = name;
        request.Surname = surname;
        request.Password = PASSWORD;
        request.Email.EmailAddress = email;
        // Registers through the app's own client code rather than on the server directly, so the
        // request takes the same path as a sign-up in the app.
        ServiceController.registerFromSignUpFragment(request);
        waitUntil("member registered", () -> Host.sServer.member(email) != null);
        // Verification is set on the server record once the record appears, because sign-up leaves
        // members unverified.
        Host.sServer.member(email).verified = verified;
        return email;
    }
}
