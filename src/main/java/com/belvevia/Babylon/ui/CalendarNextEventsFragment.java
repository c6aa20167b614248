/*
 * Lists the member's calendar events dated now or later, as one tab of CalendarFragment's pager.
 * Each resume syncs the calendar through CalendarManager and switches the parent calendar screen
 * to its landing layout when the sync returns no events. It then filters the cached member events
 * by date and rebinds the list. Tapping a row looks up the full event, first in the detail cache
 * and then among all events, opens its detail page and keeps the tapped position so the list
 * returns to it on the next resume.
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
import android.widget.LinearLayout;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CalendarNextEventsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CalendarNextEventsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private ListView lstCalendarEvents;
    private LinearLayout lyAddMoreEvents;
    CalendarEventListAdapter mCalendarEventListAdapter;

    private BBFragmentManager fragmentManager;
    SQLiteManager dbManager;
    private View mainView;
    List<SQLiteManager.CalendarEvent> arrCalendarEvents = new ArrayList<>();
    private CalendarManager calendarManager;
    /**
     * -1 means no row has been tapped yet. The value is passed to setSelection on every resume.
     */
    private int selectedItemPosition = -1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CalendarNextEventsFragment.
     */
    public static CalendarNextEventsFragment newInstance(String param1, String param2) {
        CalendarNextEventsFragment fragment = new CalendarNextEventsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CalendarNextEventsFragment() {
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
        if (mainView != null) return mainView;
        mainView = inflater.inflate(R.layout.fragment_calendar_next_events, container, false);
        // A clickable root consumes touches, so taps do not fall through to the page underneath.
        mainView.setClickable(true);

        lstCalendarEvents = (ListView) mainView.findViewById(R.id.calendar_events);
        lyAddMoreEvents = (LinearLayout) mainView.findViewById(R.id.calendar_next_add_more);

        dbManager = new SQLiteManager(getActivity());
        // Built once per view; onResume uses it to sync calendar events.
        calendarManager  =  new CalendarManager(getActivity(), dbManager, null);
        mCalendarEventListAdapter = new CalendarEventListAdapter();

        lyAddMoreEvents.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                fragmentManager.openPage(EventsFragment.newInstance());
            }
        });
        lstCalendarEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectedItemPosition = position;
                // List items are DtoCrmMemberPreference objects whose GenericId links each one to
                // its full Event. The Event is looked up in the detail cache first and, when
                // missing there, in the all-events cache.
                DtoCrmMemberPreference ev = (DtoCrmMemberPreference) lstCalendarEvents.getItemAtPosition(position);
                Event e = Cache.getEventDetail(ev.GenericId);
                if(e == null)
                {
                    e = Cache.getEventDetailFromAll(ev.GenericId).getEvent();
                }
                EventDetailFragment detailFragment = EventDetailFragment.newInstance(e.getId(),e.getTitle());
                fragmentManager.openPage(detailFragment);

            }
        });
        return mainView;
    }

    /**
     * Returns null when Cache holds no member calendar events; otherwise returns a new list in
     * cache order. Each event's date string is parsed with the pattern below and kept unless it is
     * before the current moment, not the start of today: an event starting later today is kept,
     * while one that started an hour ago is dropped. An event whose lookup or date parse throws is
     * dropped without notice.
     */
    private List<DtoCrmMemberPreference>  getNextEvents()
    {
        List<DtoCrmMemberPreference> arrNextEvents = null;
        if(Cache.getCalendarEvents() != null && Cache.getCalendarEvents().EntityModel != null)
        {
            List<DtoCrmMemberPreference> arrEvents = Cache.getCalendarEvents().EntityModel;
            arrNextEvents = new ArrayList<>();
            for(int i=0;i<arrEvents.size();i++)
            {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date;
                try {
                    Event ev = Cache.getEventDetail(arrEvents.get(i).GenericId);
                    if(ev == null)
                    {
                        ev = Cache.getEventDetailFromAll(arrEvents.get(i).GenericId).getEvent();
                    }
                    date = df.parse(ev.getDateTime());
                    Date today = Calendar.getInstance().getTime();
                    if(!date.before(today))
                    {
                        arrNextEvents.add(arrEvents.get(i));
                    }
                }
                catch(Exception e)
                {

                }

            }
        }

        return arrNextEvents;
    }

    @Override
    public void onResume() {
        super.onResume();

        List<DtoCrmMemberPreference> arrEvents = calendarManager.syncCalendarEvents();
        if(arrEvents == null || arrEvents.size() == 0) {
            // Climbs three parents from this page's view to reach the calendar screen's layout and
            // swaps its tabs for the landing layout. This depends on the exact view nesting
            // between this page and the calendar layout.
            View calendarView = (View)mainView.getParent().getParent().getParent();
            calendarView.findViewById(R.id.calendar_tabs_layout).setVisibility(View.GONE);
            calendarView.findViewById(R.id.calendar_landing_layout).setVisibility(View.VISIBLE);
        }

        // The synced list is used only for the empty check above. The adapter is filled from
        // getNextEvents, which reads Cache and may return null.
        arrEvents = getNextEvents();
        mCalendarEventListAdapter.setItems(arrEvents);
        lstCalendarEvents.setAdapter(mCalendarEventListAdapter);
        ((CalendarEventListAdapter)lstCalendarEvents.getAdapter()).notifyDataSetChanged();
        // Restores the last tapped row, or -1 before any tap.
        lstCalendarEvents.setSelection(selectedItemPosition);

    }

    public void onButtonPressed(Uri uri) {
        // This does nothing once the fragment is detached, because onDetach clears
        // fragmentManager.
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement BBFragmentManager; otherwise attaching fails
            // with a ClassCastException that names the activity.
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
