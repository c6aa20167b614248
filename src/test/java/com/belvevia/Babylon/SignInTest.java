/*
 * Drives the app's sign-in screens through the AppTestBase helpers (launch, click, type,
 * waitUntil, topPage, screenShows), then checks two things: what the test server Host.sServer
 * recorded and what Util stored as the user. Most tests call Util.skipTutorial() before launch()
 * so that the first page offers the login buttons, while signIn() covers the whole e-mail path for
 * tests that only need a signed-in member. Replies from the server are awaited with waitUntil, but
 * form checks done on the phone are asserted right after the click. Server state such as sent
 * mails is shared, so counts are taken from a snapshot rather than from zero.
 */
package com.belvevia.Babylon;

import android.view.View;

import com.belvevia.Babylon.dto.User;
import com.belvevia.Babylon.ui.AgreementFragment;
import com.belvevia.Babylon.ui.LandingFragment;
import com.belvevia.Babylon.ui.LostPasswordFragment;
import com.belvevia.Babylon.ui.MainFragment;
import com.belvevia.Babylon.ui.SignInFragment;
import com.belvevia.Babylon.util.Util;
import com.crashlytics.android.Crashlytics;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signing in: stored credentials, e-mail, verification mail, lost password, Facebook. */
public class SignInTest extends AppTestBase {

    @Test
    public void storedCredentialsSignInOnTheNextLaunch() throws Exception {
        // tearDownApp followed by launch acts as a restart, and only the credentials that signIn
        // persisted can bring the home page back.
        signIn();
        tearDownApp();
        launch();
        waitUntil("home page", () -> topPage() instanceof MainFragment);
        // Every fragment in the stack is checked, not only the top one, which proves the sign-in
        // page was never pushed on the way home.
        for (Object page : mActivity.fragments) assertFalse(page instanceof SignInFragment);
    }

    // The crash reports learn the member's identity too.
    @Test
    public void memberSignsInWithEmailAndThePhoneKeepsTheLogin() throws Exception {
        signIn();
        assertTrue(screenShows(string(R.string.home_all_events)));
        // The stored user must carry the typed address and a non-empty access token, which shows
        // that the server's reply was persisted.
        assertEquals(EMAIL, Util.getUserInfo().username);
        assertFalse(Util.getUserInfo().accessToken.isEmpty());
        assertEquals(EMAIL, Crashlytics.getUserEmail());
    }

    @Test
    public void unverifiedMemberAsksForTheVerificationMailAndCanThenSignIn() throws Exception {
        // The member is registered but not verified, so the first sign-in attempt must be refused.
        String email = registerMember("Ada", "Demir", false);
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        type(R.id.signin_email, email);
        type(R.id.signin_password, PASSWORD);
        click(R.id.signin_button);
        waitUntil("code 12 alert", () -> screenShows(string(R.string.signin_send_verify_email)));
        assertTrue(screenShows("Please verify your e-mail address first."));

        // OK on this alert asks the server for a new mail. Together with the sign-up mail, exactly
        // two verification mails are expected.
        click(R.id.alert_view_btn_ok);
        waitUntil("mail sent", () -> screenShows(string(R.string.signin_verification_email_sent)));
        // One mail on sign-up, one asked for now.
        assertEquals(Arrays.asList("verification", "verification"), Host.sServer.mails(email));

        click(R.id.alert_view_btn_ok);
        // Both form fields still hold the address and password, so one more tap signs in once the
        // server record is verified.
        Host.sServer.member(email).verified = true; // the member clicked the link
        click(R.id.signin_button);
        waitUntil("home page", () -> topPage() instanceof MainFragment);
    }

    @Test
    public void lostPasswordMailIsSentForTheTypedAddress() throws Exception {
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        type(R.id.signin_email, EMAIL);
        // The forgot-password link carries the address already typed into the lost-password field.
        click(R.id.signin_forgot_password);
        assertTrue(topPage() instanceof LostPasswordFragment);
        assertEquals(EMAIL, text(R.id.lost_password_email));

        // The snapshot means earlier mails to EMAIL don't matter: the new mail must sit at index
        // before.
        int before = Host.sServer.mails(EMAIL).size();
        click(R.id.lost_password_send);
        waitUntil("mail sent", () -> screenShows(string(R.string.lost_password_mail_sended)));
        assertEquals(before + 1, Host.sServer.mails(EMAIL).size());
        assertEquals("password reset", Host.sServer.mails(EMAIL).get(before));
        click(R.id.alert_view_btn_ok);
        assertTrue(topPage() instanceof SignInFragment);

        // Alerts still show afterwards.
        type(R.id.signin_email, "");
        // No server call is made for an empty address, so the alert is asserted at once, without
        // waitUntil.
        click(R.id.signin_button);
        assertTrue(screenShows(string(R.string.signin_valid_email)));
    }

