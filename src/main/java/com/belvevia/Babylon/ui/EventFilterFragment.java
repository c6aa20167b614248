/*
 * Builds a filter screen for events: a column of checkboxes with one per cached parent event plus
 * a leading catch-all box, two mutually exclusive period boxes, and start and end date fields
 * filled from date picker dialogs. A FilterManager.EventFilterManager given to newInstance is kept
 * in a static field and seeds the checked boxes and dates when the view is created. Checkbox
 * listeners keep the catch-all box and the per-event boxes consistent with each other. Pressing OK
 * builds a new EventFilterManager from the screen, pops this fragment off the back stack and hands
 * the result to the host activity through BBFragmentManager.applyEventFilter. Analytics events are
 * sent when the screen is resumed, cleared and applied.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.FilterManager;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.ParentEvent;
import com.belvevia.Babylon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventFilterFragment extends Fragment {
    /**
     * Host activity cast in onAttach and set to null in onDetach; it receives the built filter and
     * forwarded interactions.
     */
    private BBFragmentManager fragmentManager;
    private LinearLayout lyParentEvents;
    private CheckBox cbWeek;
    private CheckBox cbMonth;
    private Button btnClear;
    private Button btnOk;
    private CheckBox cbDate1;
    private CheckBox cbDate2;
    private TextView txtDate1;
    private TextView txtDate2;
    private EditText edtStartDate;
    private EditText edtEndDate;
    private DatePickerDialog dpdStart;
    private DatePickerDialog dpdEnd;
    /**
     * Static, so a single value is shared by every instance of this fragment; it is only read
     * here, and OK never writes back to it.
     */
    private static FilterManager.EventFilterManager mFilterManager;

    /**
     * Only the title string goes into the arguments bundle; the filter manager is stored in the
     * static field instead.
     */
    public static EventFilterFragment newInstance(FilterManager.EventFilterManager filterManager) {
        EventFilterFragment fragment = new EventFilterFragment();
        Bundle args = new Bundle();
        args.putString("title", Util.getString(R.string.events_filter_capitalized));
        mFilterManager = filterManager;
        fragment.setArguments(args);
        return fragment;
    }

    public EventFilterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept final because the Clear button's listener passes it to clearFilterItems.
        final View view = inflater.inflate(R.layout.fragment_event_filter, container, false);
        // A clickable root consumes touches, so they do not reach views underneath this fragment.
        view.setClickable(true);

        lyParentEvents = (LinearLayout) view.findViewById(R.id.layout_parent_events);
        cbWeek = (CheckBox) view.findViewById(R.id.check_event_filter_date1);
        cbMonth = (CheckBox) view.findViewById(R.id.check_event_filter_date2);
        btnClear = (Button) view.findViewById(R.id.button_event_filter_clear);
        btnOk = (Button) view.findViewById(R.id.button_event_filter_ok);
        // These look up the same ids as cbWeek and cbMonth, so cbDate1 and cbWeek are one
        // checkbox, and cbDate2 and cbMonth are the other.
        cbDate1 = (CheckBox) view.findViewById(R.id.check_event_filter_date1);
        cbDate2 = (CheckBox) view.findViewById(R.id.check_event_filter_date2);
        // These ids are the same ones later used for edtStartDate and edtEndDate, so clearing
        // these texts empties the two date fields.
        txtDate1 = (TextView) view.findViewById(R.id.text_event_filter_date1);
        txtDate2 = (TextView) view.findViewById(R.id.text_event_filter_date2);

        List<ParentEvent> arrParentEvents = Cache.getParentEvents();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Density times 160 gives a dpi value; for example 1.5 gives 240 (high), 2.0 gives 320
        // (extra high) and 3.0 gives 480, which falls to the last branch.
        int densityDpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        // The catch-all box is added first, so it is always child index 0; the listeners and the
        // OK loop rely on that position, and its "All" tag identifies it.
        final CheckBox cbAll = (CheckBox) inflater.inflate(R.layout.item_filter_venue, null, false);
        cbAll.setText("T\u00fcm\u00fc");
        cbAll.setTag("All");
        LinearLayout.LayoutParams layoutParamsAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsAll.setMargins(0, 10, 10, 0);
        cbAll.setLayoutParams(layoutParamsAll);
        // Left padding in raw pixels: 36 up to high density, 24 up to extra high, 12 above that.
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
            cbAll.setPadding(36, 0, 0, 0);
        else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
            cbAll.setPadding(24, 0, 0, 0);
        else
            cbAll.setPadding(12, 0, 0, 0);
        lyParentEvents.addView(cbAll);

        // No listeners are attached yet, so the setChecked calls in this loop do not cascade. With
        // an empty parent event list the loop body never runs and the catch-all box stays
        // unchecked.
        for (ParentEvent parentEvent : arrParentEvents) {
            CheckBox cb = (CheckBox) inflater.inflate(R.layout.item_filter_venue, null, false);
            cb.setText(parentEvent.getTitle());
            cb.setTag(parentEvent.getId());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 10, 0);
            cb.setLayoutParams(layoutParams);

            if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
                cb.setPadding(36, 0, 0, 0);
            else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
                cb.setPadding(24, 0, 0, 0);
            else
                cb.setPadding(12, 0, 0, 0);

            lyParentEvents.addView(cb);

            // When the saved manager has a non-empty parent event list, boxes whose id matches are
            // checked; with no manager or an empty list, the catch-all box is checked instead.
            if (mFilterManager != null) {
                if (mFilterManager.getParentEvents() != null && mFilterManager.getParentEvents().size() != 0) {
                    // Filtre çalışıyor.
                    for (Event pEv : mFilterManager.getParentEvents()) {
                        // The tag holds the parent event id, compared as a string with the saved
                        // Event's id.
                        if (cb.getTag().toString().equals(pEv.getId())) {
                            cb.setChecked(true);
                        }
                    }
                } else {
                    // Filtre çalışmıyor.
                    cbAll.setChecked(true);
                }
            } else {
                // Filtre ilk defa yapılıyor
                cbAll.setChecked(true);
            }
        }

        // Counted once after all boxes are added; every listener captures this count, so a box
        // added later would be outside their loops.
        final int cbChildrenCount = lyParentEvents.getChildCount();

        for (int i = 0; i < cbChildrenCount; i++) {
            final CheckBox cbThis = (CheckBox) lyParentEvents.getChildAt(i);

            cbThis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Rules: checking the catch-all unchecks every event box; unchecking it is
                    // undone when no event box is checked; checking an event box unchecks the
                    // catch-all; unchecking the last checked event box rechecks the catch-all.
                    if (cbThis.getTag().equals("All")) {  // "All" cb
                        if (isChecked) {    // "All" tiklanmis
                            // Starts at 1 to skip the catch-all itself. Each unchecked child fires
                            // its own listener, which finds the catch-all already checked, so
                            // setting it again causes no further event.
                            for (int j = 1 ; j < cbChildrenCount ; j++) {
                                CheckBox child = (CheckBox)lyParentEvents.getChildAt(j);
                                child.setChecked(false);
                            }
                        } else {    // "All" tiklanmasi kaldirilmis
                            int checkCount = 0;
                            for (int j = 1 ; j < cbChildrenCount ; j++) {
                                if (((CheckBox)lyParentEvents.getChildAt(j)).isChecked())
                                    checkCount++;
                            }

                            // Reached when an event box was just checked and unchecked the
                            // catch-all, so the count is positive and nothing changes; if the user
                            // unchecks the catch-all with no event box checked, it is checked
                            // again.
                            if (checkCount > 0)
                                // Checklenmis baska venue varmis
                                cbAll.setChecked(false);
                            else
                                // Baska venue yok. All check'i disaridan kaldirilamaz.
                                cbAll.setChecked(true);
                        }
                    } else {  // Diger cb'lerden biri
                        if (isChecked) {    // Bu cb tiklanmis
                            // This fires the catch-all listener with isChecked false, which counts
                            // this box and leaves the catch-all unchecked.
                            cbAll.setChecked(false);
                        } else {    // Bu cb'nin tiklanmasi kaldirilmis
                            int checkCount = 0;
                            for (int j = 1 ; j < cbChildrenCount ; j++) {
                                if (((CheckBox)lyParentEvents.getChildAt(j)).isChecked())
                                    checkCount++;
                            }

                            // Example: with two event boxes checked, unchecking one leaves a count
                            // of 1 and nothing happens; unchecking the second leaves 0 and the
                            // catch-all is checked.
                            if (checkCount == 0)
                                // Bu cb'nin tiklamasi kaldirildiysa ve secilmis baska cb yoksa "All" tiklansin.
                                cbAll.setChecked(true);
                        }
                    }
                }
            });
        }

        if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            cbWeek.setPadding(36, 0, 0, 0);
            cbMonth.setPadding(36, 0, 0, 0);
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            cbWeek.setPadding(24, 0, 0, 0);
            cbMonth.setPadding(24, 0, 0, 0);
        } else {
            cbWeek.setPadding(12, 0, 0, 0);
            cbMonth.setPadding(12, 0, 0, 0);
        }

        edtStartDate = (EditText) view.findViewById(R.id.text_event_filter_date1);
        edtEndDate = (EditText) view.findViewById(R.id.text_event_filter_date2);

        edtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dpdStart is assigned by setDateField during onCreateView, before any click on
                // this field can be delivered.
                dpdStart.show();
            }
        });

        edtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpdEnd.show();
            }
        });

        // Needs getActivity, which is set here because onCreateView runs after onAttach.
        setDateField();

        // Checking one period box unchecks the other; unchecking does nothing, so both may end up
        // unchecked.
        cbWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    cbMonth.setChecked(false);
                }
            }
        });

        cbMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    cbWeek.setChecked(false);
                }
            }
        });

        // Check date filters
        if (mFilterManager != null) {
            // Date selection
            if (mFilterManager.getDateSelection() != null && !mFilterManager.getDateSelection().isEmpty()) {
                // The saved selection is the checkbox label text, as OK stores it; a value
                // matching neither label leaves both boxes unchecked.
                if (mFilterManager.getDateSelection().equals(cbWeek.getText().toString()))
                    cbWeek.setChecked(true);

                if (mFilterManager.getDateSelection().equals(cbMonth.getText().toString()))
                    cbMonth.setChecked(true);
            }

            // Min and max date
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            // Dates are shown as dd.MM.yyyy, the same pattern the OK handler parses back.
            if (mFilterManager.getMinDate() != null) {
                edtStartDate.setText(sdf.format(mFilterManager.getMinDate()));
            }

            if (mFilterManager.getMaxDate() != null) {
                edtEndDate.setText(sdf.format(mFilterManager.getMaxDate()));
            }
        }

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilterItems(view);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh manager is built from the current screen state; the static field is left
                // unchanged.
                FilterManager.EventFilterManager filterManager = new FilterManager.EventFilterManager();

                // Collects one Event per checked event box, carrying the id from the tag and the
                // title from the label.
                List<Event> parentEvents = new ArrayList<>();

                // Index 1 skips the catch-all; when only it is checked the list stays empty, which
                // view creation treats as no event filter and checks the catch-all next time.
                for (int i = 1 ; i < lyParentEvents.getChildCount() ; i++) {
                    View cbView = lyParentEvents.getChildAt(i);
                    if (cbView instanceof CheckBox) {
                        // We have to skip first check box as it is "All".
                        CheckBox cb = (CheckBox)cbView;
                        if (cb.isChecked()) {
                            Event parentEvent = new Event();
                            parentEvent.setId(cb.getTag().toString());
                            parentEvent.setTitle(cb.getText().toString());
                            parentEvents.add(parentEvent);
                        }
                    }
                }

                filterManager.setParentEvents(parentEvents);

                // Month is written last and would win if both were checked, but the period
                // listeners keep at most one checked.
                if (cbWeek.isChecked()) {
                    filterManager.setDateSelection(cbWeek.getText().toString());
                }

                if (cbMonth.isChecked()) {
                    filterManager.setDateSelection(cbMonth.getText().toString());
                }

                // An empty field leaves the date unset, and text that fails to parse is dropped by
                // the empty catch, with the same result.
                if (edtStartDate.getText() != null && !edtStartDate.getText().toString().isEmpty()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    try {
                        Date date = sdf.parse(edtStartDate.getText().toString());
                        filterManager.setMinDate(date);
                    } catch (Exception ignored) {
                    }
                }

                if (edtEndDate.getText() != null && !edtEndDate.getText().toString().isEmpty()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    try {
                        Date date = sdf.parse(edtEndDate.getText().toString());
                        filterManager.setMaxDate(date);
                    } catch (Exception ignored) {
                    }
                }

                // Removes this fragment from the back stack synchronously, before the filter is
                // applied.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStackImmediate();

                // The host receives the freshly built manager; the static field here still holds
                // the one given to newInstance.
                fragmentManager.applyEventFilter(filterManager);

                AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessEventFilterFiltered, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeEventFilterChange);
            }
        });

        return view;
    }

    /**
     * Sends the cleaned analytics event, then unchecks every box. The listeners recheck the
     * catch-all: unchecking it alone rechecks it at once, and unchecking the last event box
     * rechecks it too, so it ends checked.
     */
    private void clearFilterItems(View v) {
        AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessEventFilterCleaned, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeEventFilterChange);
        for (int i = 0 ; i < lyParentEvents.getChildCount() ; i++) {
            View thisView = lyParentEvents.getChildAt(i);
            if (thisView instanceof CheckBox) {
                ((CheckBox)thisView).setChecked(false);
            }
        }

        // These are the week and month boxes, found under the same ids.
        cbDate1.setChecked(false);
        cbDate2.setChecked(false);

        // Empties the start and end date fields, since these views share their ids.
        txtDate1.setText("");
        txtDate2.setText("");
    }

    /**
     * Both dialogs open on today's date, not on the dates already in the fields; each writes its
     * chosen date back to its own field in dd.MM.yyyy form.
     */
    private void setDateField(){
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar newCalendar = Calendar.getInstance();

        dpdStart = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based as Calendar expects, so 0 is written as 01 by the MM
                // pattern; the current time of day stays in the Calendar but the pattern drops it.
                newDate.set(year, monthOfYear, dayOfMonth);
                edtStartDate.setText(sdf.format(newDate.getTime()));

            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        dpdEnd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                edtEndDate.setText(sdf.format(newDate.getTime()));

            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

    }

    /**
     * Forwards the uri to the host only while attached.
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
            // A failed cast is rethrown with a message naming the activity.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed, which checks for null, stops forwarding once the
        // fragment is detached.
        fragmentManager = null;
    }

    @Override
    public void onResume() {
        // Sends the opened event on every resume, before calling the superclass.
        AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessEventFilterOpened, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeEventFilterChange);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
