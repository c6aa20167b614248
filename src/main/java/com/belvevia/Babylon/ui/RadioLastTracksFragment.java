/*
 * Shows up to ten recent radio tracks in a list. onCreate puts the fragment into
 * Application.mLastTracksFragment, so the poller always reaches the newest instance.
 * updateLastTracks trims and stores the list in mLastTracks and passes it to the adapter once
 * onCreateView has made one. A list that comes before the view is therefore shown when the view is
 * built.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.adapter.RadioLastTracksAdapter;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.dto.radio.RadioCurrent;

import java.util.List;

/**
 * Radio tab 1: the last tracks played. RadioFragment's poll delivers them through
 * Application.mLastTracksFragment, which this fragment points at itself.
 */
public class RadioLastTracksFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Upper bound on the rows shown; longer lists are cut to their first MAX_TRACKS entries.
     */
    private static final int MAX_TRACKS = 10;

    private String mParam1;
    private String mParam2;

    private View mainView;
    private ListView lstLastTracks;
    private RadioLastTracksAdapter mAdapter;
    private BBFragmentManager fragmentManager;

    /**
     * Tracks that arrive before the view exists; shown when it is built.
     */
    private List<RadioCurrent> mLastTracks;

    public static RadioLastTracksFragment newInstance(String param1, String param2) {
        RadioLastTracksFragment fragment = new RadioLastTracksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RadioLastTracksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // RadioFragment delivers the tracks only through this field.
        Application.mLastTracksFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The earlier view is returned, so the adapter and its rows survive a re-created view.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_radio_last_tracks, container, false);

        lstLastTracks = (ListView) mainView.findViewById(R.id.radio_last_tracks_list);
        mAdapter = new RadioLastTracksAdapter();
        lstLastTracks.setAdapter(mAdapter);

        // A list that came before the view goes through the same path as a live update.
        if (mLastTracks != null) {
            updateLastTracks(mLastTracks);
        }

        return mainView;
    }

    /**
     * Keeps the newest ten. May be called before the view exists.
     */
    public void updateLastTracks(List<RadioCurrent> lastTracks) {
        if (lastTracks == null) {
            return;
        }

        // The first ten entries are kept, e.g. 14 tracks keep indexes 0 to 9; subList gives a view
        // onto the caller's list, not a copy.
        if (lastTracks.size() > MAX_TRACKS) {
            lastTracks = lastTracks.subList(0, MAX_TRACKS);
        }
        mLastTracks = lastTracks;

        // Before onCreateView there is no adapter, and the list waits in mLastTracks.
        if (mAdapter != null) {
            mAdapter.setItems(lastTracks);
            mAdapter.notifyDataSetChanged();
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