    @Test
    public void facebookUserAcceptsTheAgreementAndIsSignedIn() throws Exception {
        Util.skipTutorial();
        launch();
        click(R.id.login_facebook_button);
        assertTrue(topPage() instanceof AgreementFragment);
        // The agree button stays disabled until the agreement has loaded, so a click before that
        // would be lost.
        waitUntil("agreement loaded", () -> mActivity.findViewById(R.id.agreement_btn_agree).isEnabled());
        click(R.id.agreement_btn_agree);
        waitUntil("home page", () -> topPage() instanceof MainFragment);
        // The token the Facebook login yields is read from the system property, and that same
        // value must be stored in the user info.
        assertEquals(System.getProperty("facebook.token"), Util.getUserInfo().facebookToken);

        // The next launch signs in with the stored Facebook token.
        tearDownApp();
        launch();
        waitUntil("home page again", () -> topPage() instanceof MainFragment);
    }

    @Test
    public void signInFormChecksTheEmailThenThePassword() throws Exception {
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        // The address fails the e-mail check before the empty password is looked at, so only the
        // e-mail alert appears.
        type(R.id.signin_email, "deniz@example");
        type(R.id.signin_password, "");
        click(R.id.signin_button);
        assertTrue(screenShows(string(R.string.signin_valid_email)));
        click(R.id.alert_view_btn_ok);

        // The password field is still empty, so a valid address now leads to the empty-password
        // alert.
        type(R.id.signin_email, EMAIL);
        click(R.id.signin_button);
        assertTrue(screenShows(string(R.string.signin_empty_password)));
    }

    @Test
    public void refusedSignInsNameTheCauseAndLetTheUserRetry() throws Exception {
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        type(R.id.signin_email, EMAIL);
        type(R.id.signin_password, "wrong-password");
        click(R.id.signin_button);
        waitUntil("wrong password", () -> screenShows(string(R.string.intro_wrong_credentials)));
        // After a refusal the button must be clickable again, otherwise the user could not retry.
        assertTrue(mActivity.findViewById(R.id.signin_button).isClickable());
        click(R.id.alert_view_btn_ok);

        // The wrong password stays in its field, but an unknown address gives its own message and
        // the page stays SignInFragment.
        type(R.id.signin_email, "nobody@example.com");
        click(R.id.signin_button);
        waitUntil("unknown member", () -> screenShows(string(R.string.signin_wrong_email)));
        assertTrue(topPage() instanceof SignInFragment);
    }

    @Test
    public void lostPasswordRefusesABadAddressAndAnUnknownMember() throws Exception {
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        click(R.id.signin_forgot_password);
        // This address is refused on the phone, so the alert shows without waiting for the server.
        type(R.id.lost_password_email, "nobody@");
        click(R.id.lost_password_send);
        assertTrue(screenShows(string(R.string.lost_password_valid_email)));
        click(R.id.alert_view_btn_ok);

        // A well-formed but unknown address goes to the server, and the refusal keeps
        // LostPasswordFragment on top.
        type(R.id.lost_password_email, "nobody@example.com");
        click(R.id.lost_password_send);
        waitUntil("unknown member", () -> screenShows(string(R.string.lost_password_cant_find_user)));
        assertTrue(topPage() instanceof LostPasswordFragment);
    }

    @Test
    public void refusedStoredCredentialsBringBackTheLoginButtons() throws Exception {
        // The stored user has an expired token and an old password, so the sign-in at launch is
        // refused and the login buttons are shown again.
        User stale = new User();
        stale.username = EMAIL;
        stale.password = "old-password";
        stale.facebookToken = "";
        stale.accessToken = "expired";
        Util.setUserInfo(stale);
        Util.skipTutorial();
        launch();
        waitUntil("wrong credentials", () -> screenShows(string(R.string.intro_wrong_credentials)));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.login_layout_buttons).getVisibility());
    }

    @Test
    public void facebookCancelOrUnknownAccountLeavesTheUserOnTheLandingPage() throws Exception {
        Util.skipTutorial();
        launch();
        // With no token the Facebook login yields nothing, as if cancelled, so the agreement page
        // is never pushed.
        System.clearProperty("facebook.token");
        click(R.id.login_facebook_button);
        assertTrue(topPage() instanceof LandingFragment);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.login_layout_buttons).getVisibility());

        // A token the server does not know still passes the agreement page, but the sign-in after
        // it is refused and the landing page comes back.
        System.setProperty("facebook.token", "token-of-a-stranger");
        click(R.id.login_facebook_button);
        waitUntil("agreement loaded", () -> mActivity.findViewById(R.id.agreement_btn_agree).isEnabled());
        click(R.id.agreement_btn_agree);
        waitUntil("wrong credentials", () -> screenShows(string(R.string.intro_wrong_credentials)));
        assertTrue(topPage() instanceof LandingFragment);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.login_layout_buttons).getVisibility());
    }
}
