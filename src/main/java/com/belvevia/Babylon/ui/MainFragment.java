/*
 * Builds the home screen: a pager of this week's events with indicator circles, a featured coupon
 * card, the member's points total and tiles that open other pages. onCreate starts the data loads,
 * and onCreateView inflates the layout once and wires every tile to the host activity, which
 * onAttach stores as a BBFragmentManager. Results come back through OnDataUpdated, keyed by tag
 * strings that are registered in onResume and removed in onDetach. Weekly events are always read
 * from Cache, so the adapter, the circles and the label layout all agree with whatever the cache
 * holds at the moment.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.AnimationManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.service.dto.cms.CouponCampaign;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.TicketCoupon;
import com.belvevia.Babylon.service.dto.cms.TicketCouponResponse;
import com.belvevia.Babylon.service.dto.loyalty.TotalPoints;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

/**
 * DataListener lets ServiceController push results to this fragment, and OnDataUpdated acts on
 * four of the five tags it registers.
 */
public class MainFragment extends Fragment implements DataListener {

	private static final String ARG_PARAM1 = "title";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private ViewPager mViewPager;
	private EventPagerAdapter mEventPagerAdapter;

	/**
	 * Holds the inflated root view; onCreateView hands it back on later calls instead of inflating
	 * again.
	 */
	private View mainView;
	private BBFragmentManager fragmentManager;

	private RelativeLayout lyMain;

	/**
	 * circleCount is the number of indicator views in llCircle, and eventCount is the size of the
	 * weekly list; onPageSelected recolors circles only once eventCount is above zero.
	 */
	private int circleCount = 0;
	private int eventCount = 0;
	/**
	 * Side length of each indicator circle in pixels, computed from 12 dp in updateEventCircles.
	 */
	private int circleDimension = 0;

	private LinearLayout llCircle;

	private RelativeLayout lyEvents;

	private RelativeLayout lyVenues;
	private AlertViewManager alertViewManager;
	private LoadingAnimationManager loadingAnimationManager;

	private RelativeLayout lyPoints;

	private TextView txtEventsOfTheWeek;
	/**
	 * Type labels of the pager pages, collected by the adapter so relayoutEventTypes can move them
	 * when the weekly title wraps; a fresh list is made whenever the pages are rebuilt.
	 */
	private ArrayList<TextView> arrEventsOfTheWeek;
	/**
	 * Top margins in dp for the type label when the weekly title takes one line or more than one;
	 * at density 2.0 they become 84 px and 124 px.
	 */
	private final float singleLineEventTypeDp = 42.f;
	private final float doubleLineEventTypeDp = 62.f;

	private RelativeLayout lyExplore;

	private RelativeLayout lyFriends;

	private RelativeLayout lyRadioActivator;

	private RelativeLayout lyCampaigns;

	private RelativeLayout lyCalendar;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment MainFragment.
	 */
	public static MainFragment newInstance(String param1, String param2) {
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		args.putString(ARG_PARAM1, "___PRAGMA_NO_TITLE___");
		fragment.setArguments(args);
		return fragment;
	}

	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are absent when the fragment is built with the plain constructor, so both
		// fields then stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

		// Starts the home screen loads when the fragment is created; coupon and points results are
		// handled in OnDataUpdated under coupon-list and total-points.
		ServiceController.getVenues();
		ServiceController.getNews();
		ServiceController.getAvailableTicketCoupons();
		ServiceController.getTotalPoints();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning the cached view keeps the pager, circles and click listeners from being built
		// twice; mainView is never cleared, so one view serves the whole life of this instance.
		if (mainView != null)
			return mainView;

		View v = inflater.inflate(R.layout.fragment_main, container, false);

		mainView = v;
		// A clickable root consumes touches on empty areas, so they do not fall through to views
		// underneath.
		mainView.setClickable(true);

		SpotifyPlayerManager.getInstance().mainFragment = this;

