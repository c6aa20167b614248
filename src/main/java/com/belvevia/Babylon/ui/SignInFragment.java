/*
 * Checks the typed email and password, sends them to ServiceController.authenticate and waits for
 * the outcome in OnDataUpdated. While a request runs, the loading animation plays and the sign-in
 * button is unclickable; a failing reply makes it clickable again. A reply with an access token
 * opens MainFragment, and one without picks an alert from its message code; code 12 lets the user
 * request a verification email through verifyMemberEmail. Building the view hides the activity's
 * top bar and pre-fills the email from stored user info. The forgot-password link opens
 * LostPasswordFragment with whatever email is typed.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.User;
import com.belvevia.Babylon.dto.crm.DtoCrmVerifyMemberEmail;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.util.Util;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Email and password sign-in. Auth results arrive in OnDataUpdated under "signin". The
 * verification-email reply comes back under "verify-member-email".
 */
public class SignInFragment extends Fragment implements DataListener {
    private BBFragmentManager mListener;
    public LoadingAnimationManager animationManager;
    public AlertViewManager alertViewManager;
    public EditText signInEmail;

    private RelativeLayout lyAnimationHolder;

    Button signInButton;
    TextView signInForgotPass;
    EditText signInPassword;

    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.signin_title));
        fragment.setArguments(args);
        return fragment;
    }

    public SignInFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        // Hides the top bar found in the activity's layout, not in this fragment's, each time this
        // view is built.
        getActivity().findViewById(R.id.top_bar).setVisibility(View.GONE);
        // Clickable so touches on empty areas stop at this screen rather than reaching views
        // beneath it.
        view.setClickable(true);

        lyAnimationHolder = (RelativeLayout) view.findViewById(R.id.display_barcode_loading_holder);
        animationManager = new LoadingAnimationManager(getActivity(), lyAnimationHolder);
        // The loading animation and the alerts share the same holder layout.
        alertViewManager = new AlertViewManager(lyAnimationHolder);

        signInEmail = ((EditText) view.findViewById(R.id.signin_email));
        signInPassword = ((EditText) view.findViewById(R.id.signin_password));

        // Only the email is pre-filled from stored user info; with none saved, the field stays as
        // the layout defines it.
        User userInfo = Util.getUserInfo();
        if (userInfo != null) {
            signInEmail.setText(userInfo.username);
        }

        signInButton = ((Button) view.findViewById(R.id.signin_button));
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = signInEmail.getText().toString();
                String password = signInPassword.getText().toString();

                // The email is checked before the password; each invalid case shows its own alert
                // and sends no request.
                if (email.isEmpty() || !Util.isEmailAddressValid(email)) {
                    alertViewManager.showAlert(Util.getString(R.string.error),
                            Util.getString(R.string.signin_valid_email), Util.getString(R.string.alert_ok));
                } else if (password.isEmpty()) {
                    alertViewManager.showAlert(Util.getString(R.string.error),
                            Util.getString(R.string.signin_empty_password), Util.getString(R.string.alert_ok));
                } else {
                    Util.hideKeyboard(getActivity());

                    // Stays unclickable until a failing reply re-enables it in OnDataUpdated;
                    // after a successful sign-in it remains unclickable while MainFragment opens.
                    signInButton.setClickable(false);
                    animationManager.startAnimation();
                    ServiceController.authenticate(email, password, null, getActivity(), "signin");
                }
            }
        });

        signInForgotPass = (TextView) view.findViewById(R.id.signin_forgot_password);
        signInForgotPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the email typed so far, which may be empty; mListener is only set while
                // the fragment is attached.
                mListener.openPage(LostPasswordFragment.newInstance(signInEmail.getText().toString()));
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removes the "signin" registration made in onResume; registration happens on every resume
        // and removal only here.
        ServiceController.unregisterDataListener("signin", this);
    }

    @Override
    public void onResume() {
        // tracking analytics
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenLogin);

        super.onResume();

        ServiceController.registerDataListener("signin", this);
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // Runs for both tags, so the animation stops before any branch below.
        animationManager.stopAnimation();

        // Null data counts as a connection error for both tags, and the sign-in button becomes
        // clickable again.
        if (data == null) {
            signInButton.setClickable(true);
            alertViewManager.showAlert(Util.getString(R.string.error),
                    Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
        } else {
            if (tag.equals("verify-member-email")) {
                Response rv = (Response) data;

                // The body is assumed to be a TypedByteArray and is decoded with the default
                // charset before JSON parsing.
                final String responseJSON = new String(((TypedByteArray) rv.getBody()).getBytes());
                try {
                    JSONObject json = new JSONObject(responseJSON);
                    animationManager.stopAnimation();

                    // A missing or non-boolean "Status" throws, and the empty catch below ends
                    // handling with no alert shown.
                    boolean success = json.getBoolean("Status");
                    if (success) {
                        alertViewManager.showAlert(Util.getString(R.string.success),
                                Util.getString(R.string.signin_verification_email_sent), Util.getString(R.string.alert_ok));
                    }
                    else {
                        alertViewManager.showAlert(Util.getString(R.string.error),
                                Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
                    }
                }
                catch (Exception ex) {
                }
            }
            else {
                // Any other tag is treated as an authentication result and cast to AuthResponse.
                AuthResponse user = (AuthResponse) data;

                // A null or empty access token counts as failure.
                if(!(user.getAccessToken() == null || user.getAccessToken().isEmpty())) {
                  mListener.openPage(MainFragment.newInstance(null, null));
                }
                else {
                  signInButton.setClickable(true);
                  // A reply with no token and code 0 shows the wrong-credentials alert, as code 30
                  // does; any code other than 0, 12 and 30 shows the wrong-email alert.
                  if (user.getMessageCodeNumber() != 0) {
                        // e-mail not verified yet: offer to send the verification e-mail
                        if (user.getMessageCodeNumber() == 12) {
                            // Hides any open alert first, so the one offering to send the
                            // verification email replaces it.
                            alertViewManager.hideAlert();
                            alertViewManager.showAlertWithCallback(Util.getString(R.string.error), user.getMessage(),Util.getString(R.string.signin_send_verify_email), new Callback() {
                                @Override
                                public void success(Object o, Response response) {
                                    // Only the address comes from the form; the other fields are
                                    // fixed values, with zero ids, null dates and codes, and
                                    // Status 1.
                                    DtoCrmVerifyMemberEmail email = new DtoCrmVerifyMemberEmail();
                                    email.EmailAddress = signInEmail.getText().toString();
                                    email.IsDefault = false;
                                    email.IsActivated = false;
                                    email.MemberId = 0;
                                    email.ActivatedDate = null;
                                    email.VerificationCode = null;
                                    email.Provider = "CrmClient";
                                    email.Id = 0;
                                    email.Status = 1;
                                    email.CreateDate = null;
                                    email.UpdateDate = null;

                                    alertViewManager.hideAlert();
                                    // The animation restarts here and is stopped by OnDataUpdated
                                    // when the verification reply arrives, since this fragment is
                                    // passed as the listener.
                                    animationManager.startAnimation();
                                    ServiceController.verifyMemberEmail(email, SignInFragment.this);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });
                        }
                        else if (user.getMessageCodeNumber() == 30) {
                            alertViewManager.showAlert(Util.getString(R.string.error),
                                    Util.getString(R.string.intro_wrong_credentials), Util.getString(R.string.alert_ok));
                        } else {
                            alertViewManager.showAlert(Util.getString(R.string.error),
                                    Util.getString(R.string.signin_wrong_email), Util.getString(R.string.alert_ok));
                        }
                    } else {
                        alertViewManager.showAlert(Util.getString(R.string.error),
                                Util.getString(R.string.intro_wrong_credentials), Util.getString(R.string.alert_ok));
                    }

                  }
            }
        }
    }
}
