// Stand-in for the phone's calendar provider (authority com.android.calendar): the
// CalendarContract.Events and CalendarContract.Reminders tables, kept in SQLite. The start and the
// tests register it with Robolectric.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarStandInProvider extends ContentProvider {

    private static final String EVENTS = "Events";
    private static final String REMINDERS = "Reminders";

    private static final int EVENTS_ALL = 1;
    private static final int EVENTS_ID = 2;
    private static final int REMINDERS_ALL = 3;
    private static final int REMINDERS_ID = 4;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only events and reminders are served; calendars, instances and every other calendar URI
        // fail here as unknown.
        sMatcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS_ALL);
        sMatcher.addURI(CalendarContract.AUTHORITY, "events/#", EVENTS_ID);
        sMatcher.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS_ALL);
        sMatcher.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDERS_ID);
    }

    private DbHelper mDbHelper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "calendar_standin.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + EVENTS + " ("
                    + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER, "
                    + Events.TITLE + " TEXT, "
                    + Events.DESCRIPTION + " TEXT, "
                    + Events.EVENT_LOCATION + " TEXT, "
                    + Events.EVENT_TIMEZONE + " TEXT, "
                    + Events.DTSTART + " INTEGER, "
                    + Events.DTEND + " INTEGER, "
                    + Events.HAS_ALARM + " INTEGER)");
            db.execSQL("CREATE TABLE " + REMINDERS + " ("
                    + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Reminders.EVENT_ID + " INTEGER, "
                    + Reminders.MINUTES + " INTEGER, "
                    + Reminders.METHOD + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case EVENTS_ALL:
            case EVENTS_ID:
                return EVENTS;
            case REMINDERS_ALL:
            case REMINDERS_ID:
                return REMINDERS;
            default:
                return null;
        }
    }

    private static void checkKnown(Uri uri, int match) {
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private static boolean byId(int match) {
        return match == EVENTS_ID || match == REMINDERS_ID;
    }

    /** For an .../# URI, narrows the selection to that row id (the id goes first in the args). */
    private static String withId(int match, String selection) {
        if (!byId(match)) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] withIdArgs(Uri uri, int match, String[] selectionArgs) {
        if (!byId(match)) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No READ_CALENDAR or WRITE_CALENDAR check is made in any method, unlike the platform
        // provider, which throws SecurityException without them.
        int match = sMatcher.match(uri);
        checkKnown(uri, match);
        Cursor cursor = mDbHelper.getReadableDatabase().query(table(match), projection,
                withId(match, selection), withIdArgs(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        if (match != EVENTS_ALL && match != REMINDERS_ALL) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Values are stored as given: there is no Calendars table and no required column, whereas
        // the platform provider refuses an event with no calendar id, start time or time zone.
        long id = mDbHelper.getWritableDatabase().insertOrThrow(table(match), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        checkKnown(uri, match);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = db.delete(table(match), withId(match, selection), withIdArgs(uri, match, selectionArgs));
        if (EVENTS.equals(table(match))) {
            // An event's reminders go with it.
            db.delete(REMINDERS, Reminders.EVENT_ID + " NOT IN (SELECT " + Events._ID + " FROM " + EVENTS + ")", null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        checkKnown(uri, match);
        int count = mDbHelper.getWritableDatabase().update(table(match), values,
                withId(match, selection), withIdArgs(uri, match, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case EVENTS_ALL:
                return "vnd.android.cursor.dir/event";
            case EVENTS_ID:
                return "vnd.android.cursor.item/event";
            case REMINDERS_ALL:
                return "vnd.android.cursor.dir/reminder";
            case REMINDERS_ID:
                return "vnd.android.cursor.item/reminder";
            default:
                return null;
        }
    }
}
