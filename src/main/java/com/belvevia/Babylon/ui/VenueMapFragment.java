/*
 * Shows a Google map for one venue and a button that opens turn-by-turn navigation to it.
 * onCreateView builds the view once, checks Google Play Services, puts a new SupportMapFragment
 * into the map container and centres it on a fixed starting point once the map is ready. A host
 * later passes the venue to updateVenue, which stores it for the directions button and, if the map
 * fragment exists, recentres the map and marks the venue. The host activity must implement
 * BBFragmentManager; onAttach enforces this and onDetach drops the reference.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class VenueMapFragment extends Fragment {
    private static final String ARG_ID = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Assigned only in the setup onMapReady callback, so it is null until the map has loaded.
     */
    private GoogleMap map;
    private String mId;
    private String mParam2;
    /**
     * Set by updateVenue and read when the directions button is tapped; while it is null, a tap
     * does nothing.
     */
    private Venue venue;
    private BBFragmentManager fragmentManager;

    private View mainView;
    /**
     * Created only when Play Services is available; it stays null otherwise, and updateVenue then
     * skips the map update.
     */
    private SupportMapFragment smf;

    public static VenueMapFragment newInstance(String id, String title) {
        VenueMapFragment fragment = new VenueMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString("title", Util.getString(R.string.venues_title));
        fragment.setArguments(args);
        return fragment;
    }

    public VenueMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString(ARG_ID);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Later calls return the view kept in mainView, so the map fragment, button listener and
        // callbacks are set up only once.
        if(mainView != null){
            return mainView;
        }

        View view;
        view = mainView = inflater.inflate(R.layout.fragment_venue_map, container, false);

		/* Only set up the map when Google Play Services is available. */
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application.getContext());
        // Without Play Services only a toast is shown and the map container stays empty, but the
        // directions button below is still wired.
        if (status != ConnectionResult.SUCCESS) {
            Toast.makeText(Application.getContext(), "Google Play Services Not Available!", Toast.LENGTH_LONG).show();
        } else {

            FragmentActivity act = getActivity();
            FragmentManager manager = act.getSupportFragmentManager();

			/* Create a new SupportMapFragment and add it to the Fragment (inside a FrameLayout) */

            smf = SupportMapFragment.newInstance();

            // Goes through the activity's support fragment manager, so the map fragment is added
            // to the activity rather than as a child of this fragment.
            manager.beginTransaction().replace(R.id.map_container, smf).commit();

			/* Get notified when the map is ready to be used */
            smf.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // Starting view at zoom 10 until updateVenue moves to the venue at zoom 12.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.978701, 29.091571), 10));
                    map.setMyLocationEnabled(true);
                }
            });
        }

        final Button btnDirections = (Button)view.findViewById(R.id.venue_map_btn_directions);
        btnDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (venue == null || venue.getCoordinate() == null)
                    return;

                // The coordinate must read "lat,lng": "41.0,29.1" gives lat 41.0, lng 29.1 and the
                // URI "google.navigation:q=41.0,29.1". Parsing runs before the try, so only a
                // failure to start the navigation activity reaches the toast.
                String[] latlng = venue.getCoordinate().split(",");
                final double lat = Double.parseDouble(latlng[0]);
                final double lng = Double.parseDouble(latlng[1]);

                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToVenueDirectionsFromVenueMap, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + lat + "," + lng));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                    Toast.makeText(Application.getContext(),"Maps Uygulaması Açılamadı!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Intercept touchevents on the page
        view.setClickable(true);

        return view;
    }

    /**
     * Stores the venue before any check, so the directions button can use it even when no map is
     * shown. Stops before touching the map when the venue or its coordinate is null or when no map
     * fragment exists; the coordinate uses the same "lat,lng" form as the button handler.
     */
    public void updateVenue(final Venue v) {

        venue = v;

        if (venue == null || venue.getCoordinate() == null)
            return;

        String[] latlng = venue.getCoordinate().split(",");
        final double lat = Double.parseDouble(latlng[0]);
        final double lng = Double.parseDouble(latlng[1]);

        if (smf == null)
            return;

        // Runs once the map is ready. Each call adds one more marker, titled with the venue title,
        // and keeps the earlier markers.
        smf.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
                map.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                        .title(v.getTitle()));
            }
        });


    }

    /**
     * Forwards the URI to the host; does nothing once onDetach has cleared the reference.
     */
    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attachment fails with a ClassCastException naming the activity when the host does
            // not implement BBFragmentManager.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {

        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenVenueMap);

        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentManager = null;
    }
}
