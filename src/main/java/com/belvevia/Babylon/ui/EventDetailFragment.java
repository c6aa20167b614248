/*
 * Shows one event's detail page, filled from Cache by the id passed to newInstance, and refills it
 * when ServiceController reports new data. onCreateView builds the view once and asks for the
 * event detail and related events. The answers come back through OnDataUpdated, which is
 * registered in onResume and unregistered in onDetach; they rebind the text, program rows, image,
 * gallery pager and related-event block. Buttons open the ticket URL in a browser, share the
 * event, add it to or remove it from the member calendar, or open the venue page. Page changes go
 * through the host activity, which onAttach stores as fragmentManager, so it is only usable while
 * the fragment is attached.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreference;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceResponse;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.CalendarManager;
import com.belvevia.Babylon.manager.SQLiteManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.Act;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.Gallery;
import com.belvevia.Babylon.service.dto.cms.Program;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EventDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class EventDetailFragment extends Fragment implements DataListener {

    /**
     * Bundle keys; ARG_ID carries the event id that every cache lookup in this class uses.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_TITLE = "title";
    /**
     * Event id read from the arguments in onCreate; it is the key for Cache.getEventDetail, the
     * service requests and the calendar calls.
     */
    private String mId;

	/**
	 * Host activity cast in onAttach and cleared in onDetach; every openPage call goes through it.
	 */
	private BBFragmentManager fragmentManager;

	private EventGalleryPagerAdapter mEventGalleryPagerAdapter;

	/**
	 * Refreshed from the cache by the buy and share clicks. The calendar click only reads it, so
	 * it may still be null there, in which case that click sends no analytics.
	 */
	private Event mEvent;
	// Every detail page on the back stack hears the calendar answers; only the one that asked acts
	private boolean mCalendarAsked;
	private Button btnBuyTicket; 	private Button btnShare; 		private Button btnVenue;
	private Button btnAddToCalendar;
	private ViewPager pgrGallery;
	private RelativeLayout lyMain;

	//program info views
	private LinearLayout lyProgramInfo;
	private TextView txtProgramTitle;
	private TextView txtProgramHour;

	//Related Events
	private View vwRelEvent;
    private LinearLayout lyRelEvent;
	private TextView txtRelEventTitle;
	private TextView txtRelEventVenue;
	private TextView txtRelEventDay;
	private TextView txtRelEventMonthYear;
	private TextView txtRelEventHour;
	private TextView txtRelEventDayofWeek;
	private ImageView imgRelEvent;

	private TextView txtEventTitle;
	private TextView txtEventVenue;
	private TextView txtType;
	private TextView txtEventDesc;
	private TextView txtEventDay;
	private TextView txtEventHour;
	private TextView txtEventMonthYear;
	private TextView txtEventDayofWeek;
	private ImageView imgEvent;
	private ImageView imgGallery;

	/**
	 * Root view kept across onCreateView calls, so a page that comes back from the back stack
	 * reuses its bound views instead of inflating and requesting again.
	 */
	private View mainView;

	private AlertViewManager alertViewManager;

	private CalendarManager calendarManager;
	
	private SQLiteManager dbManager;
	
    
	/**
	 * Sends the screen analytics event only if the detail is already cached for this id; on a
	 * first visit with an empty cache nothing is sent here.
	 */
	public static EventDetailFragment newInstance(String id, String title) {
	    EventDetailFragment fragment = new EventDetailFragment();
	    Bundle args = new Bundle();
	    args.putString(ARG_ID, id);
	    args.putString(ARG_TITLE, Util.getString(R.string.events_title));
	    
	    Event e = Cache.getEventDetail(id);
		if ( e != null ) {
			AnalyticsManager.getSharedManager()
					.sendAnalyticsEvent(AnalyticsManager.BBAnalyticsScreenEventDetailCategory, id, e.getTitle());
		}
	    fragment.setArguments(args);
	    
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	    	mId = getArguments().getString(ARG_ID);
	    }

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		
		
		View v;
		// A reused view already has its listeners and data, so the whole setup branch, including
		// the network requests, runs once per fragment instance.
		if ( mainView != null ) {
			v =  mainView;
		} else {
			v = inflater.inflate(R.layout.fragment_event_detail, container, false);
			mainView = v;
			// A clickable root consumes touches, so taps on empty parts of this page do not reach
			// views beneath it.
			v.setClickable(true);

			// The results arrive in OnDataUpdated under the tags "event-detail" and
			// "related-event-detail"; those listeners are registered in onResume.
			ServiceController.getEventDetail(mId);
			ServiceController.getRelatedEvents(mId);
		    btnBuyTicket = (Button) v.findViewById(R.id.button_event_detail_buy);
		    txtType = (TextView) v.findViewById(R.id.event_detail_type);
		    btnShare = (Button)v.findViewById(R.id.button_event_detail_share);
		    imgEvent = (ImageView)mainView.findViewById(R.id.event_detail_image);
		    btnAddToCalendar = (Button)v.findViewById(R.id.button_event_detail_calendar);
		    
		    // This database helper is handed to CalendarManager, which uses it to record calendar
		    // entries in handleCalendarResponse.
		    dbManager = new SQLiteManager(getActivity());

		    btnVenue = (Button) v.findViewById(R.id.button_event_detail_venue);

		    pgrGallery = (ViewPager)v.findViewById(R.id.pager_gallery);
		    txtEventTitle = (TextView) v.findViewById(R.id.event_detail_title);
		    txtEventVenue = (TextView) v.findViewById(R.id.event_detail_venue);
		    txtEventDesc = (TextView) v.findViewById(R.id.event_detail_desc);
		    txtEventDay = (TextView) v.findViewById(R.id.event_detail_day);
		    txtEventMonthYear = (TextView) v.findViewById(R.id.event_detail_date);
		    txtEventHour = (TextView) v.findViewById(R.id.event_detail_hour);
		    txtEventDayofWeek = (TextView) v.findViewById(R.id.event_detail_day_of_week);

			lyProgramInfo = (LinearLayout)v.findViewById(R.id.layout_event_program_info);

			txtRelEventTitle = (TextView)v.findViewById(R.id.event_detail_related_title);
			txtRelEventVenue = (TextView)v.findViewById(R.id.event_detail_related_venue);
			txtRelEventDay = (TextView)v.findViewById(R.id.event_detail_related_day);
			txtRelEventMonthYear = (TextView)v.findViewById(R.id.event_detail_related_monthyear);
			txtRelEventHour = (TextView)v.findViewById(R.id.event_detail_related_hour);
			txtRelEventDayofWeek = (TextView)v.findViewById(R.id.event_detail_related_dayofweek);
			imgRelEvent = (ImageView)v.findViewById(R.id.event_detail_related_image);
			lyRelEvent = (LinearLayout)v.findViewById(R.id.layout_event_detail_related);
			vwRelEvent = v.findViewById(R.id.event_detail_related_event_view);

			imgGallery = (ImageView)v.findViewById(R.id.event_gallery_image);
		
			lyMain = (RelativeLayout)v.findViewById(R.id.layout_event_detail_main);
		
			alertViewManager = new AlertViewManager(lyMain);

			calendarManager = new CalendarManager(getActivity(), dbManager, btnAddToCalendar);

			btnBuyTicket.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cache is read at click time, so the click acts on the newest detail even
					// if the view was bound before it arrived.
					mEvent = Cache.getEventDetail(mId);
					if ( mEvent != null && mEvent.getTicketUrl() != null && !mEvent.getTicketUrl().isEmpty() ) {
						String ticketUrl = mEvent.getTicketUrl();
						AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsBuyTicketCategory, mEvent.getId(), mEvent.getTitle());
						AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToBuyTicketFromEventDetail, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
						if (!ticketUrl.startsWith("http")) {
							ticketUrl = "http://" + ticketUrl;
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl));
						startActivity(browserIntent);
					}

				}
			});
			
			btnShare.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					mEvent = Cache.getEventDetail(mId);
					if ( mEvent != null ) {

                        // The image to share comes straight from a BitmapDrawable when the view
                        // holds one, and otherwise from Ion for that view; it stays null if
                        // imgEvent is null, and shareItem then gets null.
                        Bitmap bitmap = null;

                        if (imgEvent != null) {
                            if (imgEvent.getDrawable() instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable)imgEvent.getDrawable()).getBitmap();
                            }
                            else {
                                bitmap = Ion.with(imgEvent).getBitmap();
                            }
                        }


						AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsShareEventCategory, mEvent.getId(), mEvent.getTitle());

                        ShareManager.shareManager.shareItem(mEvent.getTitle(), mEvent.getWebUrl(), bitmap, null, ShareManager.BBShareType.BBShareTypeEventFromEventDetail);


					}

				}
			});



			btnAddToCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Set before the request so that handleCalendarResponse on this page acts on
					// the answer.
					mCalendarAsked = true;
					// The button's label holds the add/remove state: if it reads the "add" string
					// the click adds, and any other label removes.
					if ( btnAddToCalendar.getText().equals(Util.getString(R.string.event_detail_add_to_calendar))) {
						ServiceController.addMemberEvent(mId);
						if ( mEvent != null ) 
							AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsAddToCalendarCategory, mEvent.getId(), mEvent.getTitle());
					} else {
						ServiceController.removeMemberEvent(mId);
						if ( mEvent != null ) 
							AnalyticsManager.getSharedManager().sendAnalyticsEvent(AnalyticsManager.BBAnalyticsRemoveFromCalendarCategory, mEvent.getId(), mEvent.getTitle());
					}
				}
			});
			
			// A cached calendar entry for this event means it is already added, so the label
			// starts in the remove state.
			DtoCrmMemberPreference calendarEvent = Cache.getCalendarEvent(mId);
			if ( calendarEvent != null ) {
				btnAddToCalendar.setText(Util.getString(R.string.event_detail_remove_from_calendar));
			}

			btnVenue.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The venue page opens only when the event has a venue and that venue is also
					// in the venue-detail cache; updateEvent dims the button under the same
					// conditions.
					Event event = Cache.getEventDetail(mId);
					Venue ven = null;
					if ( event != null && event.getVenue() != null ) {
						ven = event.getVenue();
						ven = Cache.getVenueDetail(ven.getId());

						if ( ven != null ) {
							AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToVenueDetailFromEventDetail, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
							String venueId = ven.getId();
                            VenueDetailFragment venueDetailFragment = VenueDetailFragment.newInstance(venueId);
                            fragmentManager.openPage(venueDetailFragment);
						} 
					}
					
				}
			});

	        // The adapter reads the cache on each call, so it has 0 pages until the event detail
	        // with a gallery is cached.
	        mEventGalleryPagerAdapter = new EventGalleryPagerAdapter(); 
	        pgrGallery.setAdapter(mEventGalleryPagerAdapter);

			pgrGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetInPixel) {
				}

				@Override
				public void onPageScrollStateChanged(int pageIndex) {
				}
				// Called when a new page becomes selected.
				@Override
				public void onPageSelected(int pageIndex) {
					// Five indicator dots, one per page. Pages 0 to 3 light their own dot, and any
					// other position lights the fifth; since getCount caps pages at 5, that is
					// position 4.
					switch (pageIndex) {   
					case 0: {
						getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_white);
						getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
						break;
					}
					case 1: {
						getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_white);
						getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
						break;
					}
					case 2: {
						getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_white);
						getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
						break;
					}
					case 3: {
						getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_white);
						getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
						break;
					}
					default: {
						getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
						getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_white);
						break;
					}
					}           
				}  
			});

			// Binds whatever is cached now. With nothing cached updateEvent does nothing, and the
			// page fills in when "event-detail" arrives.
			updateEvent(Cache.getEventDetail(mId));
		}
		return v;
	}

	/**
	 * Only fades the button; it stays enabled, and its click handler checks the same condition and
	 * does nothing.
	 */
	private void  disableButton (Button button){
		button.setAlpha(0.2f);
	}
	
	/**
	 * A null event leaves the view as it was. A non-null event is expected to have a sub-category
	 * and images, since both are dereferenced without a check.
	 */
	private void updateEvent(Event e) {

		if ( e != null ) {

			txtEventTitle.setText(e.getTitle());
			Util.setTitleLength(txtEventTitle, 2, 21f);
			
			if ( e.getVenue()  != null) {
				txtEventVenue.setText(e.getVenue().getTitle());

				Venue ven = Cache.getVenueDetail(e.getVenue().getId());

				if(ven ==null){
					disableButton(btnVenue);
				}
			}
			else{
				disableButton(btnVenue);
			}
			
			if ( e.getTicketUrl() == null || e.getTicketUrl().isEmpty() ) {
				disableButton(btnBuyTicket);
			}
			
			txtType.setText(e.getSubCategory().getTitle().toUpperCase());
			txtEventDesc.setText(e.getDescription());
			// Four parts of the same date-time string: "dd" gives the day number, "MMM" the short
			// month, "HH:mm" the 24-hour time and "EEE" the short weekday, which is upper-cased.
			txtEventDay.setText(Util.GetPieceOfDateTime(e.getDateTime(), "dd"));
			txtEventMonthYear.setText(Util.GetPieceOfDateTime(e.getDateTime(), "MMM"));
			txtEventHour.setText(Util.GetPieceOfDateTime(e.getDateTime(), "HH:mm"));
			txtEventDayofWeek.setText(Util.GetPieceOfDateTime(e.getDateTime(), "EEE").toUpperCase());

			Program eventProgram = e.getProgram();
			// The rows are cleared first because updateEvent runs again when "event-detail"
			// arrives; without this the program rows would be added twice.
			lyProgramInfo.removeAllViews();
			if ( eventProgram != null ) {

				// A doors-open row comes first, then one row per act in list order, formatted as
				// type, " : ", then title; null acts are skipped.
				if ( eventProgram.getDoorsOpen() != null && !eventProgram.getDoorsOpen().isEmpty() ) {
					View prView = Application.getLayoutInflater().inflate(R.layout.item_event_program, null);
					((TextView)prView.findViewById(R.id.text_program_hour)).setText(Util.GetPieceOfDateTime(eventProgram.getDoorsOpen(), "HH:mm"));
					((TextView)prView.findViewById(R.id.text_program_title)).setText("Kapı Açılış");
					lyProgramInfo.addView(prView);
				}

				if ( eventProgram.getActs() != null ) {

					for (Act act : eventProgram.getActs()) {
						if (act != null) {
							View prView = Application.getLayoutInflater().inflate(R.layout.item_event_program, null);
							((TextView)prView.findViewById(R.id.text_program_hour)).setText(Util.GetPieceOfDateTime(act.getStartDate(), "HH:mm"));
							((TextView)prView.findViewById(R.id.text_program_title)).setText(act.getActType() + " : " + act.getTitle());
							lyProgramInfo.addView(prView);
						}
					}

				}

			}
			// The main image loads the extra-large size; the share button later takes its bitmap
			// from this view.
			Ion.with(imgEvent).load(e.getImages().getExtraLarge());
			
			// The related block is refreshed with each main-event update, and also on its own
			// "related-event-detail" tag.
			updateRelatedEvent();
		}


	}

	/**
	 * Shows only the first entry of Cache.getRelatedEvents, which takes no event id. The block is
	 * hidden when that list is null or empty, or when the first entry has no date-time.
	 */
	public void updateRelatedEvent() {

		Event rEvent = null;
        // Final copies of the related event's id and title, captured by the click listener below.
        final String rId;
        final String rTitle;
		List<Event> rEvents = Cache.getRelatedEvents();
		if ( rEvents != null && rEvents.size() > 0 )
			rEvent = rEvents.get(0);

		if ( rEvent != null && rEvent.getDateTime() != null) {

            rId = rEvent.getId();
            rTitle = rEvent.getTitle();

			vwRelEvent.setVisibility(View.VISIBLE);
			txtRelEventTitle.setText(rTitle);
			// With no venue, the venue text keeps whatever it held before.
			if ( rEvent.getVenue() != null ) {
				txtRelEventVenue.setText(rEvent.getVenue().getTitle());
			}
			txtRelEventDay.setText(Util.GetPieceOfDateTime(rEvent.getDateTime(), "dd"));
			txtRelEventMonthYear.setText(Util.GetPieceOfDateTime(rEvent.getDateTime(), "MMM"));
			txtRelEventHour.setText(Util.GetPieceOfDateTime(rEvent.getDateTime(), "HH:mm"));
			txtRelEventDayofWeek.setText(Util.GetPieceOfDateTime(rEvent.getDateTime(), "EEE").toUpperCase());
			Ion.with(imgRelEvent).load(rEvent.getImages().getExtraLarge());

            lyRelEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToRelatedEventDetailFromEventDetail, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
					// Opens a new detail page for the related event; that page makes its own
					// detail and related requests.
					EventDetailFragment detFragment = newInstance(rId, rTitle);
                    fragmentManager.openPage(detFragment);
                }
            });
		} else {
			vwRelEvent.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the answer to a calendar add or remove; operation is "add" or "remove" and picks the
	 * alert text.
	 */
	private void handleCalendarResponse (DtoCrmMemberPreferenceResponse response, String operation) {
		if (!mCalendarAsked) return;
		// Cleared at once so a later broadcast with the same tag does not show a second alert on
		// this page.
		mCalendarAsked = false;
		// Only status 200 counts as success; any other code shows the error alert for the
		// operation. A non-empty string from addEventToDB is passed with mId to
		// addEventToCalendar, and an empty one skips that step.
		if ( response.StatusCode == 200 ) {
			String result = calendarManager.addEventToDB(mId);
			if ( !result.isEmpty() ) {
				calendarManager.addEventToCalendar(result, mId);
			}
			if ( operation.equals("add")) {
                // Pressing OK on the "added" alert hides it and opens the calendar page through
                // the host.
                alertViewManager.showAlertWithCallback("", Util.getString(R.string.event_detail_added_to_calendar), Util.getString(R.string.alert_ok), new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        alertViewManager.hideAlert();
                        fragmentManager.openPage(CalendarFragment.newInstance());
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
			} else {
				alertViewManager.showAlert("", Util.getString(R.string.event_detail_removed_from_calendar), Util.getString(R.string.alert_ok));
			}
		} else {
			if ( operation.equals("add"))
				alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.event_detail_cannot_added_to_calendar), Util.getString(R.string.alert_ok));
			else
				alertViewManager.showAlert(Util.getString(R.string.error), Util.getString(R.string.event_detail_cannot_removed_from_calendar), Util.getString(R.string.alert_ok));
		}
	}   
	
    /**
     * Routes service broadcasts by tag. For the two calendar tags, data is cast to
     * DtoCrmMemberPreferenceResponse.
     */
    @Override
    public void OnDataUpdated (String tag, Object data) {
        if (tag.equals("event-detail")) {
        	updateEvent(Cache.getEventDetail(mId));
        	// Setting the adapter again makes the pager read getCount anew. Since getItemPosition
        	// returns POSITION_NONE, notifyDataSetChanged rebuilds every page from the fresh
        	// cache.
        	pgrGallery.setAdapter(mEventGalleryPagerAdapter);
        	mEventGalleryPagerAdapter.notifyDataSetChanged();
        } else if (tag.equals("related-event-detail")) {
        	updateRelatedEvent();
        } else if ( tag.equals("add-member-event")) {
        	handleCalendarResponse((DtoCrmMemberPreferenceResponse)data, "add");
        } else if ( tag.equals("remove-member-event")) {
        	handleCalendarResponse((DtoCrmMemberPreferenceResponse)data, "remove");
        }
    }
	
	/**
	 * Builds gallery pages on demand from the cached event's first gallery; it holds no list of
	 * its own.
	 */
	public class EventGalleryPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so a view matches its key only when
            // they are the same object.
            return arg0 == arg1;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {    
        	container.removeView((View)object);    
        }
        
        
        
        
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.include_event_gallery, null);
			
	    	// Reads the id from the arguments, which is the same value onCreate stored in mId.
	    	Event event = Cache.getEventDetail((String)getArguments().get(ARG_ID));
	    	if ( event != null ) {
	    		List	<Gallery> arrGallery = event.getGalleries();
	    		if ( arrGallery != null && arrGallery.size() > 0) {
	    			Gallery gallery = arrGallery.get(0);
	    			// Page n shows item n of the first gallery, up to 5. An event with no galleries
	    			// or an empty gallery list gives a page with nothing loaded.
	    			if (position < 5 && position < gallery.getItems().size()) {
	    				Ion.with((ImageView) view.findViewById(R.id.event_gallery_image)).load(gallery.getItems().get(position).getImages().getMedium());
		    			view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
		    			});
	    			}
	    			
	    		}
	    	}
			
			collection.addView(view);
			return view;
        }
        
        @Override
        public int getItemPosition (Object object) {
            // Treating every page as changed forces the pager to destroy and recreate pages when
            // data changes, so newly cached images replace empty pages.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The page count is the item count of the event's first gallery capped at 5, and 0
            // when the event or its galleries are missing. For example, 7 items give 5 pages.
            int upto = 0;
            Event event = Cache.getEventDetail(mId);

        	if (event == null || event.getGalleries() == null || event.getGalleries().size() == 0)
        		upto = 0;
        	else if (5>event.getGalleries().get(0).getItems().size())
        		upto = event.getGalleries().get(0).getItems().size();
        	else 
        		upto = 5;
            return upto;
        }
    }
	
	
	@Override
	public void onResume() {
		// Registration is undone in onDetach, not onPause, so a page stays subscribed and keeps
		// rebinding while another page covers it.
		ServiceController.registerDataListener("event-list", this);
		ServiceController.registerDataListener("related-event-detail", this);
		ServiceController.registerDataListener("event-detail", this);
		ServiceController.registerDataListener("add-member-event", this);
		ServiceController.registerDataListener("remove-member-event", this);
		AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenEventDetail);
		super.onResume();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
    /**
     * Forwards the URI to the host only while attached; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BBFragmentManager. Any other activity fails here with a
        // ClassCastException that names the activity.
        try {
			this.fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
		// Each tag registered in onResume is removed here, so a detached page gets no more
		// callbacks.
		ServiceController.unregisterDataListener("event-list", this);
		ServiceController.unregisterDataListener("related-event-detail", this);
		ServiceController.unregisterDataListener("event-detail", this);
		ServiceController.unregisterDataListener("add-member-event", this);
		ServiceController.unregisterDataListener("remove-member-event", this);
        super.onDetach();
        // Cleared after detaching so the fragment keeps no reference to the activity.
        fragmentManager = null;
    }

}
