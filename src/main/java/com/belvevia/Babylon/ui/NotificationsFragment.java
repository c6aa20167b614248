/*
 * Shows the push notification list held by PushNotificationManager in a ListView and keeps it
 * current through ServiceController data callbacks. onCreateView builds the list once, fills the
 * adapter from the manager's notification list and marks a tapped notification as read by its
 * uuid. onResume registers this fragment for the two notification tags and onDetach unregisters
 * it, so OnDataUpdated only arrives after the adapter exists. The host activity must be a
 * BBFragmentManager, which receives forwarded button interactions.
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

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.adapter.NotificationAdapter;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.PushNotificationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.pns.PnsApiNotification;
import com.belvevia.Babylon.util.Util;

import java.util.List;

public class NotificationsFragment extends Fragment implements DataListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Inflated once and then reused, so the list and its adapter survive the fragment's view being
     * destroyed and created again.
     */
    private View mainView;
    private NotificationAdapter mAdapter;
    private BBFragmentManager fragmentManager;
    private ListView lstNotifications;

    /**
     * Creates a new NotificationsFragment with the notifications title as argument.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NotificationsFragment.
     */
    public static NotificationsFragment newInstance(String param1, String param2) {
        NotificationsFragment fragment = new NotificationsFragment();

        Bundle args = new Bundle();
        // Only the title is stored here; onCreate reads the param1 and param2 keys, so mParam1 and
        // mParam2 stay null for instances built by this method.
        args.putString("title", Util.getString(R.string.notifications_title));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mandatory empty constructor for instantiating the fragment.
     */
    public NotificationsFragment() {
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
        // A later onCreateView returns the first view, keeping the existing adapter and click
        // listener instead of building new ones.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_notifications, container, false);

        lstNotifications = (ListView) mainView.findViewById(R.id.notifications_list);

        mAdapter = new NotificationAdapter();
        lstNotifications.setAdapter(mAdapter);

        // The adapter starts with the manager's current list, so rows show before any data
        // callback arrives.
        mAdapter.setItems(PushNotificationManager.manager().mNotifications);

        lstNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The cast assumes every adapter item is a PnsApiNotification, as supplied through
                // setItems.
                PnsApiNotification pnsApiNotification = (PnsApiNotification) mAdapter.getItem(position);
                PushNotificationManager.manager().markNotificationAsRead(pnsApiNotification.uuid);


            }
        });

        return mainView;
    }

    @Override
    public void OnDataUpdated(String tag, Object data) {

        // The refresh tag carries no list: it only invalidates the adapter so the rows redraw from
        // the items it already holds.
        if (tag.equals("notifications-list-refresh")) {
            mAdapter.notifyDataSetInvalidated();

        } else {
            // Any other registered tag is treated as a new notification list, and null data leaves
            // the shown list unchanged. Both size branches set the list, so an empty list clears
            // the rows.
            if (data != null) {
                List<PnsApiNotification> lstPnsApiNotification = (List<PnsApiNotification>) data;

                if (lstPnsApiNotification.size() == 0) {
                    mAdapter.setItems(lstPnsApiNotification);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.setItems(lstPnsApiNotification);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // track analytics
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenNotifications);

        // Registered on each resume and removed only in onDetach, so callbacks can still arrive
        // while the fragment is paused.
        ServiceController.registerDataListener("notifications-list", this);
        ServiceController.registerDataListener("notifications-list-refresh", this);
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
            // A host activity that is not a BBFragmentManager makes this cast fail, and the
            // rethrown exception stops the attach.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        ServiceController.unregisterDataListener("notifications-list", this);
        ServiceController.unregisterDataListener("notifications-list-refresh", this);
        super.onDetach();
        // Cleared after detaching, which turns onButtonPressed into a no-op.
        fragmentManager = null;
    }

}
