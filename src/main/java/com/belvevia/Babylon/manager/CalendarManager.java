/*
 * Keeps one event's bookmark in step across three stores: rows in the app's SQLite store through
 * SQLiteManager, events in the device calendar through the CalendarContract provider, and the
 * server's list held in Cache. addEventToDB toggles an event in the local store by reading the
 * button's label, and returns an operation string that addEventToCalendar takes to insert or
 * delete the matching device event. syncCalendarEvents compares the cached server list with both
 * stores, then removes what the server no longer lists and adds what it does. Device events are
 * matched by title rather than by id, and every insert goes to the calendar with id 1.
 */
package com.belvevia.Babylon.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Button;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreference;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarManager {
	private Activity activity;
	private SQLiteManager dbManager;
	/**
	 * The button's label is the only record here of whether the event is stored; addEventToDB
	 * reads it to pick a branch and flips it after a successful change.
	 */
	private Button btnAddToCalendar;
	public CalendarManager(Activity activity, SQLiteManager dbManager, Button btnAddToCalendar){
		this.activity = activity;
		this.dbManager = dbManager;
		this.btnAddToCalendar = btnAddToCalendar;		
	}
	
	/**
	 * Returns "add" or "delete" when the store call succeeds, an empty string when it fails, and
	 * null when no button was given; addEventToCalendar acts only on "add" and "delete".
	 */
	public String addEventToDB(String eventId) {
		String operation = null;
		if(btnAddToCalendar == null) {
			operation = null;
		}		
		else {			
			// A label equal to the add text means the event isn't stored yet; any other label,
			// including one this class never set, takes the delete branch.
			if(btnAddToCalendar.getText().equals(Util.getString(R.string.event_detail_add_to_calendar))) {
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessEventAddedToCalendar, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeOther);
				// add to Calendar
				Event e = Cache.getEventDetail(eventId);
				SQLiteManager.CalendarEvent calendaEvent = new SQLiteManager.CalendarEvent();
				calendaEvent.setId(e.getId());
				calendaEvent.setImage(e.getImages().getLarge());
				calendaEvent.setStar("0");
				calendaEvent.setLevel(e.getLevel());
				if(e.getVenue() != null) {
					calendaEvent.setVenueTitle(e.getVenue().getTitle());
					calendaEvent.setVenueId(e.getVenue().getId());
				}
				calendaEvent.setDatetime(e.getDateTime());
				calendaEvent.setDescription(e.getDescription());
				calendaEvent.setTitle(e.getTitle());
				// The row copies the cached event's fields, so Cache must already hold the detail
				// for eventId.
				boolean success = dbManager.addCalendarEvent(calendaEvent); 
				if(success) {
					operation = "add";
					// The label changes only on success, so the next tap asks for the opposite
					// operation of the one that actually took effect.
					btnAddToCalendar.setText(R.string.event_detail_remove_from_calendar);
				}
				else {
					operation = "";
				}
			}
			else {
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessEventRemovedFromCalendar, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeOther);
				// delete from calendar
				boolean success = dbManager.deleteCalendarEvent(eventId);
				if(success){
					operation = "delete";
					btnAddToCalendar.setText(R.string.event_detail_add_to_calendar);
				}
				else {
					operation = "";
				}
			}
		}
		return operation;
	}
	

	/**
	 * Scans every row of the device's Events table and returns the _id of a row whose title equals
	 * eventTitle. It returns -1 when the query gives no cursor or throws, after showing the
	 * permission alert in the throwing case, and 0 when no title matches.
	 */
	public long getEventId(String eventTitle){
		ContentResolver cr = activity.getContentResolver();
	    String[] projection = new String[] { "_id", "title" };
	    Cursor calendarCursor = null;
	    try
	    {
		    // The projection argument is null, so all columns come back; the projection array only
		    // names the two columns looked up below.
		    calendarCursor = cr.query(CalendarContract.Events.CONTENT_URI, null,null, null, null);
		    if(calendarCursor == null) {
		    	return -1;
		    }
	    }
	    catch (Exception e) {
	    	 Application.getmMainActivity().showAlert(null, Util.getString(R.string.calendar_permission), Util.getString(R.string.alert_ok));
	    	 return -1;
		}	    
	    long calID = 0;
	    if (calendarCursor.moveToFirst()) 
	    {
	        int nameCol = calendarCursor.getColumnIndex(projection[1]);
	        int idCol = calendarCursor.getColumnIndex(projection[0]);
	        do 
	        {
	            String calName = calendarCursor.getString(nameCol);
	            String calID_string = calendarCursor.getString(idCol);
	 
	            // Only the exact title matches; with repeated titles the last matching row wins.
	            if (calName != null && calName.equals(eventTitle)) 
	            {
	                // The _id is read as text and parsed to a long.
	                calID = Long.parseLong(calID_string);
	             }
	        } while (calendarCursor.moveToNext());
	    }
	    calendarCursor.close();
	    return calID;
	   
	}
	
	/**
	 * Returns the titles of the events in calendar 1 in cursor order, duplicates kept. It returns
	 * null when the query gives no cursor or throws, and an empty list when that calendar has no
	 * events.
	 */
	public ArrayList<String> getCalendarEvents()
	{ 
		ArrayList<String> arrNames = new ArrayList<String>();
		
		String[] projection = new String[] { "_id", "title", "description", "dtstart" };
		Cursor calendarEventCursor = null;
		try
	    {
			ContentResolver cr = activity.getContentResolver();
			// The selection binds calendar_id to "1", the same calendar addEventToCalendar inserts
			// into, so only this app's target calendar is listed.
			calendarEventCursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, "calendar_id = ?", new String[] {"1" }, null);
		    if(calendarEventCursor == null){ 
		    	return null;
		    } 
	    }
	    catch (Exception e) {
	    	Application.getmMainActivity().showAlert(null, Util.getString(R.string.calendar_permission), Util.getString(R.string.alert_ok));	    	 
	    	return null;
		} 
		
		calendarEventCursor.moveToFirst();
			String[] columnNames = new String[calendarEventCursor.getCount()];
			
			// The loop runs getCount() times, so for an empty cursor the body never reads a row.
			for (int i = 0; i < columnNames.length; i++)
			{
				// Index 1 is "title" in the projection above.
				String title = calendarEventCursor.getString(1);
				arrNames.add(title);
				columnNames[i] = title;
				calendarEventCursor.moveToNext();
			}
			calendarEventCursor.close();
		

		return arrNames;
	}
	
	
	/**
	 * "add" inserts a device event for the cached event, with a reminder; "delete" removes device
	 * events whose title equals the cached event's title; any other value does nothing. Exceptions
	 * are caught inside each branch and not passed on.
	 */
	public void addEventToCalendar(String operationType, String eventId) {	
		if(operationType.equals("add")){
			Event e = Cache.getEventDetail(eventId);
			SimpleDateFormat formatToServer = new SimpleDateFormat("dd-MM-yyyy");
			Calendar calendar = Calendar.getInstance();
			try {
				// If this text can't be parsed as dd-MM-yyyy, parse throws and the catch below
				// ends the add before anything is inserted.
				calendar.setTime(formatToServer.parse(Util.GetPieceOfDateTime(e.getDateTime(),"dd-MM-yyyy")));
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				formatToServer.format(calendar.getTime());
				
				ContentResolver cr = activity.getContentResolver();
				ContentValues values = new ContentValues();
				
				// The pattern has no zone, so the service time is read in the device's default
				// zone, the same zone written to EVENT_TIMEZONE below.
				SimpleDateFormat formatFromService = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Calendar c = Calendar.getInstance();
				c.setTime(formatFromService.parse(e.getDateTime()));
				
				values.put(CalendarContract.Events.DTSTART, c.getTimeInMillis());
				// Start and end are the same instant, so the device event has zero length.
				values.put(CalendarContract.Events.DTEND, c.getTimeInMillis());
				values.put(CalendarContract.Events.TITLE, e.getTitle());
				values.put(CalendarContract.Events.DESCRIPTION, e.getDescription());
				// no location when the event has no venue or its venue isn't cached
				Venue venue = e.getVenue() == null ? null : Cache.getVenueDetail(e.getVenue().getId());
				values.put(CalendarContract.Events.EVENT_LOCATION, venue == null ? null : venue.getAddress());
				values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());			    
				values.put(CalendarContract.Events.CALENDAR_ID, 1); // first calendar
				values.put(CalendarContract.Events.HAS_ALARM, 1);
				
				// The returned Uri ends with the new event's id, and the reminder must be inserted
				// after it because it needs that id.
				Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
				
			    // get the event ID that is the last element in the Uri 
			    long eventID = Long.parseLong(uri.getLastPathSegment()); 	    
			    
			    //
			    // add reminder
			    //
			    ContentValues reminders = new ContentValues(); 
			   
			    reminders.put(CalendarContract.Reminders.MINUTES, 360); // put the reminder for 360 minutes or 6 hours .        
			    reminders.put(CalendarContract.Reminders.EVENT_ID, eventID); 
			    reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT); 
			    cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
			    
			  } catch (Exception ex) {
				  ex.getMessage();
			  }
		}						
		else if(operationType.equals("delete")) {			
			try {
				// With duplicate titles in the list, each match reruns getEventId, which finds a
				// still-remaining row. For example, two "Gala" events in calendar 1 give two
				// passes, and both rows are deleted.
				ArrayList<String> arrCalendarEvents = getCalendarEvents();
				
				if(arrCalendarEvents != null && arrCalendarEvents.size() > 0) {
					Event e = Cache.getEventDetail(eventId);
					for (String title : arrCalendarEvents) {				
						if(title.equals(e.getTitle())) {
							long calId = getEventId(title);
							Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calId);
							activity.getContentResolver().delete(deleteUri, null, null);
						}
					}					
				}	
			}
			catch(Exception ex) {
				
			}			
		}		
	}
	
	/*
	 * Get events from backend and compare with local db and calendar in the mobile device.
	 * What if user delete an event from calendar in the mobile device?	 	
	 */
		
	public List<DtoCrmMemberPreference> syncCalendarEvents() {
		// Returns the cached server list after reconciling, or null when the cache held no list or
		// an empty one.
		List<DtoCrmMemberPreference> apiEvents;
		// A present, non-empty server list means reconcile; otherwise the else branch below clears
		// every stored event.
		if(Cache.getCalendarEvents() != null && Cache.getCalendarEvents().EntityModel != null && Cache.getCalendarEvents().EntityModel.size() != 0) {
			apiEvents = Cache.getCalendarEvents().EntityModel;
			List<SQLiteManager.CalendarEvent> localEvents = dbManager.getAllCalendarEvents();
			ArrayList<String> phoneEvents = getCalendarEvents();
			
			// delete events from local db
			if(localEvents.size() > 0) {					
				for(int i = 0; i < apiEvents.size(); i++) {	
					String eventId = apiEvents.get(i).GenericId;
					Event e = Cache.getEventDetail(apiEvents.get(i).GenericId);
					String eventTitle = e.getTitle();
					// The inner check depends only on the stored row's id, looked up through
					// Cache.getCalendarEvent, not on the outer server entry.
					for(int j = 0; j < localEvents.size(); j++) {
						// Only a stored event that the server no longer lists goes, by its own id.
						if(Cache.getCalendarEvent(localEvents.get(j).getId()) == null){
							dbManager.deleteCalendarEvent(localEvents.get(j).getId());
						}
					}		
				}
			}
			
			// delete events from phone: localEvents still holds the rows stored before the sync
			if(phoneEvents != null) {					
				for(int i = 0; i < apiEvents.size(); i++) {	
					String eventId = apiEvents.get(i).GenericId;
					Event e = Cache.getEventDetail(apiEvents.get(i).GenericId);
					String eventTitle = e.getTitle();
					for(int k = 0; k < localEvents.size(); k++) {
						// Only a stored event that the server no longer lists goes; the listed ones
						// and the member's own phone events stay.
						if(Cache.getCalendarEvent(localEvents.get(k).getId()) == null){
							// Deletion from the device goes through addEventToCalendar, which
							// looks up the title in Cache.getEventDetail by this id.
							addEventToCalendar("delete", localEvents.get(k).getId());
						}
					}		
				}
			}
			
			
			// Both lists are reread so that the adding steps compare against the state left after
			// the deletions.
			localEvents = dbManager.getAllCalendarEvents();
			phoneEvents = getCalendarEvents();
			// add events to local db
			if(apiEvents.size() > localEvents.size()) {
				for(int i = 0; i < apiEvents.size(); i++) {	
					String eventId = apiEvents.get(i).GenericId;
					Event e = Cache.getEventDetail(eventId);
					// With an empty store, every listed event is stored.
					if(localEvents.size() == 0) {
						SQLiteManager.CalendarEvent calendaEvent = new SQLiteManager.CalendarEvent();
						calendaEvent.setId(e.getId());
						calendaEvent.setImage(e.getImages().getLarge());
						calendaEvent.setStar("0");
						calendaEvent.setLevel(e.getLevel());
						if(e.getVenue() != null) {
							calendaEvent.setVenueTitle(e.getVenue().getTitle());
							calendaEvent.setVenueId(e.getVenue().getId());
						}
						calendaEvent.setDatetime(e.getDateTime());
						calendaEvent.setDescription(e.getDescription());
						calendaEvent.setTitle(e.getTitle());
						dbManager.addCalendarEvent(calendaEvent);
					}
					else {
						for(int j = 0; j < localEvents.size(); j++) {
							// A row is added once for each stored row whose id differs from the
							// listed id. For example, with stored ids A and B and listed id A, one
							// add runs, caused by B's row.
							if(!localEvents.get(j).getId().equals(eventId)) {
								SQLiteManager.CalendarEvent calendaEvent = new SQLiteManager.CalendarEvent();
								calendaEvent.setId(e.getId());
								calendaEvent.setImage(e.getImages().getLarge());
								calendaEvent.setStar("0");
								calendaEvent.setLevel(e.getLevel());
								if(e.getVenue() != null) {
									calendaEvent.setVenueTitle(e.getVenue().getTitle());
									calendaEvent.setVenueId(e.getVenue().getId());
								}
								calendaEvent.setDatetime(e.getDateTime());
								calendaEvent.setDescription(e.getDescription());
								calendaEvent.setTitle(e.getTitle());
								dbManager.addCalendarEvent(calendaEvent);
							}
						}	
					}
				}
			}
			
			// add event to phone calendar, which may also hold the member's own events
			if(phoneEvents != null) {
				for(int i = 0; i < apiEvents.size(); i++) {	
					String eventId = apiEvents.get(i).GenericId;
					Event e = Cache.getEventDetail(eventId);
					String eventTitle = e.getTitle();
					// With no titles in calendar 1, every listed event is added to the device.
					if(phoneEvents.size() == 0){
						addEventToCalendar("add", eventId);
					}
					else {
						// once, and only when no phone event has its title yet
						if(!phoneEvents.contains(eventTitle)) {
							addEventToCalendar("add", eventId);
						}
					}
				}
			}
		}		
		else {
			// With no server list, each stored event is removed both from the store and, by title,
			// from the device.
			List<SQLiteManager.CalendarEvent> localEvents = dbManager.getAllCalendarEvents();
			if(localEvents != null && localEvents.size() > 0) {
				for(int i = 0; i < localEvents.size(); i++) {
					String eventId = localEvents.get(i).getId();
					String eventTitle = localEvents.get(i).getTitle();
					dbManager.deleteCalendarEvent(eventId);
					addEventToCalendar("delete", eventId);
				}
			}		
			apiEvents = null;
		}
		return apiEvents;  
	}
	
	
}
