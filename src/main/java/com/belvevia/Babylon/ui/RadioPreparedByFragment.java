/*
 * Shows who prepared the current radio broadcast: a title, a subtitle with the broadcast time
 * range and a description. The view starts with all three texts empty, and updateBroadcastNow
 * fills them from a RadioBroadcastInfo, using host details when the program has a host and the
 * program title otherwise. The subtitle is then replaced by the start and end times shifted to the
 * device's clock, or by the raw start string when offset data is missing.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.belvevia.Babylon.service.dto.radio.RadioHostInfo;
import com.belvevia.Babylon.service.dto.radio.RadioProgram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Use the {@link RadioPreparedByFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RadioPreparedByFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private RadioProgram _radioProgram;
    /**
     * Last host shown; it is compared by reference, so the host texts are rewritten only when a
     * different host object arrives.
     */
    private RadioHostInfo _radioHostInfo;

    private TextView txtTitle;
    private TextView txtSubTitle;
    private TextView txtDescription;

    private BBFragmentManager fragmentManager;

    public static RadioPreparedByFragment newInstance(String param1, String param2) {
        RadioPreparedByFragment fragment = new RadioPreparedByFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public RadioPreparedByFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_radio_prepared_by, container, false);

        // updateBroadcastNow writes to these views without null checks, so it must only run after
        // onCreateView.
        txtTitle = (TextView) view.findViewById(R.id.radio_prepared_by_title);
        txtSubTitle = (TextView) view.findViewById(R.id.radio_prepared_by_subtitle);
        txtDescription = (TextView) view.findViewById(R.id.radio_prepared_by_description);

        txtTitle.setText("");
        txtSubTitle.setText("");
        txtDescription.setText("");


        return view;
    }

    public void updateBroadcastNow(RadioBroadcastInfo rbi) {
        // A missing info object or program leaves every text as it was.
        if(rbi == null || rbi.program == null)
            return;

        if(rbi.program.host != null) {
            if(rbi.program.host != _radioHostInfo) {
                _radioProgram = rbi.program;
                _radioHostInfo = rbi.program.host;

                txtTitle.setText(_radioHostInfo.name);
                // The subtitle holds the host name only until the time block below overwrites it,
                // which it does unless date parsing fails.
                txtSubTitle.setText(_radioHostInfo.name);
                txtDescription.setText(_radioHostInfo.info);
            }
        } else {
            // Without a host the title is the program title and the description a fixed credit
            // line; the subtitle still comes from the time block below.
            txtTitle.setText(rbi.program.title);
            txtDescription.setText("@ Radyo Babylon");
        }


        if(rbi.startDate != null && rbi.endDate != null && rbi.utcTimeOffset != null ) {

            // Any parse failure is swallowed, leaving the subtitle as set above.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


                SimpleDateFormat dateFormatShort = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormatLong = new SimpleDateFormat("HH:mm:ss");

                // dateFormatLong uses the device zone and the epoch day, so this value is the
                // offset duration minus the device's offset on that day.
                Date timeOffset = dateFormatLong.parse(rbi.utcTimeOffset);
                Date startDate = dateFormat.parse(rbi.startDate);
                startDate.setTime(startDate.getTime() - timeOffset.getTime());

                Date endDate = dateFormat.parse(rbi.endDate);
                endDate.setTime(endDate.getTime() - timeOffset.getTime());

                int tzOffset = TimeZone.getDefault().getRawOffset();

                // Subtracting the device's raw offset cancels the zone part of timeOffset when it
                // equals that offset, leaving start minus the UTC offset, which HH:mm then shows
                // on the device clock. On a UTC device, start T20:00:00 with offset 03:00:00 shows
                // 17:00.
                startDate.setTime(startDate.getTime() - tzOffset);
                endDate.setTime(endDate.getTime() - tzOffset);

                String startDateLocal = dateFormatShort.format(startDate);
                String endDateLocal = dateFormatShort.format(endDate);

                txtSubTitle.setText(startDateLocal + " - " + endDateLocal);
            } catch(Exception ex) {

            }
        } else {
            // Without full time data the raw start string is shown, or an empty subtitle when the
            // start is null.
            txtSubTitle.setText(rbi.startDate != null ? rbi.startDate : "");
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
            // A host activity that is not a BBFragmentManager makes the attach fail here with a
            // ClassCastException.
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
    }
}
