/*
 * Shows the current radio program with a featured image, title, subtitle and summary. The view
 * starts with empty texts, and updateBroadcastNow rewrites the title, summary and image only when
 * a different program object arrives, but recomputes the subtitle on every call. The subtitle
 * becomes the weekday plus the start and end times on the device's clock, or the raw start string
 * when offset data is missing.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.belvevia.Babylon.service.dto.radio.RadioProgram;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Use the {@link RadioProgramFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class RadioProgramFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private BBFragmentManager fragmentManager;

    /**
     * Last program shown, compared by reference, so an equal but new program object still triggers
     * a full rewrite.
     */
    private RadioProgram _radioProgram;

    private ImageView imgFeatured;
    private TextView txtTitle;
    private TextView txtSubTitle;
    private TextView txtDescription;

    public static RadioProgramFragment newInstance(String param1, String param2) {
        RadioProgramFragment fragment = new RadioProgramFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public RadioProgramFragment() {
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
        View view = inflater.inflate(R.layout.fragment_radio_program, container, false);

        // updateBroadcastNow writes to these views without null checks, so it must only run after
        // onCreateView.
        imgFeatured = (ImageView) view.findViewById(R.id.radio_program_featured);
        txtTitle = (TextView) view.findViewById(R.id.radio_program_title);
        txtSubTitle = (TextView) view.findViewById(R.id.radio_program_subtitle);
        txtDescription = (TextView) view.findViewById(R.id.radio_program_description);

        txtTitle.setText("");
        txtSubTitle.setText("");
        txtDescription.setText("");

        return view;
    }

    public void updateBroadcastNow(RadioBroadcastInfo rbi) {
        // A missing info object or program leaves every view as it was.
        if(rbi == null || rbi.program == null)
            return;

        if(rbi.program != _radioProgram) {
            _radioProgram = rbi.program;

            txtTitle.setText(_radioProgram.title);
            // The subtitle holds the title only until the time block below replaces it, which it
            // does unless date parsing fails.
            txtSubTitle.setText(_radioProgram.title);
            txtDescription.setText(_radioProgram.textSummary);

            // With no images the previously loaded picture stays in the view.
            if(_radioProgram.images != null) {
                // Ion loads the large image into the view in the background, so the picture
                // appears after this method returns.
                Ion.with(imgFeatured).load(_radioProgram.images.getLarge());
            }
        }

        if(rbi.startDate != null && rbi.endDate != null && rbi.utcTimeOffset != null ) {
            // Any parse failure is swallowed, leaving the subtitle as set above.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                SimpleDateFormat dateFormatShort = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormatLong = new SimpleDateFormat("HH:mm:ss");
                SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEEE");

                // dateFormatLong uses the device zone and the epoch day, so this value is the
                // offset duration minus the device's offset on that day.
                Date timeOffset = dateFormatLong.parse(rbi.utcTimeOffset);
                Date startDate = dateFormat.parse(rbi.startDate);
                startDate.setTime(startDate.getTime() - timeOffset.getTime());

                Date endDate = dateFormat.parse(rbi.endDate);
                endDate.setTime(endDate.getTime() - timeOffset.getTime());

                int tzOffset = TimeZone.getDefault().getRawOffset();

                // When the device's offset on the epoch day equals its raw offset, the net shift
                // is minus the UTC offset before formatting on the device clock; on a UTC device,
                // start T20:00:00 with offset 03:00:00 becomes 17:00.
                startDate.setTime(startDate.getTime() - tzOffset);
                endDate.setTime(endDate.getTime() - tzOffset);

                String startDateLocal = dateFormatShort.format(startDate);
                String endDateLocal = dateFormatShort.format(endDate);
                // The weekday name uses the device locale and zone and is taken from the shifted
                // start, so a shift across midnight changes the day shown.
                String day = dateFormatDay.format(startDate);

                txtSubTitle.setText(day + " " + startDateLocal + " - " + endDateLocal);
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
