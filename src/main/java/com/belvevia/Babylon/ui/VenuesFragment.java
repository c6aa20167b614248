/*
 * Lists venues and opens a venue's detail page when a row is tapped. The list view is built once.
 * Its adapter is filled straight from Cache when venues are cached; otherwise a loading animation
 * starts and ServiceController.getVenues is asked for them. The result comes back through
 * OnDataUpdated, for which the fragment registers under the "venue-list" tag in onResume and
 * unregisters in onDetach. The host activity must implement BBFragmentManager, which opens the
 * detail page.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.adapter.VenueAdapter;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.util.Util;

import java.util.List;

public class VenuesFragment extends Fragment implements DataListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private BBFragmentManager fragmentManager;

    private View mainView;
    private ListView listView;
    VenueAdapter adapter;

    private RelativeLayout animationHolder;
    /**
     * Created only when a network load starts, so it is null when the list came from Cache.
     */
    private LoadingAnimationManager animationManager;

    public static VenuesFragment newInstance() {
        VenuesFragment fragment = new VenuesFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.venues_title));
        fragment.setArguments(args);
        return fragment;
    }

    public VenuesFragment() {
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

        // Later calls return the cached view, so the adapter, click listener and venue request are
        // set up only once.
        if(mainView != null){
            return mainView;
        }

        View view;
        view = mainView = inflater.inflate(R.layout.fragment_venues, container, false);
        // Intercept touchevents on the page
        view.setClickable(true);

        // List
        listView = (ListView)view.findViewById(R.id.venues_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int pos,long id) {
                // The item at the tapped position is a Venue, and its id builds the detail page.
                // fragmentManager is used without a null check, so this relies on the fragment
                // being attached.
                Venue venue = (Venue)listView.getItemAtPosition(pos);
                VenueDetailFragment venueDetailFragment = VenueDetailFragment.newInstance(venue.getId());
                fragmentManager.openPage(venueDetailFragment);
                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToVenueDetailFromVenues, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
            }
        });

        adapter = new VenueAdapter(getActivity(), this);
        listView.setAdapter(adapter);


        // Get venue list
        if (Cache.getVenues() == null || Cache.getVenues().size() == 0) {
            // start animation
            animationHolder = (RelativeLayout) mainView.findViewById(R.id.venues_fragment_loading_holder);
            animationManager = new LoadingAnimationManager(getActivity(), animationHolder);
            animationManager.startAnimation();
            ServiceController.getVenues();
        } else {
            adapter.setItems(Cache.getVenues());
        }

        return view;
    }

    /**
     * Delivered for the "venue-list" registration; the tag argument is not checked. Stops the
     * animation if one was started. A null data value shows an error toast; otherwise data must be
     * a List<Venue>, which replaces the adapter items.
     */
    @Override
    public void OnDataUpdated(String tag, Object data) {
        // stop animation
        if (animationManager != null) {
            animationManager.stopAnimation();
        }

        if (data == null) {
            Toast.makeText(Application.getContext(), Util.getString(R.string.venues_cant_get_venues), Toast.LENGTH_SHORT).show();
        } else {
            adapter.setItems((List<Venue>) data);
            adapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        // Registration happens on resume but removal only in onDetach, so updates keep arriving
        // while the fragment is paused but still attached.
        ServiceController.registerDataListener("venue-list", this);


        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenVenues);


        super.onResume();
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
        // Removes the listener added in onResume before the host reference is dropped.
        ServiceController.unregisterDataListener("venue-list", this);
        super.onDetach();
        fragmentManager = null;
    }

}
