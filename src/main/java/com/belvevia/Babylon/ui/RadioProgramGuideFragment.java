/*
 * Lists the radio broadcast schedule and scrolls to the show on air. updateBroadcastList and
 * updateBroadcastNow each store what they get, so they can be called in either order and before
 * onCreateView. The list reaches the adapter once it exists, and the show on air is looked up
 * again whenever a new list arrives. When the view is built with no list yet, it fetches the
 * schedule itself through RadioServiceClient.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.adapter.RadioProgramAdapter;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.RadioServiceClient;
import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Radio tab 0: the broadcast schedule. RadioState1Fragment hands it the list and the show on air;
 * both may come before the view exists.
 */
public class RadioProgramGuideFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View mainView;
    private ListView lstBroadcasts;
    private RadioProgramAdapter mAdapter;
    private BBFragmentManager fragmentManager;

    /**
     * The last schedule and show on air received, kept so the view can be filled from them later.
     */
    private List<RadioBroadcastInfo> mBroadcasts;
    private RadioBroadcastInfo mBroadcastNow;

    public static RadioProgramGuideFragment newInstance(String param1, String param2) {
        RadioProgramGuideFragment fragment = new RadioProgramGuideFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RadioProgramGuideFragment() {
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
        // The earlier view is returned, so the schedule is not fetched again.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_radio_program_guide, container, false);

        lstBroadcasts = (ListView) mainView.findViewById(R.id.radio_program_guide_list);
        mAdapter = new RadioProgramAdapter();
        lstBroadcasts.setAdapter(mAdapter);

        if (mBroadcasts != null) {
            updateBroadcastList(mBroadcasts);
        } else {
            // RadioState1Fragment hands the schedule only to a tab that already exists, so a tab
            // created after its fetch asks for it here.
            RadioServiceClient.getBroadcast(new Callback<List<RadioBroadcastInfo>>() {
                @Override
                public void success(List<RadioBroadcastInfo> radioBroadcastInfos, Response response) {
                    // A list handed in while this request ran is newer than this fetch and is
                    // kept.
                    if (mBroadcasts == null) {
                        updateBroadcastList(radioBroadcastInfos);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }

        return mainView;
    }

    public void updateBroadcastList(List<RadioBroadcastInfo> broadcasts) {
        // A null list is ignored and the previous schedule stays.
        if (broadcasts == null) {
            return;
        }

        mBroadcasts = broadcasts;

        if (mAdapter != null) {
            mAdapter.setItems(broadcasts);
            mAdapter.notifyDataSetChanged();
        }

        // A show on air that came before the list is applied now.
        if (mBroadcastNow != null) {
            updateBroadcastNow(mBroadcastNow);
        }
    }

    /**
     * Scrolls the list to the show on air.
     */
    public void updateBroadcastNow(RadioBroadcastInfo broadcastNow) {
        if (broadcastNow == null) {
            return;
        }

        mBroadcastNow = broadcastNow;

        // Without the list view or the schedule there is nothing to scroll; the stored show is
        // used later by updateBroadcastList.
        if (lstBroadcasts == null || mBroadcasts == null) {
            return;
        }

        for (int i = 0; i < mBroadcasts.size(); i++) {
            RadioBroadcastInfo rbi = mBroadcasts.get(i);
            // A match is the same object or an entry with an equal start date, so a show from a
            // separate fetch still matches. For example, a match at the third entry selects index
            // 2. Entries without a start date match only by identity, and with no match the list
            // does not move.
            if (rbi == broadcastNow || (rbi.startDate != null && rbi.startDate.equals(broadcastNow.startDate))) {
                // The first match wins, and the loop ends there.
                lstBroadcasts.setSelection(i);
                return;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a BBFragmentManager, or attaching throws a ClassCastException that
            // names the activity.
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
