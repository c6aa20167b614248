/*
 * Shows a list of events taken from Cache, fetches them through ServiceController when the cache
 * is empty, and lets the user filter the list or open one event's detail page. onCreateView builds
 * the view, adapter and listeners once and keeps the view in mainView, so later calls return the
 * same list. A fetch started there is answered in OnDataUpdated. That method can run only while
 * this fragment is registered for "event-list", from onResume until onDetach. It refills the
 * adapter from Cache and reruns applyFilters with the stored filter manager. applyFilters replaces
 * the adapter's items with a filtered, date-sorted copy of Cache, or the whole cache, and writes a
 * summary of the chosen filters into txtSelectedFilters.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.adapter.EventAdapter;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.FilterManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.ParentEvent;
import com.belvevia.Babylon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class EventsFragment extends Fragment implements DataListener {

    /**
     * Set from the host activity in onAttach and cleared in onDetach; both click handlers open
     * pages through it, so they depend on the fragment being attached.
     */
    private BBFragmentManager fragmentManager;
    EventAdapter mEventAdapter;
    /**
     * Holds the view built on the first onCreateView, so a later call returns it unchanged instead
     * of inflating a second list and sending a second request.
     */
    private View mainView;
    private RelativeLayout lyAnimationHolder;
    /**
     * Created only when the cache was empty at view creation, which is why OnDataUpdated checks it
     * for null before stopping it.
     */
    private LoadingAnimationManager animationManager;
    TextView txtSelectedFilters;
    /**
     * Null until applyFilters receives a non-null manager; from then on it keeps the last applied
     * filter, which OnDataUpdated reapplies after a reload.
     */
    private FilterManager.EventFilterManager eventFilterManager;
    private ListView lstEvents;

    /**
     * Stores the localized events title under the "title" argument key; the constructor itself
     * sets nothing.
     */
    public static EventsFragment newInstance() {
        EventsFragment fragment = new EventsFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.events_title));
        fragment.setArguments(args);

        return fragment;
    }

    public EventsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // Reusing the saved view keeps the adapter, listeners and any applied filter as they were
        // when the user left the page.
        if (mainView != null) {
            view = mainView;
        } else {
            view = inflater.inflate(R.layout.fragment_events, container, false);
            mainView = view;
            // A clickable root consumes touches that hit no child, so they do not reach views
            // lying behind this page.
            view.setClickable(true);

            txtSelectedFilters = (TextView) view.findViewById(R.id.text_selected_filters);
            lstEvents = (ListView) view.findViewById(R.id.events_list);
            lyAnimationHolder = (RelativeLayout) mainView.findViewById(R.id.events_fragment_loading_holder);

            // Opens the filter page with the filter last applied, so it shows that choice.
            view.findViewById(R.id.button_events_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentManager.openPage(EventFilterFragment.newInstance(eventFilterManager));
                }
            });

            lstEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToEventDetailFromEvents,
                            AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
                    // The row is read from the ListView rather than from Cache, so after filtering
                    // the position maps into the filtered list the adapter now holds.
                    Event ev = (Event)lstEvents.getItemAtPosition(position);
                    EventDetailFragment detailFragment = EventDetailFragment.newInstance(ev.getId(),ev.getTitle());
                    fragmentManager.openPage(detailFragment);
                }
            });

            mEventAdapter = new EventAdapter();

            lstEvents.setAdapter(mEventAdapter);


            // Both null and an empty list count as no cache; either one starts the loading
            // animation and a new request.
            if (Cache.getEvents() != null && Cache.getEvents().size() != 0) {
                List<Event> eventList = Cache.getEvents();

                if (eventList != null) // if events not null
                {
                    for (Event eve : eventList) {
                        mEventAdapter.addItem(eve);
                    }
                }
                mEventAdapter.notifyDataSetChanged();
            } else // not have cache
            {
                animationManager = new LoadingAnimationManager(getActivity(), lyAnimationHolder);
                animationManager.startAnimation();
                // Nothing is returned here; the adapter is filled later in OnDataUpdated, which
                // reads the list back from Cache.
                ServiceController.getEvents();
            }
        }

        return view;
    }

    /**
     * The tag is ignored, and data is only tested for null. Items come from Cache and replace what
     * the adapter holds, then the last applied filter runs on them.
     */
    @Override
    public void OnDataUpdated(String tag, Object data) {
        if (animationManager != null) {
            animationManager.stopAnimation();
        }

        // On failure the toast is shown and the adapter keeps whatever rows it already had.
        if (data == null) {
            Toast.makeText(Application.getContext(), Util.getString(R.string.events_cant_get_event_list), Toast.LENGTH_SHORT).show();
        }
        else {
            List<Event> arrEvents = Cache.getEvents();
            // A second answer (home and this page both asked) replaces the rows, not adds to them.
            mEventAdapter.setItems(new ArrayList<Event>());

            if (arrEvents != null) // if events not null
            {
                for (Event eve : arrEvents) {
                    mEventAdapter.addItem(eve);
                }
            }

            mEventAdapter.notifyDataSetChanged();
            // A filter chosen while the list was loading applies to it too.
            applyFilters(eventFilterManager);
        }
    }

    /**
     * Darkens the given view with a fixed color at 70 percent opacity.
     */
    private void addBackgroundMaskToTopBar(View view)
    {
        view.setBackgroundColor(Color.parseColor("#151515"));
        view.setAlpha(0.7f);
    }

    /**
     * Filters the cached events by up to four optional criteria taken from the given manager:
     * chosen parent events, a date-selection string, a minimum date and a maximum date. A null
     * manager does nothing and leaves the stored filter unchanged. With no criterion set, the
     * adapter gets the whole cache and the label is cleared. Otherwise each event must pass every
     * criterion it is tested on. The passing events are sorted by date-time and the label is
     * rebuilt as HTML.
     */
    public void applyFilters(FilterManager.EventFilterManager filterManager)
    {
        if (filterManager != null) {
            eventFilterManager = filterManager;
            String dateSelection = filterManager.getDateSelection();
            List<Event> parentEvents = filterManager.getParentEvents();
            Date minDate = filterManager.getMinDate();
            Date maxDate = filterManager.getMaxDate();

            if ((dateSelection != null && !dateSelection.isEmpty()) ||
                    (parentEvents != null && parentEvents.size() != 0) ||
                    (minDate != null || maxDate != null)) {
                List<Event> events = Cache.getEvents() != null ? Cache.getEvents() : new ArrayList<Event>();
                // The set keeps each event only once and drops the cache's order; the sort further
                // down puts the events back in order.
                HashSet<Event> filteredEvents = new HashSet<Event>();

                // A list not loaded yet counts as empty, because this loop is outside the try
                // block.
                for (Event e: events) {
                    ParentEvent pe;
                    Date eventDate;
                    // Each flag stays false until its criterion is either absent or met. The later
                    // checks also require the earlier flags, so an event passes only when all four
                    // are true.
                    boolean parentEventsCheck = false, dateSelectionCheck = false, minDateCheck = false, maxDateCheck = false;

                    try {
                        pe = e.getParentEvent();
                        // An event whose date string does not match this pattern throws here, and
                        // the catch below silently leaves it out of the result.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        eventDate = sdf.parse(e.getDate());

//
// Parent event check
//
                        if (pe != null) {
                            // Parent events match on id only, comparing each chosen event's id
                            // with the event's parent id.
                            for (Event parentEvent: parentEvents) {
                                if (parentEvent.getId().equals(pe.getId())) {
                                    parentEventsCheck = true;
                                    break;
                                }
                            }
                        }

                        // An empty or null parent selection means no parent filter, so every event
                        // passes this check.
                        if (parentEvents == null || parentEvents.size() == 0) {
                            parentEventsCheck = true;
                        }

//
// Date check
//

                        if (eventDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(eventDate);

                            final int month = cal.get(Calendar.MONTH);
                            final int year = cal.get(Calendar.YEAR);
                            // WEEK_OF_MONTH is counted within the month. For example, an event in
                            // week 2 of the current month, while today is in week 3, passes the
                            // month selection but not the week selection.
                            final int week = cal.get(Calendar.WEEK_OF_MONTH);

                            if (dateSelection != null && !dateSelection.isEmpty()) {
                                Date today = Calendar.getInstance().getTime();

                                Calendar currentCal = Calendar.getInstance();
                                currentCal.setTime(today);
                                final int todayMonth = currentCal.get(Calendar.MONTH);
                                final int todayYear = currentCal.get(Calendar.YEAR);
                                final int todayWeek = currentCal.get(Calendar.WEEK_OF_MONTH);

                                // The first selection string requires the same week of month,
                                // month and year as now; the second requires only the same month
                                // and year. Any other non-empty string leaves dateSelectionCheck
                                // false, so no event passes.
                                if (dateSelection.equals("Bu hafta")) {
                                    if (month == todayMonth && year == todayYear && week == todayWeek && parentEventsCheck) {
                                        dateSelectionCheck = true;
                                    }
                                } else if (dateSelection.equals("Bu ay")) {
                                    if (month == todayMonth && year == todayYear && parentEventsCheck) {
                                        dateSelectionCheck = true;
                                    }
                                }
                            } else {
                                dateSelectionCheck = true;
                            }

//
// Min date check
//
                            if (minDate != null) {
                                // Both bounds are inclusive. An event whose timestamp equals
                                // minDate passes, because compareTo returns 0.
                                if ((minDate.before(eventDate) || minDate.compareTo(eventDate) == 0) && parentEventsCheck && dateSelectionCheck) {
                                    minDateCheck = true;
                                }
                            } else {
                                minDateCheck = true;
                            }

//
// Max date check
//
                            if (maxDate != null) {
                                if ((maxDate.after(eventDate) || maxDate.compareTo(eventDate) == 0) && parentEventsCheck && dateSelectionCheck && minDateCheck) {
                                    maxDateCheck = true;
                                }
                            } else {
                                maxDateCheck = true;
                            }
                        }

                        if (parentEventsCheck && dateSelectionCheck && minDateCheck && maxDateCheck) {
                            filteredEvents.add(e);
                        }
                            } catch (Exception ex) { }
                        }

                if (filteredEvents != null) {
                    // The sort parses getDateTime, not the getDate value used for filtering, and
                    // puts earlier events first. If either value fails to parse, the comparator
                    // returns -1.
                    final SimpleDateFormat formatFromService = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    List<Event> filtereds = new ArrayList<>(filteredEvents);
                    Collections.sort(filtereds, new Comparator<Event>() {
                        @Override
                        public int compare(Event lhs, Event rhs) {
                            int result = -1;
                            try {
                                result = formatFromService.parse(lhs.getDateTime()).before(formatFromService.parse(rhs.getDateTime())) ? -1 : formatFromService.parse(lhs.getDateTime()).after(formatFromService.parse(rhs.getDateTime())) ? 1 : 0;
                            }
                            catch (Exception e)
                            {

                            }

                            return result;
                        }
                    });

                    mEventAdapter.setItems(filtereds);
                    // The adapter is set on the list again before the data-change notice, so the
                    // list redraws from the filtered items.
                    lstEvents.setAdapter(mEventAdapter);

                    ((EventAdapter)lstEvents.getAdapter()).notifyDataSetChanged();

                    // The label is cleared and then read back, so the summary is built starting
                    // from an empty string.
                    txtSelectedFilters.setText("");

                    String filterText = "";
                    filterText = txtSelectedFilters.getText().toString();

                    List<Event> pEventList = filterManager.getParentEvents();

                    // Titles are joined with a gray separator placed between them but not after
                    // the last one. For example, titles A and B give "A | B".
                    for(int i = 0; i < pEventList.size(); i++) {
                        Event pEvent = pEventList.get(i);
                        filterText += pEvent.getTitle();

                        if (i < parentEvents.size() - 1)
                            filterText += "<font color='#CCCCCC'>\t\t|\t\t</font>";
                    }

                    String filterDateSelection = filterManager.getDateSelection();

                    // A separator goes before the date selection only when at least one parent
                    // title came first.
                    if (filterDateSelection != null && !filterDateSelection.isEmpty()) {
                        if (pEventList.size() > 0) {
                            filterText += "<font color='#CCCCCC'>\t\t|\t\t</font>";
                        }
                        filterText += filterDateSelection;
                    }

                    Date filterMinDate = filterManager.getMinDate();
                    Date filterMaxDate = filterManager.getMaxDate();

                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");

                    // The date range gets a leading separator only if something is already in the
                    // text, so a summary holding only dates starts with no separator.
                    if (filterMinDate != null && (pEventList.size() > 0 || (filterDateSelection != null && !filterDateSelection.isEmpty()))) {
                        filterText += "<font color='#CCCCCC'>\t\t|\t\t</font>";
                    }

                    // The range is shown only when a minimum date exists; a maximum date alone
                    // adds no date text, even though it still filters.
                    if (filterMinDate != null) {
                        if (filterMaxDate == null) {
                            filterText += sdf.format(filterMinDate);
                        } else {
                            filterText += sdf.format(filterMinDate) + " - " + sdf.format(filterMaxDate);
                        }
                    }

                    txtSelectedFilters.setText(Html.fromHtml(filterText));
                }
            } else {

                // With no criteria, the adapter receives the cache list itself rather than a copy.
                mEventAdapter.setItems(Cache.getEvents());
                lstEvents.setAdapter(mEventAdapter);

                ((EventAdapter) lstEvents.getAdapter()).notifyDataSetChanged();

                txtSelectedFilters.setText("");
            }
        }
    }

    @Override
    public void onResume() {
        // The listener is added on every resume and removed only in onDetach, so OnDataUpdated can
        // still run while the fragment is paused.
        ServiceController.registerDataListener("event-list", this);
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenEvents);

        super.onResume();
    }

    /**
     * Forwards the uri to the host activity, and only while the fragment is attached.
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
            // The cast fails unless the host activity implements BBFragmentManager; the failure is
            // rethrown with a message naming the activity.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The listener is removed before super.onDetach and before fragmentManager is cleared, so
        // no later data answer reaches this detached fragment.
        ServiceController.unregisterDataListener("event-list", this);
        super.onDetach();
        fragmentManager = null;
    }

}
