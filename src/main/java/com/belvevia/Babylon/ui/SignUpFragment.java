/*
 * Collects a new user's name, surname, email and password, checks them locally, and passes them to
 * an agreement page instead of submitting them itself. onAttach keeps the hosting activity as a
 * BBFragmentManager, and every page change here goes through it; onDetach clears it. onCreateView
 * binds the form and wires two click handlers. The sign-up button checks the terms box, runs
 * checkErrors, and then either shows an alert or opens AgreementFragment with the entered values
 * and a back-reference to this fragment. The terms link opens a static agreement page.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.util.Util;

/**
 * Sign Up Fragment Class, SignUpFragment
 */
public class SignUpFragment extends Fragment implements DataListener {

    private CheckBox signUpCheck;
    private EditText signUpEmail;
    private EditText signUpPassword;
    private EditText signUpName;
    private EditText signUpSurname;
    private Button signUpButton;
    private TextView signUpTerms;
    /**
     * Container shared by the loading animation and the alert view, so both managers draw into the
     * same area.
     */
    private RelativeLayout lyAnimationHolder;
    private LoadingAnimationManager animationManager;
    private AlertViewManager alertViewManager;
    /**
     * Holds this fragment for use inside the anonymous click listener, where this would mean the
     * listener. It is set in onCreateView and handed to AgreementFragment.
     */
    private SignUpFragment self;
    /**
     * The host activity. It is set in onAttach and is null after onDetach, and all navigation from
     * this page goes through it.
     */
    private BBFragmentManager fragmentManager;

    /**
     * SignUpFragment New instance creator
     * @return SignUpFragment and setting variables from argument to use
     */
    public static SignUpFragment newInstance() {
        // The title is read from resources when the fragment is created and stored in the
        // arguments under the title key. Nothing else is passed.
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.signup_title));
        fragment.setArguments(args);
        return fragment;
    }

    /*
    * Base Fragment Methods
    * @param Bundle savedInstanceState
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        // A clickable root consumes touches, so taps on empty parts of this page do not reach
        // views underneath it.
        view.setClickable(true);
        self = this;

        signUpCheck = (CheckBox) view.findViewById(R.id.signup_terms_check);
        signUpEmail = (EditText) view.findViewById(R.id.signup_email);
        signUpPassword = (EditText) view.findViewById(R.id.signup_password);
        signUpName = (EditText) view.findViewById(R.id.signup_name);
        signUpSurname = (EditText) view.findViewById(R.id.signup_surname);
        signUpButton = (Button) view.findViewById(R.id.signup_button);
        lyAnimationHolder = (RelativeLayout) view.findViewById(R.id.display_barcode_loading_holder);
        animationManager = new LoadingAnimationManager(getActivity(), lyAnimationHolder);
        alertViewManager = new AlertViewManager(lyAnimationHolder);

        signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The terms box is tested before any field is read, so an unchecked box always
                    // gives the terms alert, whatever the fields hold.
                    if (signUpCheck.isChecked()) {
                        String name = signUpName.getText().toString();
                        String surname = signUpSurname.getText().toString();
                        String email = signUpEmail.getText().toString();
                        String password = signUpPassword.getText().toString();

                        // checkErrors returns an empty string when every rule passes, and
                        // otherwise the message for the first rule broken.
                        String errorStr = checkErrors(name, surname, email, password);
                        if (!errorStr.isEmpty()) {
                            alertViewManager.showAlert(Util.getString(R.string.error), errorStr, Util.getString(R.string.alert_ok));
                        } else {

                            // The form values go across as public fields set after
                            // newInstance(true), not through arguments. isFromSignup marks the
                            // flow, and signUpFragment lets the agreement page reach back to this
                            // form.
                            AgreementFragment agreementFragment = AgreementFragment.newInstance(true);
                            agreementFragment.signUpFragment = self;
                            agreementFragment.isFromSignup=true;
                            agreementFragment.name = name;
                            agreementFragment.surname = surname;
                            agreementFragment.password = password;
                            agreementFragment.email = email;
                            fragmentManager.openPage(agreementFragment);
                        }
                    } else {
                        alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.signup_terms_and_conditions), Util.getString(R.string.alert_ok));
                    }
                }
        });

        signUpTerms = (TextView) view.findViewById(R.id.signup_terms_link);
        signUpTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The static page gets a fixed literal title rather than a string resource.
                fragmentManager.openPage(StaticPageFragment.newInstance("Non Disclosure Agreement", true));

            }
        });

        return view;
    }

/**
 * Function for checking errors
 * @param name form field name @link in layout
 * @param surname form field surname @link in layout
 * @param email form field email @link in layout
 * @param password form field password @link in layout
 * @return error string
 */
    private String checkErrors(String name, String surname, String email, String password) {
        // Checks run in a fixed order and the first failure wins: empty name, empty surname,
        // email, empty password, then lengths. Accepted ranges are name 3 to 30 characters,
        // surname 2 to 30 and password 6 to 25, all inclusive. For example, name "Al", surname
        // "Smith", a valid email and password "secret1" pass every emptiness test and stop at
        // name.length() < 3, giving the short-name message. An empty name stops at the first test
        // instead.
        String errorStr = "";
        if (name.isEmpty()) {
            errorStr = Util.getString(R.string.signup_empty_name);
        } else if (surname.isEmpty()) {
            errorStr = Util.getString(R.string.signup_empty_surname);
        } else if (email.isEmpty() || !Util.isEmailAddressValid(email)) {
            errorStr = Util.getString(R.string.signup_valid_email);
        } else if (password.isEmpty()) {
            errorStr = Util.getString(R.string.signup_empty_password);
        } else if (name.length() < 3) {
            errorStr = Util.getString(R.string.signup_short_name);
        } else if (name.length() > 30) {
            errorStr = Util.getString(R.string.signup_long_name);
        } else if (surname.length() < 2) {
            errorStr = Util.getString(R.string.signup_short_surname);
        } else if (surname.length() > 30) {
            errorStr = Util.getString(R.string.signup_long_surname);
        } else if (password.length() < 6) {
            errorStr = Util.getString(R.string.signup_short_password);
        } else if (password.length() > 25) {
            errorStr = Util.getString(R.string.signup_long_password);
        }
        return errorStr;
    }

    /**
     * Function for adding Fragment interaction
     * @param uri URI for setting page
     */
    public void onButtonPressed(Uri uri) {
        // The host is absent before onAttach and after onDetach, so the interaction is dropped at
        // those times.
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    /*
     * Manager interface implementations
     */
    @Override
    public void OnDataUpdated(String type, Object result) {

    }

    /**
     * Function for adding Alert View
     * @param title title string
     * @param description description string
     * @param titleBtn button title string
     */
    public void showAlert(String title, String description, String titleBtn) {
        // The loading animation is stopped before the alert is shown in the same holder.
        animationManager.stopAnimation();
        alertViewManager.showAlert(title, description, titleBtn);
    }

    /*
     * Base Fragment Methods
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any activity that does not implement BBFragmentManager fails this cast, and the
            // error is rethrown with the activity's description in the message.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because the reference is dropped after detach, later callers must check for null, as
        // onButtonPressed does.
        fragmentManager = null;
    }

    @Override
    public void onResume() {
        // The register screen name is reported on every resume, before the superclass call, so
        // coming back to this page counts as another view.
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenRegister);
        super.onResume();
    }
}
