/*
 * Shows a contact form that sends a subject and a message, together with the member's id and
 * email, as one form submission. While the fragment is attached it hides the small radio and
 * Spotify players and removes their bottom padding; onDetach brings back and re-pads only the
 * players it hid. When the button is tapped, the keyboard is hidden and both fields are checked to
 * be at least three characters long. A FormRequestBody with four key/value entries is then sent
 * through BabylonServiceClient. The shared callback stops the loading animation and reports
 * success or failure in an alert.
 */
package com.belvevia.Babylon.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.service.BabylonServiceClient;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.service.dto.cms.FormRequestBody;
import com.belvevia.Babylon.service.dto.cms.FormSubmitResponse;
import com.belvevia.Babylon.service.dto.cms.FormSubmitValue;
import com.belvevia.Babylon.util.Util;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BBFragmentManager} interface
 * to handle interaction events.
 * Use the {@link ContactFormFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactFormFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private EditText edtSubject;
    private EditText edtContact;

    private Button btnContact;

    private String mParam1;
    private String mParam2;

    private BBFragmentManager mListener;
    private AlertViewManager alertViewManager;

    private LoadingAnimationManager animationManager;
    private RelativeLayout lyAnimationHolder;

    /**
     * Set only when onCreateView found the player small and hid it; onDetach reads these flags so
     * it restores just the players this fragment hid.
     */
    private boolean radioPlayerOpened;
    private boolean spotifyPlayerOpened;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ContactFormFragment.
     */
    public static ContactFormFragment newInstance(String param1, String param2) {
        ContactFormFragment fragment = new ContactFormFragment();
        Bundle args = new Bundle();
        // The title is the contact string from resources, upper-cased, stored beside the two
        // parameters.
        args.putString("title", Util.getString(R.string.info_contact).toUpperCase());
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ContactFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parentView = inflater.inflate(R.layout.fragment_contact_form, container, false);

        edtSubject = (EditText) parentView.findViewById(R.id.edtSubject);
        edtContact = (EditText) parentView.findViewById(R.id.edtContact);
        btnContact = (Button) parentView.findViewById(R.id.btnContact);

        // The same holder view hosts both the loading animation and the alerts.
        lyAnimationHolder = (RelativeLayout) parentView.findViewById(R.id.display_barcode_loading_holder);
        animationManager = new LoadingAnimationManager(getActivity(), lyAnimationHolder);

        alertViewManager = new AlertViewManager(lyAnimationHolder);

        if (Application.getmMainActivity().radioState == RadioManager.BBPlayerState.LITTLE) {
            radioPlayerOpened = true;
            Application.getmMainActivity().setRadioState(RadioManager.BBPlayerState.HIDDEN, RadioManager.BBAnimatedStyle.ANIMATED);
            // Padding is removed once for each player hidden here, and onDetach adds it back once
            // for each player restored, so the two stay balanced.
            Application.getmMainActivity().removeBottomPadding();
        }

        if (Application.getmMainActivity().spotifyState == RadioManager.BBPlayerState.LITTLE) {
            spotifyPlayerOpened = true;
            Application.getmMainActivity().setSpotifyState(RadioManager.BBPlayerState.HIDDEN,RadioManager.BBAnimatedStyle.ANIMATED);
            Application.getmMainActivity().removeBottomPadding();
        }

        Callback<FormSubmitResponse> cb = new Callback<FormSubmitResponse>() {
            @Override
            public void success(FormSubmitResponse formSubmitResponse, Response response) {
                animationManager.stopAnimation();
                // A response with null data counts as a failure and shows the same error alert as
                // a network failure. Both callbacks stop the animation before showing the alert.
                if (formSubmitResponse.data != null) {
                    alertViewManager.showAlert(null, Util.getString(R.string.contact_form_success), Util.getString(R.string.alert_ok));
                } else {
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.contact_form_error_try_later), Util.getString(R.string.alert_ok));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                animationManager.stopAnimation();
                alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.contact_form_error_try_later), Util.getString(R.string.alert_ok));
            }
        };

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(getActivity());
                // Both texts must have at least three characters; a two-letter subject such as
                // "ab" only shows the alert, and no request is sent.
                if (edtSubject.getText().toString().length() < 3 || edtContact.getText().toString().length() < 3) {
                    alertViewManager.showAlert(null, Util.getString(R.string.contact_form_short_subject_or_message), Util.getString(R.string.alert_ok));
                } else {
                    // The animation starts before the request and is stopped by whichever callback
                    // method runs.
                    animationManager.startAnimation();

                    FormRequestBody form = new FormRequestBody();
                    form.FormType = "BabylonAndroid";
                    form.SubmitIp = "192.168.1.1";

                    form.FormSubmitValues = new ArrayList<FormSubmitValue>();

                    FormSubmitValue value;

                    value = new FormSubmitValue();
                    value.SubmitKey = "Kisi";

                    // If the member, its EntityModel or MemberGuid lookup throws, an empty string
                    // is sent in place of the id instead of the submit being aborted.
                    try {
                        value.SubmitValue = LoyaltyServiceClient.getMember().EntityModel.MemberGuid;
                    } catch (Exception e) {
                        value.SubmitValue = "";
                    }

                    form.FormSubmitValues.add(value);

                    value = new FormSubmitValue();
                    value.SubmitKey = "Mail";

                    // An absent member, EntityModel or Email object throws here, and the value
                    // falls back to an empty string in the same way.
                    try{
                        value.SubmitValue = LoyaltyServiceClient.getMember().EntityModel.Email.EmailAddress;
                    } catch (Exception e) {
                        value.SubmitValue = "";
                    }

                    form.FormSubmitValues.add(value);

                    value = new FormSubmitValue();
                    value.SubmitKey = "Konu";
                    value.SubmitValue = edtSubject.getText().toString();

                    form.FormSubmitValues.add(value);

                    value = new FormSubmitValue();
                    value.SubmitKey = "Mesaj";
                    value.SubmitValue = edtContact.getText().toString();

                    form.FormSubmitValues.add(value);

                    // The four values go in this order: member id, email, subject, message.
                    BabylonServiceClient.sendForm(form, cb);
                }
            }
        });

        return parentView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume moves the input focus to the subject field.
        edtSubject.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement BBFragmentManager fail here at attach time, with a message
        // naming the context.
        if (context instanceof BBFragmentManager) {
            mListener = (BBFragmentManager) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {


        if (radioPlayerOpened) {
            // Players hidden with animation are brought back to their small state without
            // animation, before super.onDetach runs.
            Application.getmMainActivity().setRadioState(RadioManager.BBPlayerState.LITTLE, RadioManager.BBAnimatedStyle.NOT_ANIMATED);
            Application.getmMainActivity().addBottomPadding();
        }

        if (spotifyPlayerOpened) {
            Application.getmMainActivity().setSpotifyState(RadioManager.BBPlayerState.LITTLE, RadioManager.BBAnimatedStyle.NOT_ANIMATED);
            Application.getmMainActivity().addBottomPadding();
        }

        super.onDetach();
        mListener = null;
    }
}
