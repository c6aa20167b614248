/*
 * Hosts the member's calendar: a landing view with a create button when the member has no saved
 * events, or tabs of upcoming and past events when there are some. Each resume registers for
 * "list-member-event" and "all-event-list" updates and asks ServiceController for data, fetching
 * all events first when Cache has none. OnDataUpdated then chains on to the member's event list
 * and switches between the tab layout and the landing layout. The pager is built lazily the first
 * time there are events to show, and its adapter remembers the tab fragments it creates so the
 * visible tab can be refreshed when new data arrives.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceListResponse;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.manager.SQLiteManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CalendarFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CalendarFragment extends Fragment implements DataListener {
    private Button btnCreateCalendar;
    SQLiteManager dbManager;
    private CalendarPagerAdapter mCalendarPagerAdapter;
    private ViewPager pgrCalendar;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private LinearLayout lyTabsLayout;
    private LinearLayout lyLandingLayout;

    private BBFragmentManager fragmentManager;
    private View mainView;
    List<SQLiteManager.CalendarEvent> arrCalendarEvents = new ArrayList<>();

    private RelativeLayout animationHolder;
    private AlertViewManager alertViewManager;
    private LoadingAnimationManager animationManager;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CalendarFragment.
     */
    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        // Only a "title" argument is stored, taken from the calendar_title string resource.
        args.putString("title",Util.getString(R.string.calendar_title));
        fragment.setArguments(args);
        return fragment;
    }

    public CalendarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mainView != null) return mainView;
        mainView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // A clickable root consumes touches, so taps on empty areas do not reach views underneath
        // this page.
        mainView.setClickable(true);

        btnCreateCalendar = (Button) mainView.findViewById(R.id.calendar_create_button);
        btnCreateCalendar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The create button opens EventsFragment through the host's BBFragmentManager.
                fragmentManager.openPage(EventsFragment.newInstance());
            }
        });



        dbManager = new SQLiteManager(getActivity());
        lyTabsLayout = (LinearLayout) mainView.findViewById(R.id.calendar_tabs_layout);
        lyLandingLayout = (LinearLayout) mainView.findViewById(R.id.calendar_landing_layout);
        animationHolder = (RelativeLayout) mainView.findViewById(R.id.news_detail_loading_holder);
        alertViewManager = new AlertViewManager(animationHolder);
        animationManager = new LoadingAnimationManager(getActivity(),animationHolder);

        // The animation keeps running until OnDataUpdated stops it after a reply.
        animationManager.startAnimation();
        return mainView;
    }

    /**
     * Switches to the landing layout, used when the member has no calendar events. Any exception
     * is caught and dropped.
     */
    private void hideTabs(View view) {
        try {
            lyTabsLayout.setVisibility(View.GONE);
            lyLandingLayout.setVisibility(View.VISIBLE);
        } catch(Exception e)
        {

        }
    }

    /**
     * Builds the pager, its adapter and the tab strip once, on the first call while pgrCalendar is
     * still null, and then shows the tab layout in place of the landing layout. The adapter is
     * given the activity's support fragment manager, so the tab fragments are added to the
     * activity's manager.
     */
    private void showTabs(View view) {

        try {
            if(pgrCalendar == null)
            {
                pgrCalendar = (ViewPager) view.findViewById(R.id.calendar_pager);
                mCalendarPagerAdapter = new CalendarPagerAdapter(getActivity().getSupportFragmentManager());
                pagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.calendar_tabs);
                pgrCalendar.setAdapter(mCalendarPagerAdapter);
                // The strip reads the page count and titles from the pager's adapter, so the
                // adapter is set first.
                pagerSlidingTabStrip.setViewPager(pgrCalendar);
            }
            lyTabsLayout.setVisibility(View.VISIBLE);
            lyLandingLayout.setVisibility(View.GONE);
        } catch(Exception e)
        {

        }
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceController.registerDataListener("list-member-event", this);
        ServiceController.registerDataListener("all-event-list", this);
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenCalendar);
        // With no cached events, the fragment fetches all events first, and the "all-event-list"
        // reply then requests the member's list. With a cache, it goes straight to the member's
        // list.
        if(Cache.getAllEvents() == null)
        {
            ServiceController.getAllEvents();
        }
        else
        {
            ServiceController.getEventListForMember();
        }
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
        super.onDetach();
        ServiceController.unregisterDataListener("list-member-event", this);
        ServiceController.unregisterDataListener("all-event-list", this);
        fragmentManager = null;
    }

    @Override
    public void OnDataUpdated(final String tag, final Object data) {
        // When all events have loaded, the fragment chains on to the member's list. On failure, it
        // stops the animation after 1000 ms and shows a connection error at once.
        if(tag.equals("all-event-list"))
        {
            if(data != null)
            {
                ServiceController.getEventListForMember();
            }
            else
            {
                mainView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animationManager.stopAnimation();
                    }
                }, 1000);

                alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.connection_error),Util.getString(R.string.alert_ok));
            }
        }
        else
        {
            // Any other registered tag, which here is "list-member-event", stops the animation
            // 2500 ms later. The payload is cast to DtoCrmMemberPreferenceListResponse and may be
            // null.
            mainView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationManager.stopAnimation();
                }
            }, 2500);
            DtoCrmMemberPreferenceListResponse calendarApiListResponse = (DtoCrmMemberPreferenceListResponse) data;
            // Tabs appear only for a non-null response with a non-empty EntityModel. A null
            // response, a missing list or zero entries fall back to the landing layout.
            if (calendarApiListResponse != null && calendarApiListResponse.EntityModel != null && calendarApiListResponse.EntityModel.size() != 0) {

                showTabs(mainView);
                // Later calls to showTabs do not rebuild the pager, so the visible tab is resumed
                // directly and reloads its list from the new data. getRegisteredFragment returns
                // null if that tab has not been instantiated yet.
                Fragment currentFragment = mCalendarPagerAdapter.getRegisteredFragment(pgrCalendar.getCurrentItem());
                if(currentFragment != null)
                {
                    currentFragment.onResume();
                }
            } else {
                hideTabs(mainView);
            }
        }
    }

    ////////////////////////////////////TABS//////////////////////////////////

    private class CalendarPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tab fragments keyed by position, filled in by instantiateItem so the outer fragment can
         * reach an existing tab.
         */
        SparseArray<Fragment> arrRegisteredFragments = new SparseArray<Fragment>();



        public CalendarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns either a restored fragment or a new one from getItem,
            // so recording it here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            arrRegisteredFragments.put(position, fragment);
            return fragment;
        }

        //returning fragment for each tab
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Position 0 shows upcoming events and position 1 shows past events. getCount limits
            // the positions to these two, so the null default is never returned.
            switch(position){
                case 0:
                    fragment = CalendarNextEventsFragment.newInstance(null, null);
                    break;
                case 1:
                    fragment = CalendarPastEventsFragment.newInstance(null, null);
                    break;
            }
            return fragment;
        }

        //returns tab number
        @Override
        public int getCount() {
            return 2;
        }

        //returning title of tabs
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            // The titles follow the same position order as getItem.
            switch(position) {
                case 0:
                    title = Util.getString(R.string.calendar_next_title);
                    break;
                case 1:
                    title = Util.getString(R.string.calendar_past_title);
            }
            return title;
        }

        public Fragment getRegisteredFragment(int position) {
            // SparseArray.get returns null for a position that has no recorded fragment.
            return arrRegisteredFragments.get(position);
        }
    }

}
