/*
 * Holds the event list's filter choices in plain fields. One screen writes them through the
 * setters and another reads them back. Nothing here checks, copies or defaults a value, so every
 * field stays null until it is set, and a reader must treat null as no choice made.
 */
package com.belvevia.Babylon.manager;

import com.belvevia.Babylon.service.dto.cms.Event;

import java.util.Date;
import java.util.List;

/**
 * Holds the filter settings of the list pages.
 */
public class FilterManager {

    /**
     * The event list filter: EventFilterFragment fills it, EventsFragment.applyFilters reads it.
     * The date selection is the checked label ("Bu hafta" or "Bu ay"), the parent events carry
     * only id and title, and min and max are the days typed as dd.MM.yyyy.
     */
    public static class EventFilterManager {
        /**
         * Held as the label text itself rather than as a code; null until the filter screen checks
         * a label.
         */
        private String mDateSelection;
        private List<Event> mParentEvents;
        /**
         * The two range ends are held apart: nothing here checks that both are set or that the
         * minimum comes before the maximum.
         */
        private Date mMinDate;
        private Date mMaxDate;

        public EventFilterManager() {
        }

        public String getDateSelection() {
            return mDateSelection;
        }

        public void setDateSelection(String dateSelection) {
            mDateSelection = dateSelection;
        }

        public List<Event> getParentEvents() {
            return mParentEvents;
        }

        public void setParentEvents(List<Event> parentEvents) {
            mParentEvents = parentEvents;
        }

        public Date getMinDate() {
            return mMinDate;
        }

        public void setMinDate(Date minDate) {
            mMinDate = minDate;
        }

        public Date getMaxDate() {
            return mMaxDate;
        }

        public void setMaxDate(Date maxDate) {
            mMaxDate = maxDate;
        }
    }
}
