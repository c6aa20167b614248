/*
 * Lets the user send a ticket barcode for an event, either scanned with an embedded ZXing camera
 * view or typed by hand, and shows the outcome. onCreateView builds the page once. onResume
 * registers this fragment as the "read-ticket" data listener and schedules a delayed camera start.
 * A scan fills the text field. The read button checks the text length and the selected event,
 * disables itself and calls ServiceController.readBiletixTicket. OnDataUpdated then restores the
 * page, restarts the camera and turns the reply into one alert. The event id lives in the tag of
 * the event label, and isCameraWorking is shared by startCamera, onPause and the manual-entry
 * handlers.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketRequest;
import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketResponse;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ExtendedEditText;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.util.Util;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class EnterBarcodeFragment extends Fragment implements ZXingScannerView.ResultHandler, DataListener {
    private BBFragmentManager fragmentManager;
    private View mainView;

    private LinearLayout lyBarcodeBottom;
    private TextView txtSelectedEvent;
    private Button btnReadTicket;
    private ExtendedEditText edtScannedText;
    private RelativeLayout lyScannerParent;
    private RelativeLayout lyAnimationHolder;
    private LoadingAnimationManager animationManager;
    private AlertViewManager alertViewManager;

    private ZXingScannerView mScannerView;
    private View view;

    private static final String ARG_EVENTID = "eventId";
    private static final String ARG_EVENTTITLE = "eventTitle";

    /**
     * Empty defaults; onCreate may overwrite them with null from the arguments, which is why
     * onCreateView checks for null as well as empty.
     */
    private String mEventId = "";
    private String mEventTitle = "";
    /**
     * Kept so the anonymous click listener can hand this fragment to the event picker.
     */
    private EnterBarcodeFragment self;

    /**
     * Set when a delayed start opens the camera. Cleared by onPause, by the text field gaining
     * focus and by the manual-entry button.
     */
    private boolean isCameraWorking = false;

    public EnterBarcodeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EnterBarcodeFragment.
     */
    public static EnterBarcodeFragment newInstance(String eventId, String eventTitle) {
        EnterBarcodeFragment fragment = new EnterBarcodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENTID, eventId);
        args.putString(ARG_EVENTTITLE, eventTitle);
        // The title string goes under the literal "title" key beside the event arguments.
        args.putString("title", Util.getString(R.string.read_ticket_title));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEventId = getArguments().getString(ARG_EVENTID);
            mEventTitle = getArguments().getString(ARG_EVENTTITLE);
        }
    }

    /**
     * Sets the label text and its tag, which becomes the event code sent with the request. It
     * reads through view, so it needs onCreateView to have run first.
     */
    public void setEventTitleAndId(String eventTitle, String eventId) {
        TextView txtEventSelect = (TextView) view.findViewById(R.id.text_selected_event);
        txtEventSelect.setTag(eventId);
        txtEventSelect.setText(eventTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mainView != null) {
            return mainView;
        }

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_enter_barcode, container, false);
        mainView = view;
        self = this;


        view.setClickable(true);

        //Set properties
        lyBarcodeBottom = (LinearLayout) view.findViewById(R.id.layout_barcode_bottom);
        txtSelectedEvent = (TextView) view.findViewById(R.id.text_selected_event);
        lyScannerParent = (RelativeLayout) view.findViewById(R.id.barcode_scanner_layout);
        edtScannedText = (ExtendedEditText) view.findViewById(R.id.barcode_scan_text);
        btnReadTicket = (Button) view.findViewById(R.id.button_barcode_send);
        lyAnimationHolder = (RelativeLayout) view.findViewById(R.id.layout_read_tikcet_holder);



        // The animation and the alerts both draw into the same holder layout.
        animationManager = new LoadingAnimationManager(this.getActivity(), lyAnimationHolder);
        alertViewManager = new AlertViewManager(lyAnimationHolder);

        edtScannedText.setActivity(this.getActivity());
        // The scanner view is created in code, set to accept every format it supports and added to
        // its parent layout.
        mScannerView = new ZXingScannerView(getActivity());
        mScannerView.setFormats(ZXingScannerView.ALL_FORMATS);
        lyScannerParent.addView(mScannerView);

        //Events
        txtSelectedEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open Select Event View
                SelectEventFragment sef = SelectEventFragment.newInstance(null, null);
                // The picker receives a reference back to this fragment through its caller field.
                sef.caller = self;
                fragmentManager.openPage(sef);
            }
        });
        // The label is preset only when both id and title are non-empty; otherwise this code
        // leaves its tag unset and sending is refused until an event is picked.
        if (mEventId != null && mEventTitle != null && !mEventId.isEmpty() && !mEventTitle.isEmpty()) {
            txtSelectedEvent.setTag(mEventId);
            txtSelectedEvent.setText(mEventTitle);
        }

        edtScannedText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus switches to manual mode: the camera stops, the scanner is hidden
                // and the bottom panel is anchored under the event label. Losing focus shows the
                // scanner again and clears that rule with 0, but it does not restart the camera;
                // that happens on the next reply or resume.
                if (hasFocus) {
                    mScannerView.stopCamera();
                    isCameraWorking = false;
                    lyScannerParent.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lyBarcodeBottom.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.text_selected_event);
                } else {
                    lyScannerParent.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lyBarcodeBottom.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, 0);
                }
            }
        });

        view.findViewById(R.id.barcode_enter_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This makes the field editable and focused and shows the keyboard. The steps
                // after it repeat the focus handler's manual mode, so the mode is applied even
                // when the field already had focus and no focus change fires.
                edtScannedText.setEnabled(true);
                edtScannedText.setFocusableInTouchMode(true);
                edtScannedText.requestFocus();
                edtScannedText.requestFocusFromTouch();
                Util.showKeyboard(getActivity());

                mScannerView.stopCamera();
                isCameraWorking = false;
                lyScannerParent.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lyBarcodeBottom.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.text_selected_event);

            }
        });

        btnReadTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(getActivity());
                // Length must be within 6 to 50 characters: "12345" gets the short alert, "123456"
                // passes, and 51 characters get the long alert.
                if (edtScannedText.getText() == null || edtScannedText.getText().length() < 1) {
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_empty_ticketnumber), Util.getString(R.string.alert_ok));
                    return;
                }

                if (edtScannedText.getText().length() < 6) {
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_short_ticketnumber), Util.getString(R.string.alert_ok));
                    return;
                }

                if (edtScannedText.getText().length() > 50) {
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_long_ticketnumber), Util.getString(R.string.alert_ok));
                    return;
                }

                // The event's id is the tag, set only once an event is preset or picked.
                if (txtSelectedEvent.getTag() == null) {
                    alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_select_event), Util.getString(R.string.alert_ok));
                    return;
                }

                // Both are disabled while the request runs and enabled again at the start of
                // OnDataUpdated.
                btnReadTicket.setClickable(false);
                txtSelectedEvent.setClickable(false);
                animationManager.startAnimation();
                DtoReadBiletixTicketRequest request = new DtoReadBiletixTicketRequest();
                request.memberGuid = ServiceController.getMember().EntityModel.MemberGuid;
                // The label's tag, holding the event id, is sent as the event code.
                request.eventCode = txtSelectedEvent.getTag().toString();
                request.ticketBarcode = edtScannedText.getText().toString();
                // The reply is expected through OnDataUpdated, the listener this fragment
                // registers under "read-ticket".
                ServiceController.readBiletixTicket(request);
            }
        });

        return view;
    }

    public void startCamera() {
        // Captured because inside the Runnable this refers to the Runnable, not the fragment.
        final EnterBarcodeFragment fragment = this;
        // The camera starts 500 ms later. The flag is checked inside the runnable, so when several
        // starts are queued (resume and response), only the first opens the camera; a page paused
        // by then opens none, and its next onResume starts it.
        mainView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCameraWorking && isResumed()) {
                    isCameraWorking = true;
                    mScannerView.setResultHandler(fragment);
                    mScannerView.startCamera(-1);
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenReadTicket);
        // Unregistered only in onDetach, not in onPause.
        ServiceController.registerDataListener("read-ticket", this);
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops only a camera that a delayed start has opened; clearing the flag lets the next
        // onResume open it again.
        if (isCameraWorking) {
            mScannerView.stopCamera();
            isCameraWorking = false;
        }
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
        ServiceController.unregisterDataListener("read-ticket", this);
    }

    @Override
    public void handleResult(Result rawResult) {
        // Each scan overwrites the field; nothing is sent until the read button is pressed.
        edtScannedText.setText(rawResult.getText());

        // Keep scanning after a result
                mScannerView.resumeCameraPreview(EnterBarcodeFragment.this);
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {
        // Runs for every reply. It first undoes the sending state, shows the scanner, removes the
        // anchor rule and schedules the camera, and only then picks one alert.
        animationManager.stopAnimation();
        btnReadTicket.setClickable(true);
        txtSelectedEvent.setClickable(true);
        lyScannerParent.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lyBarcodeBottom.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, 0);

        startCamera();

        // A null reply is treated as a connection failure.
        if (data == null) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
            return;
        }


        DtoReadBiletixTicketResponse dtoObject = (DtoReadBiletixTicketResponse) data;

        // The codes 17, 18, 21 and 39 each have their own message; any other non-zero code falls
        // back to the connection error.
        if (dtoObject.ErrorCode == 17) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_no_points_because_wrong_information), Util.getString(R.string.alert_ok));
            return;
        }

        if (dtoObject.ErrorCode == 18) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_no_points_because_ticket_readed_before), Util.getString(R.string.alert_ok));
            return;
        }

        if (dtoObject.ErrorCode == 21) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_no_points_many_ticket_on_same_event), Util.getString(R.string.alert_ok));
            return;
        }

        if (dtoObject.ErrorCode == 39) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_no_points_free_event), Util.getString(R.string.alert_ok));
            return;
        }

        if (dtoObject.ErrorCode != 0) {
            alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error), Util.getString(R.string.alert_ok));
            return;
        }

        // With code 0, a positive point count shows the success text with the count between its
        // two parts: 25 gives part1 + " 25 " + part2. Zero or fewer points ends in the no-campaign
        // alert below.
        if (dtoObject.EarnedExpPoint > 0) {
            String message = Util.getString(R.string.read_ticket_success_part1) + " " + String.valueOf(dtoObject.EarnedExpPoint) + " " + Util.getString(R.string.read_ticket_success_part2);
            alertViewManager.showAlert("", message, Util.getString(R.string.alert_ok));
            return;
        }

        alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.read_ticket_no_points_because_there_is_no_campaign), Util.getString(R.string.alert_ok));
    }
}