		lyMain = (RelativeLayout) mainView.findViewById(R.id.main_layout_holder);
		alertViewManager = new AlertViewManager(lyMain);
		loadingAnimationManager = new LoadingAnimationManager(getActivity(), lyMain);

		txtEventsOfTheWeek = (TextView) v.findViewById(R.id.main_events_of_the_week_title);
		// The title's line count is only known after layout, so the type labels are repositioned
		// every time the title is laid out again.
		txtEventsOfTheWeek.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				relayoutEventTypes();
			}
		});
		AnimationManager animationManager = new AnimationManager(getActivity());
		if (animationManager.isAnimationRunning())
			animationManager.stopAnimation();
		getActivity().findViewById(R.id.top_bar).setVisibility(View.VISIBLE);

		// Looked up only once, so the same circle container is reused on later calls.
		if (llCircle == null)
			llCircle = (LinearLayout) v.findViewById(R.id.layout_pager_circles);

		mEventPagerAdapter = new EventPagerAdapter();
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		// Keeps up to five pages on each side of the current page alive, so their views and
		// collected labels stay in place while swiping.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setAdapter(mEventPagerAdapter);

		// Events are requested only when nothing is cached and no request is already flagged; in
		// every other case the pager and circles are rebuilt from whatever the cache holds.
		if (Cache.getEvents() == null && !ServiceController.eventsWanted)
			ServiceController.getEvents();
		else {
			mEventPagerAdapter.notifyDataSetChanged();
			arrEventsOfTheWeek = new ArrayList<>();
			updateEventCircles();
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The circle whose index matches the page turns white and all others turn black;
				// with 3 events there are 4 pages and 4 circles, and selecting page 3, the
				// all-events page, whitens the last one.
				if (eventCount > 0) {
					for (int i = 0; i < circleCount; i++) {
						View circleView = llCircle.getChildAt(i);
						if (i == position) {
							circleView.setBackgroundResource(R.drawable.pager_circle_white);
						} else {
							circleView.setBackgroundResource(R.drawable.pager_circle_black);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Get all events button
		lyEvents = (RelativeLayout) mainView.findViewById(R.id.home_all_events);
		// Each tile below first sends an analytics event, then opens its page through
		// fragmentManager, which is set in onAttach and cleared in onDetach.
		lyEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToEventsFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(EventsFragment.newInstance());
			}

		});

		// Venues button
		lyVenues = (RelativeLayout) mainView.findViewById(R.id.home_venues);
		lyVenues.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToVenuesFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(VenuesFragment.newInstance());
			}

		});

		// Points
		lyPoints = (RelativeLayout) mainView.findViewById(R.id.home_points);
		lyPoints.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToViewBarcodeFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(DisplayBarcodeFragment.newInstance("message", "barcode"));
			}

		});

		// Explore
		lyExplore = (RelativeLayout) mainView.findViewById(R.id.home_news);
		lyExplore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToNewsFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(NewsFragment.newInstance());
			}

		});

		// Friends
		lyFriends = (RelativeLayout) mainView.findViewById(R.id.home_friends);
		lyFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToFriendsFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(FriendsFragment.newInstance());
			}

		});

		// Campaigns
		lyCampaigns = (RelativeLayout) mainView.findViewById(R.id.home_campaigns);
		lyCampaigns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToCampaignsFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(CampaignsFragment.newInstance(null, null));
			}

		});

		// Calendar
		lyCalendar = (RelativeLayout) mainView.findViewById(R.id.home_calendar);
		lyCalendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// BBAnalytics Start
				AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
						AnalyticsManager.BBAnalyticsProcessGoToCalendarFromHome,
						AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
				// BBAnalytics End
				fragmentManager.openPage(CalendarFragment.newInstance());
			}
		});

		// Radio activator
		lyRadioActivator = (RelativeLayout) v.findViewById(R.id.home_radio_activator);
		// Hides the activator bar, then asks the host, which must be a MainActivity for the cast
		// to work, to show the full player with animation.
		lyRadioActivator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideRadioActivator();
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.setRadioState(RadioManager.BBPlayerState.FULL, RadioManager.BBAnimatedStyle.ANIMATED);
			}

		});

		return v;
	}

	/**
	 * Adds one circle for each weekly event plus one for the trailing all-events page, with only
	 * the first one white. It builds them only while llCircle is empty, so repeated calls never
	 * add more; with 4 events it adds 5 circles, each 12 dp square. When nothing is cached,
	 * nothing changes.
	 */
	public void updateEventCircles() {
		if (Cache.getWeeklyEvents() != null) {
			circleCount = llCircle.getChildCount();
			eventCount = Cache.getWeeklyEvents().size();
			circleDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this
					.getActivity().getResources().getDisplayMetrics()); // 12 dp
			if (circleCount == 0) {
				for (int i = 0; i < eventCount + 1; i++) {
					View circleView;
					if (i == 0)
						circleView = Application.getLayoutInflater().inflate(
								R.layout.item_pager_circle_white, null);
					else
						circleView = Application.getLayoutInflater().inflate(
								R.layout.item_pager_circle_black, null);
					LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(circleDimension, circleDimension);
					// The 8 here is raw pixels, not dp, so the gap between circles changes with
					// screen density.
					llParams.setMargins(0, 0, 8, 0);
					circleView.setLayoutParams(llParams);
					llCircle.addView(circleView);
				}
				circleCount = llCircle.getChildCount();
			}
		}
	}

	/**
	 * Returns true only when an alert was active and this call hid it, and false otherwise,
	 * leaving the screen untouched.
	 */
	public boolean hideAlert() {
		if (!AlertViewManager.isActive)
			return false;
		alertViewManager.hideAlert();
		return true;
	}

	@Override
	public void OnDataUpdated(String tag, Object data) {
		// Each tag refreshes one part of the screen; any tag not listed here is ignored.
		if (tag.equals("event-list")) {

			// A null event list only shows a toast, and the pager keeps its current pages.
			if (data == null)
				Toast.makeText(Application.getContext(), Util.getString(R.string.events_cant_get_event_list),
						Toast.LENGTH_SHORT).show();
			else {
				// The label list is replaced before the refresh because POSITION_NONE makes every
				// page re-instantiate, and instantiateItem appends each new page's label to this
				// list.
				arrEventsOfTheWeek = new ArrayList<>();
				mEventPagerAdapter.notifyDataSetChanged();
				updateEventCircles();
			}

		} else if (tag.equals("coupon-list")) {
			// Only the first campaign is shown; a null or empty list hides the whole card by
			// hiding the parent of event_coupon.
			List<CouponCampaign> couponList = Cache.getCoupons();
			if (couponList != null && couponList.size() != 0) {
				final CouponCampaign coupon = couponList.get(0);
				setCouponView(coupon);
			} else
				((LinearLayout) mainView
						.findViewById(R.id.event_coupon).getParent())
						.setVisibility(View.GONE);

		} else if (tag.equals("total-points"))
			setTotalPoints((TotalPoints) data, null);
		else if (tag.equals("claim-coupon")) {
			// Stops the spinner that the claim button started, whatever the result. A null
			// response, a missing code or an empty code all lead to the error alert.
			loadingAnimationManager.stopAnimation();
			final TicketCoupon ticketCoupon = data == null ? null : ((TicketCouponResponse) data).data;
			if (ticketCoupon == null || ticketCoupon.code == null || ticketCoupon.code.isEmpty())
				alertViewManager.showAlert(Util.getString(R.string.error),
						Util.getString(R.string.coupon_popup_no_code),
						Util.getString(R.string.alert_ok));
			else
				alertViewManager.showTicketCode(ticketCoupon.code, ticketCoupon.message,
						ticketCoupon.code, ticketCoupon.ticketUrl, getContext());
		}
	}

	/**
	 * Fills the coupon card from one campaign, making each date field from the same dateTime with
	 * a different pattern. The card is made visible only after it is filled. The claim button
	 * starts the spinner and sends the claim with the member's guid, and the claim-coupon result
	 * stops it again. Both the detail button and the info area open event detail, using the coupon
	 * id as the event id.
	 */
	private void setCouponView(final CouponCampaign coupon) {
		TextView tvCouponTitle = (TextView) mainView.findViewById(R.id.text_coupon_title);
		TextView tvCouponVenue = (TextView) mainView.findViewById(R.id.text_coupon_venue);
		TextView tvCouponHour = (TextView) mainView.findViewById(R.id.text_coupon_hour);
		TextView tvCouponDay = (TextView) mainView.findViewById(R.id.text_coupon_day);
		TextView tvCouponDay2 = (TextView) mainView.findViewById(R.id.text_coupon_day2);
		TextView tvCouponMonth = (TextView) mainView.findViewById(R.id.text_coupon_month);
		ImageView imgCoupon = (ImageView) mainView.findViewById(R.id.image_coupon);
		RelativeLayout lyCouponInfo = (RelativeLayout) mainView.findViewById(R.id.layout_event_coupon_info);
		Button btnCouponClaim = (Button) mainView.findViewById(R.id.coupon_claim_button);
		Button btnCouponDetail = (Button) mainView.findViewById(R.id.coupon_event_detail_button);

		tvCouponTitle.setText(coupon.title);
		tvCouponVenue.setText(coupon.venue);
		tvCouponHour.setText(Util.GetPieceOfDateTime(coupon.dateTime, "HH:mm"));
		tvCouponDay.setText(Util.GetPieceOfDateTime(coupon.dateTime, "dd"));
		// The day name comes from the EEE pattern and is upper-cased for display.
		tvCouponDay2.setText(Util.GetPieceOfDateTime(coupon.dateTime, "EEE").toUpperCase());
		tvCouponMonth.setText(Util.GetPieceOfDateTime(coupon.dateTime, "MMM"));
		// The campaign id is stored as the info area's tag, so it travels with that view.
		lyCouponInfo.setTag(coupon.id);
		Ion.with(imgCoupon).load(
				"http://api.images.example/images/event/" + coupon.imageCode
						+ "/extraLarge.png");

		((LinearLayout) mainView
				.findViewById(R.id.event_coupon).getParent()).setVisibility(View.VISIBLE);

		btnCouponClaim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingAnimationManager.startAnimation();
				ServiceController.claimTicketCoupon(coupon.id,
						LoyaltyServiceClient.getMember().EntityModel.MemberGuid);
			}
		});

		btnCouponDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String eventId = coupon.id;
				String eventTitle = coupon.title;
				fragmentManager.openPage(EventDetailFragment.newInstance(
						eventId, eventTitle));
			}
		});

		lyCouponInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String eventId = coupon.id;
				String eventTitle = coupon.title;
				fragmentManager.openPage(EventDetailFragment.newInstance(
						eventId, eventTitle));
			}
		});
	}

	/**
	 * A null view falls back to the fragment's current view; when there is no view or no points,
	 * nothing is shown. The value displayed is the experience-point total.
	 */
	private void setTotalPoints(TotalPoints totalPoints, View view) {
		if (view == null)
			view = getView();

		if (view == null || totalPoints == null)
			return;

		((TextView) view.findViewById(R.id.home_points_value)).setText(String.valueOf(totalPoints.getTotalExpPoint()));
	}

	/**
	 * Sets every collected label's top margin to 42 dp when the weekly title fits on one line and
	 * to 62 dp otherwise. The left margin is kept and the right and bottom margins become zero; at
	 * density 3.0 the top is 126 or 186 px. If no label list exists yet, it returns at once.
	 */
	private void relayoutEventTypes() {
		if (arrEventsOfTheWeek == null)
			return;

		float dp = Application.getContext().getResources().getDisplayMetrics().density;

		for (TextView txtEventPageType : arrEventsOfTheWeek) {
			if (txtEventsOfTheWeek.getLineCount() == 1) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)txtEventPageType.getLayoutParams();
				params.setMargins(params.leftMargin, (int)(singleLineEventTypeDp * dp), 0, 0);
			} else {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)txtEventPageType.getLayoutParams();
				params.setMargins(params.leftMargin, (int)(doubleLineEventTypeDp * dp), 0, 0);
			}
		}
	}

	/**
	 * Shows one page for each weekly event plus a trailing all-events page; with no cached events
	 * the count is 1 and that one page is inflated without any content set.
	 */
	public class EventPagerAdapter extends PagerAdapter {
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager discard and recreate every page on
			// notifyDataSetChanged, so the pages always follow the current cache.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return Cache.getWeeklyEvents() == null ? 1 : Cache.getWeeklyEvents().size()+1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own root view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Inflated with no parent and added to the collection at the end, so event pages and
			// the trailing page are handled the same way.
			View view = inflater.inflate(R.layout.include_event_page, null);
			if (Cache.getWeeklyEvents() != null) {
				final TextView txtTitle = (TextView) view.findViewById(R.id.event_page_title);
				final TextView txtType = (TextView) view.findViewById(R.id.event_page_type);
				final TextView txtVenue = (TextView) view.findViewById(R.id.event_page_venue);
				final TextView txtDay = (TextView) view.findViewById(R.id.event_page_day);
				final TextView txtDate = (TextView) view.findViewById(R.id.event_page_date);
				final TextView txtDayOfTheWeek = (TextView) view.findViewById(R.id.event_page_day_of_week);
				final TextView txtHour = (TextView) view.findViewById(R.id.event_page_hour);
				final ImageView imgEvent = (ImageView) view.findViewById(R.id.event_page_image);

				final TextView txtAllEvents = (TextView) view.findViewById(R.id.event_page_all_events);
				final ImageView imgLabel = (ImageView) view.findViewById(R.id.event_page_label_image);
				final LinearLayout lyHour = (LinearLayout) view.findViewById(R.id.event_page_hour_image);
				final View vwSeparator = view.findViewById(R.id.event_page_separator_view);
				final View vwImageMask = view.findViewById(R.id.event_page_image_mask);

				// Positions below the list size are event pages; the one position equal to the
				// size is the trailing all-events page.
				if (position < Cache.getWeeklyEvents().size()) {
					final Event event = Cache.getWeeklyEvents().get(position);

					// Event pages get a more opaque mask over the image than the trailing page.
					vwImageMask.setBackgroundColor(Color.parseColor("#a1151515"));

					final TextView txtEventPageType = (TextView)view.findViewById(R.id.event_page_type);
					// The label is recorded so relayoutEventTypes can move it later when the
					// title's line count changes.
					arrEventsOfTheWeek.add(txtEventPageType);

					// Only the multi-line case is applied here; a one-line title leaves the
					// layout's own margin until relayoutEventTypes runs.
					if (txtEventsOfTheWeek.getLineCount() != 1) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)txtEventPageType.getLayoutParams();
						params.setMargins(params.leftMargin, Util.getPx(doubleLineEventTypeDp), 0, 0);
					}

					// Every field is cleared first and set only when its data exists, so a missing
					// subcategory, venue or date leaves that field blank.
					txtTitle.setText("");
					txtType.setText("");
					txtVenue.setText("");
					txtDay.setText("");
					txtDate.setText("");
					txtDayOfTheWeek.setText("");
					txtHour.setText("");

					txtTitle.setText(event.getTitle());
					if (event.getSubCategory() != null
							&& event.getSubCategory().getTitle() != null)
						txtType.setText(event.getSubCategory().getTitle().toUpperCase());
					if (event.getVenue() != null)
						txtVenue.setText(event.getVenue().getTitle());

					if (event.getDateTime() != null) {
						txtDay.setText(Util.GetPieceOfDateTime(
								event.getDateTime(), "dd"));
						txtDate.setText(Util.GetPieceOfDateTime(
								event.getDateTime(), "MMM"));
						txtDayOfTheWeek.setText(Util.GetPieceOfDateTime(
								event.getDateTime(), "EEE"));
						txtHour.setText(Util.GetPieceOfDateTime(
								event.getDateTime(), "HH:mm"));
					}

					Ion.with(imgEvent).load(
							event.getImages().getExtraLarge());

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// BBAnalytics Start
							AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
									AnalyticsManager.BBAnalyticsProcessGoToEventDetailFromHome,
									AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
							// BBAnalytics End
							EventDetailFragment f = EventDetailFragment.newInstance(event.getId(), event.getTitle());
							fragmentManager.openPage(f);
						}
					});
				} else {
					// The trailing page hides every event field and shows only the all-events
					// text; tapping it opens the events list, as the events tile does.
					vwImageMask.setBackgroundColor(Color.parseColor("#20151515"));

					txtTitle.setVisibility(View.GONE);
					txtType.setVisibility(View.GONE);
					txtVenue.setVisibility(View.GONE);
					txtDay.setVisibility(View.GONE);
					txtDate.setVisibility(View.GONE);
					txtDayOfTheWeek.setVisibility(View.GONE);
					txtHour.setVisibility(View.GONE);
					imgLabel.setVisibility(View.GONE);
					lyHour.setVisibility(View.GONE);
					vwSeparator.setVisibility(View.GONE);
					txtAllEvents.setVisibility(View.VISIBLE);

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// BBAnalytics Start
							AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(
									AnalyticsManager.BBAnalyticsProcessGoToEventsFromHome,
									AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeHome);
							fragmentManager.openPage(EventsFragment.newInstance());
						}
					});
				}
			}

			collection.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added, which is also the object passed in.
			container.removeView((View) object);
		}

	}

	@Override
	public void onResume() {
		// Listeners are added on every resume and removed only in onDetach, so results still
		// arrive while the fragment is paused.
		ServiceController.registerDataListener("event-list", this);
		ServiceController.registerDataListener("qrcode-image", this);
		ServiceController.registerDataListener("total-points", this);
		ServiceController.registerDataListener("coupon-list", this);
		ServiceController.registerDataListener("claim-coupon", this);
		// BBAnalytics Start
		AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenHome);
		// BBAnalytics End

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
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
			// The host activity must implement BBFragmentManager; a failed cast is rethrown with a
			// message that names the activity.
			fragmentManager = (BBFragmentManager) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		// Stops the spinner and removes the same five tags registered in onResume, then clears
		// fragmentManager after the super call.
		loadingAnimationManager.stopAnimation();
		ServiceController.unregisterDataListener("event-list", this);
		ServiceController.unregisterDataListener("qrcode-image", this);
		ServiceController.unregisterDataListener("total-points", this);
		ServiceController.unregisterDataListener("coupon-list", this);
		ServiceController.unregisterDataListener("claim-coupon", this);
		super.onDetach();
		fragmentManager = null;
	}

	/**
	 * Returns at once when the bar is already gone. Otherwise, after 550 ms, it hides the bar and
	 * sets the bottom margin of main_content to 65 dp, which is 130 px at density 2.0. The density
	 * is read before posting, so the delayed step does not need a context.
	 */
	public void hideRadioActivator() {
		if (lyRadioActivator.getVisibility() == View.GONE)
			return;

		final float density = Application.getContext().getResources().getDisplayMetrics().density;

		lyRadioActivator.postDelayed(new Runnable() {
			@Override
			public void run() {
				lyRadioActivator.setVisibility(View.GONE);

				// the page may have left its activity meanwhile
				if (getActivity() == null)
					return;
				LinearLayout mainContentLayout = (LinearLayout) getActivity().findViewById(R.id.main_content);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContentLayout.getLayoutParams();
				params.bottomMargin = (int)(65.f * density);
				mainContentLayout.setLayoutParams(params);
			}
		}, 550);
	}
}
