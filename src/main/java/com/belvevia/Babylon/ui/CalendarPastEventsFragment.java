/*
 * Shows the past events from the calendar cache in a list and opens an event's detail page when a
 * row is tapped. The view, database manager, calendar manager and adapter are built once in
 * onCreateView and reused afterwards. Each onResume syncs the calendar through CalendarManager,
 * swaps the parent screen to its landing layout when the sync returns nothing, then refills the
 * adapter from getPastEvents. getPastEvents keeps the cached events whose detail date is not later
 * than now. The attached activity must be a BBFragmentManager, which is held from onAttach to
 * onDetach and opens the detail page.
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
import com.belvevia.Babylon.adapter.CalendarEventListAdapter;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreference;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.CalendarManager;
import com.belvevia.Babylon.manager.SQLiteManager;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarPastEventsFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ListView lstCalendarEvents;

    private String mParam1;
    private String mParam2;

    private BBFragmentManager fragmentManager;
    private CalendarManager calendarManager;

    private View mainView;

    SQLiteManager dbManager;

    /**
     * The row last tapped, stored by the click listener and passed to setSelection in onResume so
     * the list returns to that row when the user comes back from the detail page; it is -1 until a
     * row is tapped.
     */
    private int selectedItemPosition = -1;

    CalendarEventListAdapter mCalendarEventListAdapter;

    List<SQLiteManager.CalendarEvent> arrCalendarEvents = new ArrayList<SQLiteManager.CalendarEvent>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CalendarPastEventsFragment.
     */
    public static CalendarPastEventsFragment newInstance(String param1, String param2) {
        // Both strings go into the arguments bundle rather than fields, so they survive the
        // fragment being recreated; onCreate reads them back.
        CalendarPastEventsFragment fragment = new CalendarPastEventsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CalendarPastEventsFragment() {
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
        // The inflated view is kept in mainView and returned as is on later calls, so the list,
        // managers, adapter and click listener are set up only once per fragment instance.
        if (mainView != null) {
            return mainView;
        }
        mainView = inflater.inflate(R.layout.fragment_calendar_past_events, container, false);
        mainView.setClickable(true);

        lstCalendarEvents = (ListView) mainView.findViewById(R.id.calendar_past_events);

        dbManager = new SQLiteManager(getActivity());
        // Built here because onResume calls calendarManager.syncCalendarEvents, and onResume
        // always runs after onCreateView.
        calendarManager = new CalendarManager(getActivity(), dbManager, null);

        mCalendarEventListAdapter = new CalendarEventListAdapter();

        lstCalendarEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                         selectedItemPosition = position;
                                                         // The adapter holds the DtoCrmMemberPreference items
                                                         // from getPastEvents, so each row casts back to that
                                                         // type; its GenericId is the key into the event
                                                         // detail cache.
                                                         DtoCrmMemberPreference ev = (DtoCrmMemberPreference) lstCalendarEvents.getItemAtPosition(position);
                                                         // the detail cache first, then the full event list, as the list itself does
                                                         Event e = Cache.getEventDetail(ev.GenericId);
                                                         EventDetailFragment detailFragment = EventDetailFragment.newInstance(e.getId(), e.getTitle());
                                                         // fragmentManager is the activity set in onAttach,
                                                         // so the page is opened through the host activity.
                                                         fragmentManager.openPage(detailFragment);
                                                     }
                                                 }

        );

        return mainView;
    }

    /**
     * Returns null when the cache has no calendar events or no EntityModel, and otherwise a new
     * list in cache order. Each event's detail comes from Cache.getEventDetail or, failing that,
     * Cache.getEventDetailFromAll. Its date string is parsed with the pattern
     * yyyy-MM-dd'T'HH:mm:ss and compared with the current time.
     */
    private List<DtoCrmMemberPreference> getPastEvents() {
        List<DtoCrmMemberPreference> arrPastEvents = null;

        if (Cache.getCalendarEvents() != null && Cache.getCalendarEvents().EntityModel != null) {
            List<DtoCrmMemberPreference> arrEvents = Cache.getCalendarEvents().EntityModel;
            arrPastEvents = new ArrayList<DtoCrmMemberPreference>();

            for (int i = 0; i < arrEvents.size(); i++) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // check event date
                try {
                    // fall back to the all-events cache when the event detail isn't cached
                    Event ev = Cache.getEventDetail(arrEvents.get(i).GenericId);
                    if (ev == null) {
                        ev = Cache.getEventDetailFromAll(arrEvents.get(i).GenericId).getEvent();
                    }
                    Date date = simpleDateFormat.parse(ev.getDateTime());
                    Date today = Calendar.getInstance().getTime();
                    // Keeps events dated exactly now as well as earlier ones. An event whose
                    // detail is missing from both caches, or whose date does not parse, throws
                    // inside the try and is skipped without being listed.
                    if (!date.after(today)) {
                        arrPastEvents.add(arrEvents.get(i));
                    }
                } catch (Exception e) {
                }
            }
        }
        return arrPastEvents;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The synced list is only used to decide whether any calendar events exist; the rows shown
        // come from the cache through getPastEvents.
        List<DtoCrmMemberPreference> arrEvents = calendarManager.syncCalendarEvents();
        if (arrEvents == null || arrEvents.size() == 0) {
            // Walks three levels up from this fragment's view to reach the calendar screen that
            // holds both the tabs and the landing layout. This depends on the fragment sitting
            // exactly that deep in the hierarchy.
            final View calendarView = ((View) mainView.getParent().getParent().getParent());
            calendarView.findViewById(R.id.calendar_tabs_layout).setVisibility(View.GONE);
            calendarView.findViewById(R.id.calendar_landing_layout).setVisibility(View.VISIBLE);
        }

        arrEvents = getPastEvents();
        mCalendarEventListAdapter.setItems(arrEvents);

        // The same adapter instance is set again on every resume after its items have been
        // replaced.
        lstCalendarEvents.setAdapter(mCalendarEventListAdapter);

        ((CalendarEventListAdapter) lstCalendarEvents.getAdapter()).notifyDataSetChanged();

        lstCalendarEvents.setSelection(selectedItemPosition);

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
            // A host that is not a BBFragmentManager fails here with a ClassCastException whose
            // message names the activity.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing once the fragment is detached.
        fragmentManager = null;
    }

}
