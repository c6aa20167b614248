/*
 * Serves as the entry screen with sign-up, sign-in and Facebook login, and silently signs in a
 * stored user. onCreateView starts a preloader animation. If Util.getUserInfo returns a user with
 * a stored Facebook token or access token, it calls ServiceController.authenticate with the
 * "signin-landing" tag; otherwise it shows the login buttons. The result arrives in OnDataUpdated,
 * registered in onResume: a non-empty access token opens MainFragment, and anything else restores
 * the buttons with an error alert. Facebook login goes through a CallbackManager registered in
 * onCreate and fed from onActivityResult, and a successful login passes the token to
 * AgreementFragment.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.User;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.AnimationManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.util.Util;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class LandingFragment extends Fragment implements DataListener {

    private Button btnSignUp, btnSignIn, btnFbLogin;
    /**
     * Created in onCreate; it receives Facebook login results only because onActivityResult
     * forwards them.
     */
    private CallbackManager callbackManager;
    /**
     * Lets the anonymous Facebook callback refer to this fragment, since inside it `this` is the
     * callback.
     */
    private LandingFragment self;
    private ImageView imgPreloader, imgLogo, imgLogoSmall;
    private TextView txtLoginInfo;
    private FrameLayout lyLoginButtons;
    private RelativeLayout lyAnimationHolder;
    private AlertViewManager alertViewManager;
    private AnimationManager animationManager;

    private BBFragmentManager fragmentManager;

    /**
     * param1 is stored under "alert", and checkAlert shows the verification-email alert when its
     * value is "show". param2 is not stored.
     */
    public static LandingFragment newInstance(String param1, String param2) {
        final LandingFragment fragment = new LandingFragment();
        Bundle args = new Bundle();
        args.putString("alert", param1);
        fragment.setArguments(args);
        return fragment;
    }

    public LandingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // The SDK is initialized before the CallbackManager is created and before LoginManager is
        // used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Stops receiving "signin-landing" results before the agreement page takes over
                // the Facebook sign-in.
                ServiceController.unregisterDataListener("signin-landing", self);

                AgreementFragment agreementFragment = AgreementFragment.newInstance(true);
                // The agreement page gets the raw token string and a reference to this fragment,
                // whose public showAlert it can call.
                agreementFragment.landingFragment = self;
                agreementFragment.fbToken = loginResult.getAccessToken().getToken();
                fragmentManager.openPage(agreementFragment);
            }

            @Override
            public void onCancel() {
                // Cancelling restores the buttons. getView() may be null here, and
                // showLoginButtons then skips the view changes.
                animationManager.stopAnimation();
                showLoginButtons(getView());
            }

            @Override
            public void onError(FacebookException exception) {
                animationManager.stopAnimation();
                Toast.makeText(getActivity().getApplicationContext(), "ERROR - "+ exception.getMessage(), Toast.LENGTH_LONG).show();
                showLoginButtons(getView());

                // On an authorization error with a current token, it logs out and starts login
                // again. logOut clears the current token, so a second authorization error does not
                // retry.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        loginWithFacebook(getView());
                    }
                }
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // A clickable root consumes touches so they do not reach views underneath.
        rootView.setClickable(true);
        // Hides the activity's top bar; nothing in this fragment shows it again.
        getActivity().findViewById(R.id.top_bar).setVisibility(View.GONE);

        btnSignUp = (Button)rootView.findViewById(R.id.login_signup_button);
        btnSignIn = (Button)rootView.findViewById(R.id.login_signin_button);
        btnFbLogin = (Button)rootView.findViewById(R.id.login_facebook_button);
        imgPreloader = (ImageView)rootView.findViewById(R.id.start_preloader_image);
        txtLoginInfo = (TextView)rootView.findViewById(R.id.login_info_text);
        lyLoginButtons = (FrameLayout)rootView.findViewById(R.id.login_layout_buttons);
        imgLogo = (ImageView)rootView.findViewById(R.id.login_babylon_logo);
        imgLogoSmall = (ImageView)rootView.findViewById(R.id.login_babylon_logo_small);
        lyAnimationHolder = (RelativeLayout)rootView.findViewById(R.id.display_login_loading_holder);
        alertViewManager = new AlertViewManager(lyAnimationHolder);

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment signUpFragment = SignUpFragment.newInstance();
                fragmentManager.openPage(signUpFragment);
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInFragment signInFragment = SignInFragment.newInstance();
                fragmentManager.openPage(signInFragment);
            }
        });

        btnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook(rootView);
            }
        });

        // The preloader starts before the stored user is checked. On the authenticate paths it
        // keeps running until OnDataUpdated; on the other paths showLoginButtons stops it at once.
        animationManager = new AnimationManager(getActivity());
        imgPreloader.setBackgroundDrawable(animationManager.getAnimation());
        animationManager.startAnimation();
        User user = Util.getUserInfo();
        if( user != null ) {

            // An empty string marks a missing token. The Facebook token is checked first, so a
            // user with both tokens is authenticated through Facebook.
            if(!user.facebookToken.equals("")) {
                ServiceController.authenticate(null, null, user.facebookToken, getActivity(), "signin-landing");
            }else if(!user.accessToken.equals("")) {
                // When only an access token is stored, sign-in reuses the stored username and
                // password.
                ServiceController.authenticate(user.username, user.password, null, getActivity(), "signin-landing");
            } else {
                // User is not logged yet
                showLoginButtons(rootView);
                // The verification alert is checked only on paths that show the buttons, not while
                // an automatic sign-in is running.
                checkAlert();
            }
        } else {
            // User is not logged yet
            showLoginButtons(rootView);
            checkAlert();
        }

        return rootView;

    }

    private void checkAlert() {
        Bundle args = getArguments();
        // A value of "show" triggers the alert once, and it is then reset to "". getArguments() is
        // non-null when the fragment is created through newInstance.
        if (args.getString("alert") != null && !args.getString("alert").isEmpty() && args.getString("alert").equals("show")) {
            args.putString("alert","");
            // Hides any alert already on screen before showing the verification message.
            alertViewManager.hideAlert();
            alertViewManager.showAlert(Util.getString(R.string.success), Util.getString(R.string.signup_verification_email_sent), Util.getString(R.string.alert_ok));
        }
    }

    private void loginWithFacebook(View rootView) {
        hideLoginButtons(rootView);
        // Asks for the public profile and email permissions. The result comes back through
        // onActivityResult into the callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void showLoginButtons(View rootView) {
        // Stops the preloader only if it is running. The view changes are skipped when rootView is
        // null, which happens when callers pass getView() after the view is gone.
        if (animationManager.isAnimationRunning()) {
            animationManager.stopAnimation();
        }
        if (rootView != null) {
            imgPreloader.setVisibility(View.GONE);
            txtLoginInfo.setVisibility(View.VISIBLE);
            btnFbLogin.setVisibility(View.VISIBLE);
            lyLoginButtons.setVisibility(View.VISIBLE);
            // The logos return to full opacity from the 0.3 alpha set while loading.
            imgLogo.setAlpha(1f);
            imgLogoSmall.setAlpha(1f);
        }
    }

    private void hideLoginButtons(View rootView) {
        // The reverse of showLoginButtons: it restarts the preloader and dims the logos to 0.3
        // alpha.
        if (!animationManager.isAnimationRunning()) {
            animationManager.startAnimation();
        }
        if (rootView != null) {
            imgPreloader.setVisibility(View.VISIBLE);
            txtLoginInfo.setVisibility(View.GONE);
            btnFbLogin.setVisibility(View.GONE);
            lyLoginButtons.setVisibility(View.GONE);
            imgLogo.setAlpha(0.3f);
            imgLogoSmall.setAlpha(0.3f);
        }
    }

    /**
     * Lets any caller holding a reference to this fragment stop the preloader and show an alert in
     * the animation holder.
     */
    public void showAlert(String title, String description, String titleBtn) {
        animationManager.stopAnimation();
        alertViewManager.showAlert(title, description, titleBtn);
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentManager = null;
        // The animation may not exist if no view was ever created, so it is null-checked before
        // stopping.
        if (animationManager != null && animationManager.isAnimationRunning()) {
            animationManager.stopAnimation();
        }
        ServiceController.unregisterDataListener("signin-landing", this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The forward is what makes the Facebook callbacks fire after the login activity returns.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenIntro);
        super.onResume();
        // Registration happens on each resume and is removed in onDetach or when Facebook login
        // succeeds.
        ServiceController.registerDataListener("signin-landing", this);
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // Every result stops the preloader first, whether it succeeded or failed.
        if (animationManager.isAnimationRunning()) {
            animationManager.stopAnimation();
        }

        // Null data means no response, so it is reported as a connection error rather than wrong
        // credentials.
        if(data == null) {
            // We not received data
            showLoginButtons(getView());
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
        } else {
            AuthResponse dtoObject = (AuthResponse)data;
            // Only a non-null, non-empty access token counts as success; any other response is
            // treated as wrong credentials.
            if(dtoObject.getAccessToken() != null && !dtoObject.getAccessToken().isEmpty()) {
                // Sign in is successful
                fragmentManager.openPage(MainFragment.newInstance(null, null));
            } else {
                // Wrong credentials
                // User is not logged yet
                showLoginButtons(getView());
                alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.intro_wrong_credentials), Util.getString(R.string.alert_ok));
            }
        }
    }
}
