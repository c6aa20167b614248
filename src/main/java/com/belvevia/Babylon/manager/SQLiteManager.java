/*
 * Owns one SQLite table of saved calendar events, with the column names kept as constants. Add,
 * delete and list each open the database, do one operation and close it again, so no connection is
 * held between calls. Rows come back as CalendarEvent objects holding plain strings, with the id
 * column as the only key. A version change drops the table and all its rows.
 */
package com.belvevia.Babylon.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local table of the events the member added to the calendar. One row per event id.
 */
public class SQLiteManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "babylon.db";
    /**
     * Raising this number runs onUpgrade, which discards every stored event.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CALENDAR_EVENTS = "calendar_events";
    /**
     * The primary key; the replace-on-conflict in addCalendarEvent depends on it.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_STAR = "star";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_VENUE_TITLE = "venue_title";
    private static final String KEY_VENUE_ID = "venue_id";
    private static final String KEY_DATETIME = "datetime";
    private static final String KEY_DESCRIPTION = "description";

    public SQLiteManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, so star, level and datetime are stored as the strings given, and
        // ids are unique only by their exact text.
        db.execSQL("CREATE TABLE " + TABLE_CALENDAR_EVENTS + " ("
                + KEY_ID + " TEXT PRIMARY KEY, "
                + KEY_TITLE + " TEXT, "
                + KEY_IMAGE + " TEXT, "
                + KEY_STAR + " TEXT, "
                + KEY_LEVEL + " TEXT, "
                + KEY_VENUE_TITLE + " TEXT, "
                + KEY_VENUE_ID + " TEXT, "
                + KEY_DATETIME + " TEXT, "
                + KEY_DESCRIPTION + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table instead of migrating it: all saved events are lost on any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALENDAR_EVENTS);
        onCreate(db);
    }

    /**
     * Adding an event that is already stored replaces its row.
     */
    public boolean addCalendarEvent(CalendarEvent event) {
        ContentValues values = new ContentValues();
        // The private fields can be read directly because CalendarEvent is nested in this class. A
        // null field is stored as SQL NULL.
        values.put(KEY_ID, event.mId);
        values.put(KEY_TITLE, event.mTitle);
        values.put(KEY_IMAGE, event.mImage);
        values.put(KEY_STAR, event.mStar);
        values.put(KEY_LEVEL, event.mLevel);
        values.put(KEY_VENUE_TITLE, event.mVenueTitle);
        values.put(KEY_VENUE_ID, event.mVenueId);
        values.put(KEY_DATETIME, event.mDatetime);
        values.put(KEY_DESCRIPTION, event.mDescription);

        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_REPLACE deletes the row with the same id and inserts the new one, so a re-add
        // replaces every column. A result of -1 means the insert failed.
        long row = db.insertWithOnConflict(TABLE_CALENDAR_EVENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Closing after each call means the next call opens the database again.
        db.close();
        return row != -1;
    }

    /**
     * False when no row has this id.
     */
    public boolean deleteCalendarEvent(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // The id is passed as a bound argument, so its text needs no escaping.
        int count = db.delete(TABLE_CALENDAR_EVENTS, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
        return count > 0;
    }

    /**
     * Never null; empty when nothing is stored.
     */
    public List<CalendarEvent> getAllCalendarEvents() {
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();

        SQLiteDatabase db = getReadableDatabase();
        // All columns and all rows, with no selection and no ORDER BY, so the order of the rows is
        // not fixed.
        Cursor cursor = db.query(TABLE_CALENDAR_EVENTS, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            CalendarEvent event = new CalendarEvent();
            // Columns are found by name, so the order of the columns in the CREATE statement does
            // not matter here.
            event.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
            event.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
            event.setImage(cursor.getString(cursor.getColumnIndex(KEY_IMAGE)));
            event.setStar(cursor.getString(cursor.getColumnIndex(KEY_STAR)));
            event.setLevel(cursor.getString(cursor.getColumnIndex(KEY_LEVEL)));
            event.setVenueTitle(cursor.getString(cursor.getColumnIndex(KEY_VENUE_TITLE)));
            event.setVenueId(cursor.getString(cursor.getColumnIndex(KEY_VENUE_ID)));
            event.setDatetime(cursor.getString(cursor.getColumnIndex(KEY_DATETIME)));
            event.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
            events.add(event);
        }
        // The cursor and the database are closed only after every row has been copied into the
        // list.
        cursor.close();
        db.close();
        return events;
    }

    /**
     * One stored calendar event.
     */
    public static class CalendarEvent {
        /**
         * Set from the cursor in getAllCalendarEvents and read directly by addCalendarEvent; only
         * id and title have getters.
         */
        private String mId;
        private String mTitle;
        private String mImage;
        private String mStar;
        private String mLevel;
        private String mVenueTitle;
        private String mVenueId;
        private String mDatetime;
        private String mDescription;

        public CalendarEvent() {
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setImage(String image) {
            mImage = image;
        }

        public void setStar(String star) {
            mStar = star;
        }

        public void setLevel(String level) {
            mLevel = level;
        }

        public void setVenueTitle(String venueTitle) {
            mVenueTitle = venueTitle;
        }

        public void setVenueId(String venueId) {
            mVenueId = venueId;
        }

        public void setDatetime(String datetime) {
            mDatetime = datetime;
        }

        public void setDescription(String description) {
            mDescription = description;
        }
    }
}
