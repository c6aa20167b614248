// Stand-in for Google Maps (play-services-maps): a support Fragment holding a plain map view.
// getMapAsync callbacks run on the main looper, in order, once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFE5E3DF);
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        mMap.attach(view);
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
        return view;
    }

    /**
     * No thread check here; the library's getMapAsync throws IllegalStateException when called off
     * the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
