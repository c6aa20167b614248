/*
 * Drives the account flows end to end through MainActivity against the StandInServer, and checks
 * both the screen and the server's records. The sign-up tests go through openSignUp, which skips
 * the tutorial and opens the form, and then fill the fields and press the buttons. The validation
 * test breaks the form's rules one at a time. Addresses built with System.nanoTime stay unique,
 * because the server outlives each test and keeps every member registered on it.
 */
package com.belvevia.Babylon;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.ui.AgreementFragment;
import com.belvevia.Babylon.ui.LandingFragment;
import com.belvevia.Babylon.ui.MainFragment;
import com.belvevia.Babylon.ui.SignInFragment;
import com.belvevia.Babylon.ui.SignUpFragment;
import com.belvevia.Babylon.ui.StaticPageFragment;
import com.belvevia.Babylon.util.Util;

import org.junit.Test;

import java.util.Arrays;

import standin.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member account: sign up, the agreement, the terms page, log out, cancel membership. */
public class AccountTest extends AppTestBase {

    /**
     * A phrase that the agreement page's WebView data must contain before licenceShown counts the
     * licence as displayed.
     */
    private static final String LICENCE = "By becoming a member you agree";

    @Test
    public void newUserSignsUpAcceptsTheAgreementAndIsAskedToVerify() throws Exception {
        // A fresh address on every run, so the long-lived server never refuses the sign-up as a
        // duplicate.
        String email = "ayse" + System.nanoTime() + "@example.com";
        openSignUp();
        fillSignUp("Ayşe", "Kaya", email, "secret1");
        check(R.id.signup_terms_check);
        click(R.id.signup_button);
        assertTrue(topPage() instanceof AgreementFragment);
        // The accept button becoming enabled is how the test knows that the agreement text has
        // arrived.
        waitUntil("agreement loaded", () -> mActivity.findViewById(R.id.agreement_btn_agree).isEnabled());

        click(R.id.agreement_btn_agree);
        waitUntil("verification notice", () -> screenShows(string(R.string.signup_verification_email_sent)));
        assertTrue(topPage() instanceof LandingFragment);
        // The server record shows that the names from the form arrived unchanged, including
        // non-ASCII letters, and that the member is unverified. It also shows that exactly one
        // verification mail was sent.
        Member member = Host.sServer.member(email);
        assertEquals("Ayşe", member.name);
        assertEquals("Kaya", member.surname);
        assertFalse(member.verified);
        assertEquals(Arrays.asList("verification"), Host.sServer.mails(email));
    }

    @Test
    public void memberReadsTheAgreementFromInfo() throws Exception {
        signIn();
        click(R.id.menu_info);
        click(R.id.info_agreement);
        assertTrue(topPage() instanceof AgreementFragment);
        waitUntil("licence shown", () -> licenceShown());
        // Opened from the info menu, the agreement hides the holder of its accept button.
        assertEquals(View.GONE, mActivity.findViewById(R.id.agreement_ly_btn_holder).getVisibility());
    }

