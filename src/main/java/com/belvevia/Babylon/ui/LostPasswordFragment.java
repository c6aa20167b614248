/*
 * Lets the user ask for a password-reset email. newInstance stores a title and an address under
 * "email"; onCreate reads the address and onCreateView prefills the field with it. Send validates
 * the address, starts a loading animation, calls
 * ServiceController.lostPasswordFromLostPasswordFragment and records an analytics event. The reply
 * reaches OnDataUpdated through the "email" listener tag, which is registered in onResume and
 * removed in onDetach. StatusCode 200 shows a confirmation whose OK pops this page, 400 reports an
 * unknown user, and any other code reports a connection error.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmLostPasswordResponse;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.util.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LostPasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class LostPasswordFragment extends Fragment implements DataListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "email";

    /**
     * Address to prefill. It may be null, and setText(null) then shows an empty field.
     */
    private String mEmail;
    private RelativeLayout animationHolder;
    private EditText edtEmail;
    private Button btnSend;
    private AlertViewManager alertViewManager;

    /**
     * The loading animation and the alert overlay share the same holder layout.
     */
    private LoadingAnimationManager animationManager;

    private View mainView;

    private BBFragmentManager fragmentManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 E-mail address to prefill.
     * @return A new instance of fragment LostPasswordFragment.
     */
    public static LostPasswordFragment newInstance(String param1) {
        LostPasswordFragment fragment = new LostPasswordFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.lost_password_title));
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    public LostPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEmail = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses this instance's view on recreation, so the listener and managers are built once.
        if(mainView != null) {
            return mainView;
        }

        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_lost_password, container, false);
        // A clickable root consumes touches so they do not reach views underneath.
        mainView.setClickable(true);

        animationHolder = (RelativeLayout)mainView.findViewById(R.id.display_barcode_loading_holder);
        animationManager = new LoadingAnimationManager(getActivity(),animationHolder);
        alertViewManager = new AlertViewManager(animationHolder);

        edtEmail = (EditText) mainView.findViewById(R.id.lost_password_email);
        edtEmail.setText(mEmail);

        btnSend = (Button) mainView.findViewById(R.id.lost_password_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = edtEmail.getText().toString();

                // Empty input, or an address rejected by Util.isEmailAddressValid, shows an alert
                // and sends no request.
                if(email != null && !email.isEmpty() && Util.isEmailAddressValid(email)) {
                    // The animation runs until OnDataUpdated stops it when the reply arrives.
                    animationManager.startAnimation();
                    ServiceController.lostPasswordFromLostPasswordFragment(email);
                    AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessAccountUserForgottenPassword, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeAccount);
                }
                else {
                    // Wrong email
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.lost_password_valid_email), Util.getString(R.string.alert_ok));
                }
            }
        });

        // Return the mainView
        return mainView;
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
        // Unregisters before detaching so no reply is delivered once fragmentManager is null.
        ServiceController.unregisterDataListener("email", this);
        super.onDetach();
        fragmentManager = null;
    }

    @Override
    public void onResume() {
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenLostPassword);
        super.onResume();
        ServiceController.registerDataListener("email", this);
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // Every reply stops the loading animation, including a null one.
        animationManager.stopAnimation();
        if(data == null) {
            // We not received data
            Toast.makeText(Application.getContext(), "Big error!", Toast.LENGTH_LONG).show();
        } else {
            DtoCrmLostPasswordResponse dtoObject = (DtoCrmLostPasswordResponse)data;
            // StatusCode decides the message: 200 confirms the email was sent, 400 means the user
            // was not found, and any other value, such as 500, shows the connection error.
            if(dtoObject.StatusCode == 200) {
                alertViewManager.showAlertWithCallback(null, Util.getString(R.string.lost_password_mail_sended), Util.getString(R.string.alert_ok), new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        alertViewManager.hideAlert();
                        // After the alert is dismissed, the page is popped, returning to the
                        // previous screen.
                        fragmentManager.pop();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            } else if(dtoObject.StatusCode == 400) {
                alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.lost_password_cant_find_user), Util.getString(R.string.alert_ok));
            } else {
                alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
            }
        }
    }
}