    @Test
    public void termsLinkOnSignUpOpensTheAgreementPage() throws Exception {
        openSignUp();
        click(R.id.signup_terms_link);
        assertTrue(topPage() instanceof StaticPageFragment);
        // The newest back stack entry is read at count minus one, and its name must be the page
        // title.
        assertEquals("Non Disclosure Agreement", mActivity.getSupportFragmentManager().getBackStackEntryAt(
                mActivity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
        waitUntil("licence shown", () -> licenceShown());
    }

    @Test
    public void memberLogsOutAndTheSignInPageStillKnowsTheirAddress() throws Exception {
        signIn();
        click(R.id.quit);
        assertTrue(screenShows(string(R.string.other_quit_sure)));
        click(R.id.alert_view_btn_ok);
        assertTrue(topPage() instanceof LandingFragment);
        // Logging out clears the token and the password to empty strings, not null. The stored
        // address survives and fills the sign-in form below.
        assertEquals("", Util.getUserInfo().accessToken);
        assertEquals("", Util.getUserInfo().password);

        click(R.id.login_signin_button);
        assertTrue(topPage() instanceof SignInFragment);
        assertEquals(EMAIL, ((TextView) mActivity.findViewById(R.id.signin_email)).getText().toString());
    }

    @Test
    public void backAfterLogOutLeavesTheAppInsteadOfShowingTheMembersHome() throws Exception {
        signIn();
        click(R.id.menu_events);
        click(R.id.quit);
        click(R.id.alert_view_btn_ok);
        assertTrue(topPage() instanceof LandingFragment);
        // Back on the landing page after logging out must finish the activity rather than bring
        // the members' home page back from the back stack.
        mActivity.onBackPressed();
        idle();
        assertTrue(mActivity.isFinishing());
        assertFalse(screenShows(string(R.string.home_points)));
    }

    @Test
    public void memberCancelsTheirMembershipAndTheBackEndForgetsThem() throws Exception {
        // A member created just for this test and verified on the server, so cancelling does not
        // remove the shared EMAIL member that the other tests sign in with.
        final String email = registerMember("Can", "Öztürk", true);
        Util.skipTutorial();
        launch();
        click(R.id.login_signin_button);
        type(R.id.signin_email, email);
        type(R.id.signin_password, PASSWORD);
        click(R.id.signin_button);
        waitUntil("home page", () -> topPage() instanceof MainFragment);
        // Waits until the app holds this member's own record, checked by address, before the
        // cancel action is opened.
        waitUntil("member loaded", () -> ServiceController.getMember() != null
                && ServiceController.getMember().EntityModel != null
                && email.equals(ServiceController.getMember().EntityModel.Email.EmailAddress));

        click(R.id.menu_info);
        click(R.id.info_cancel_member);
        assertTrue(screenShows(string(R.string.other_cancel_member_sure)));
        click(R.id.alert_view_btn_ok);
        waitUntil("landing page", () -> topPage() instanceof LandingFragment);
        // After cancelling, the server no longer knows the address, the back stack is empty and
        // the token is cleared.
        assertNull(Host.sServer.member(email));
        assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("", Util.getUserInfo().accessToken);
    }

    @Test
    public void signUpAsksForTheTermsThenReportsTheFirstBrokenRule() throws Exception {
        openSignUp();
        // An unchecked terms box is reported even when every field is valid.
        signUpSays("Ayşe", "Kaya", "ayse@example.com", "secret1", R.string.signup_terms_and_conditions);
        check(R.id.signup_terms_check);
        // With all fields empty, the name is reported first.
        signUpSays("", "", "", "", R.string.signup_empty_name);
        // Every field must be filled before any length counts.
        signUpSays("Al", "", "ayse@example.com", "", R.string.signup_empty_surname);
        // Every field is filled but the address is not accepted, so the address is reported even
        // though the name "Al" is also too short.
        signUpSays("Al", "K", "ayse@example", "123", R.string.signup_valid_email);
        signUpSays("Al", "K", "ayse@example.com", "", R.string.signup_empty_password);
        // From here on, lengths are checked in the order name, surname, password. "Al" is too
        // short and "Ali" passes, "K" is too short and "Li" passes, and "12345" is too short and
        // "123456" passes.
        signUpSays("Al", "K", "ayse@example.com", "123", R.string.signup_short_name);
        signUpSays("Ali", "K", "ayse@example.com", "123", R.string.signup_short_surname);
        signUpSays("Ali", "Li", "ayse@example.com", "12345", R.string.signup_short_password);
        // The upper bounds follow the same order: 31 letters fail and 30 pass for the name and the
        // surname, and 26 characters fail and 25 pass for the password.
        signUpSays(repeat('a', 31), "Li", "ayse@example.com", "123456", R.string.signup_long_name);
        signUpSays(repeat('a', 30), repeat('b', 31), "ayse@example.com", "123456", R.string.signup_long_surname);
        signUpSays(repeat('a', 30), repeat('b', 30), "ayse@example.com", repeat('c', 26), R.string.signup_long_password);

        // With every value at its upper bound, the form is accepted and leads on to the agreement
        // page.
        fillSignUp(repeat('a', 30), repeat('b', 30), "ayse@example.com", repeat('c', 25));
        click(R.id.signup_button);
        assertTrue(topPage() instanceof AgreementFragment);
    }

    @Test
    public void signingUpWithATakenAddressReturnsToTheFormWithTheServerMessage() throws Exception {
        openSignUp();
        fillSignUp("Deniz", "Yılmaz", EMAIL, "secret1");
        check(R.id.signup_terms_check);
        click(R.id.signup_button);
        waitUntil("agreement loaded", () -> mActivity.findViewById(R.id.agreement_btn_agree).isEnabled());
        click(R.id.agreement_btn_agree);
        // EMAIL already belongs to the member that the other tests sign in with, so the server
        // refuses it and its own message is shown.
        waitUntil("server message", () -> screenShows("This e-mail address is already registered."));
        // After the refusal the app returns to the sign-up form rather than staying on the
        // agreement.
        assertTrue(topPage() instanceof SignUpFragment);
    }

    private void openSignUp() {
        Util.skipTutorial();
        launch();
        click(R.id.login_signup_button);
        assertTrue(topPage() instanceof SignUpFragment);
    }

    private void fillSignUp(String name, String surname, String email, String password) {
        type(R.id.signup_name, name);
        type(R.id.signup_surname, surname);
        type(R.id.signup_email, email);
        type(R.id.signup_password, password);
    }

    /**
     * Sets the box directly; unlike performClick, this cannot toggle an already checked box off.
     */
    private void check(int id) {
        ((CheckBox) mActivity.findViewById(id)).setChecked(true);
    }

    private void signUpSays(String name, String surname, String email, String password, int message) {
        fillSignUp(name, surname, email, password);
        click(R.id.signup_button);
        // The expected text doubles as the assertion message, so a failure names the rule that was
        // not reported.
        assertTrue(string(message), screenShows(string(message)));
        // Dismissing the alert clears the screen for the next attempt, which fills every field
        // again.
        click(R.id.alert_view_btn_ok);
    }

    private boolean licenceShown() {
        // Gives false while the WebView is absent or nothing has been loaded into it. Otherwise
        // only the most recent loadDataWithBaseURL content is searched.
        WebView web = (WebView) mActivity.findViewById(R.id.agreement_web_view);
        return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(LICENCE);
    }
}
