/*
 * Holds the app's content and CRM data in static fields shared by every caller. The cached data
 * covers venues, news, events, campaigns and coupons, plus id-keyed maps that the setters fill so
 * single items can be looked up later. setEvents does the most work: it indexes each event, picks
 * those that fall in the current week and collects distinct parent events. getAggreement and
 * getAgreementFromService start asynchronous CRM calls through CrmServiceClient; the agreement is
 * cached on success, and the outcome is reported to listeners under the name "agreement".
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreference;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceListResponse;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.dto.cms.AllEventsEvent;
import com.belvevia.Babylon.service.dto.cms.CouponCampaign;
import com.belvevia.Babylon.service.dto.cms.Event;
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.service.dto.cms.ParentEvent;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.crm.CrmAgreement;
import com.belvevia.Babylon.service.dto.crm.CrmAgreementResponse;
import com.belvevia.Babylon.service.dto.loyalty.Campaign;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class Cache {
    /**
     * Stays null until a fetch succeeds; every call to getAggreement while it is null starts
     * another fetch.
     */
    private static CrmAgreement aggreement;

    private static List<Venue> venues;
    private static List<News> news;
    private static List<Event> events;
    private static List<AllEventsEvent> allEvents;
    private static List<Event> relatedEvents;
    private static List<Event> multiEvents;
    private static List<Campaign> campaigns;
    private static List<Event> weeklyEvents;
    /**
     * Starts empty and is never reset, so parent events accumulate across setEvents calls, with
     * entries sharing an id added once.
     */
    private static List<ParentEvent> parentEvents = new ArrayList<>();
    private static DtoCrmMemberPreferenceListResponse calendarEvents;
    private static List<CouponCampaign> coupons;

    /**
     * Id-keyed lookups filled by the setters and put methods; none of these maps is ever cleared,
     * so ids from earlier lists stay retrievable after a list is replaced.
     */
    private static Map<String,Venue> venueDetails = new HashMap<String,Venue>();
    private static Map<String,Event> eventDetails = new HashMap<String,Event>();
    private static Map<String,Event> allEventDetails = new HashMap<String,Event>();
    private static Map<String,Event> relatedEventDetails = new HashMap<String,Event>();
    private static Map<String,News> newsDetails = new HashMap<String,News>();
    private static Map<String,AllEventsEvent> eventDetailsAll = new HashMap<String,AllEventsEvent>();

    public static Event getAllEventDetail(String id) {

        return allEventDetails.get(id);
    }

    /**
     * A null event is ignored; otherwise it is stored under its id, replacing any earlier event
     * with the same id.
     */
    public static  void putAllEventDetailsEvent(Event allEventDetail) {
        if(allEventDetail!=null) {
            allEventDetails.put(allEventDetail.getId(), allEventDetail);
        }
    }


    /**
     * Returns the cached value at once; the fetch below is asynchronous, so a call made while
     * nothing is cached returns null and the agreement arrives later through the "agreement"
     * notification.
     */
    public static CrmAgreement getAggreement()
    {
        if (aggreement == null)
        {
            if (ServiceController.getCrmToken() == null)
            {
                Callback<AuthResponse> cbAuth = new Callback<AuthResponse>() {
                    @Override
                    public void success(AuthResponse authResponse, Response response) {

                        // A missing body or token is treated as a failed conversion: the raw bytes
                        // are parsed again with a default Gson, whose field naming differs from
                        // the upper-camel-case converter of the CRM adapter.
                        if (authResponse == null || (authResponse.getAccessToken() == null))
                        {
                            String body = new String(((TypedByteArray)response.getBody()).getBytes());
                            authResponse = new Gson().fromJson(body, AuthResponse.class);
                        }
                        // The token must be stored before the agreement request, because
                        // getAgreementFromService reads it back from ServiceController.
                        ServiceController.setCrmToken(authResponse);
                        getAgreementFromService();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Listeners get null here as well as on a failed agreement request, so the
                        // two failures look the same to them.
                        ServiceController.notifyDataListeners("agreement",null);
                    }
                };
                CrmServiceClient.getToken(cbAuth);
            }
            else
            {
                getAgreementFromService();
            }
        }
        return aggreement;
    }

    /**
     * Uses the CRM token currently held by ServiceController, which must already be set because
     * CrmServiceClient.getAgreement reads its type and access token.
     */
    public static void getAgreementFromService()
    {
        Callback<CrmAgreementResponse> cbAgreement =  new Callback<CrmAgreementResponse>() {
            @Override
            public void success(CrmAgreementResponse crmAgreementResponse, Response response) {

                // Only a non-null EntityModel is cached; a response without one leaves the cache
                // unchanged and notifies listeners with null.
                if (crmAgreementResponse.EntityModel != null)
                {
                    Cache.setAggreement(crmAgreementResponse.EntityModel);
                    ServiceController.notifyDataListeners("agreement", crmAgreementResponse.EntityModel);
                }
                else
                {
                    ServiceController.notifyDataListeners("agreement",null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ServiceController.notifyDataListeners("agreement",null);
            }
        };
        CrmServiceClient.getAgreement(ServiceController.getCrmToken(), cbAgreement);
    }

    public static void setAggreement(CrmAgreement aggreement) { Cache.aggreement = aggreement; }

    public static List<Venue> getVenues()
    {
        return venues;
    }

    /**
     * The list must be non-null because it is iterated; each venue is indexed by id, and a later
     * venue with a repeated id overwrites the earlier one in the map.
     */
    public static void setVenues(List<Venue> venues)
    {
        Cache.venues = venues;
        for (Venue v : venues)
        {
            venueDetails.put(v.getId(), v);
        }
    }

    public static List<News> getNews()
    {
        return news;
    }

    /**
     * Same indexing as setVenues, into newsDetails.
     */
    public static void setNews(List<News> news)
    {
        Cache.news = news;
        for (News n : news)
        {
            newsDetails.put(n.getId(), n);
        }
    }

    /**
     * Returns the news item previously stored under the same id, or null if there was none, as
     * Map.put does.
     */
    public static News putNewsDetail(News news)
    {
        return  newsDetails.put(news.getId(),news);
    }

    public static News getNewsDetail(String id)
    {
        return newsDetails.get(id);
    }

    public static List<Event> getEvents()
    {
        return events;
    }

    public static List<AllEventsEvent> getAllEvents()
    {
        return allEvents;
    }

    /**
     * Indexes by the public id field into eventDetailsAll, the last map getEventDetail consults.
     */
    public static void setAllEvents(List<AllEventsEvent> allEventsList)
    {
        Cache.allEvents = allEventsList;
        for (AllEventsEvent e : allEventsList)
        {
            eventDetailsAll.put(e.id, e);
        }
    }

    /**
     * Replaces the events list, rebuilds weeklyEvents from scratch, adds each event to
     * eventDetails and adds any new parent event to parentEvents. Both the current time and each
     * event use Sunday as the first day of the week and require four days in the first week, so
     * their week numbers are comparable.
     */
    public static void setEvents(List<Event> eventList)
    {
        Cache.events = eventList;

        // Event times must match this pattern with no zone. A string that fails to parse only
        // drops the event from the weekly selection, because the catch below swallows the error;
        // indexing and parent collection still happen.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        weeklyEvents = new ArrayList<Event>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        int weekOfYearNow = calendar.get(Calendar.WEEK_OF_YEAR);

        for (int i = 0; i < eventList.size(); i++)
        {
            Event e = eventList.get(i);
            eventDetails.put(e.getId(), e);

            try
            {
                Calendar evCalendar = Calendar.getInstance();
                Date evDate = sdf.parse(e.getDateTime());
                // shift the event time back by five hours before taking its week
                Date evDateUpdated = new Date(evDate.getTime() - 5*60*60*1000);
                // Example: an event at 02:00 early on a Sunday becomes 21:00 on Saturday, so it
                // counts toward the week ending that Saturday.
                evCalendar.setTime(evDateUpdated);
                evCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                evCalendar.setMinimalDaysInFirstWeek(4);
                int weekOfYearEvent = evCalendar.get(Calendar.WEEK_OF_YEAR);

                // Keeps, in list order, at most the first eight events whose week number matches
                // the current one.
                if (weeklyEvents.size() < 8 && weekOfYearNow == weekOfYearEvent)
                {
                    weeklyEvents.add(e);
                }
            }
            catch(Exception ex){}

            // isAdded true means the parent is not appended. An event without a parent never
            // appends, and a parent whose id is already present is skipped; otherwise the parent
            // is appended, including when the list is still empty.
            boolean isAdded = false;
            if (parentEvents.size() == 0 && e.getParentEvent() != null)
            {
                isAdded = false;
            }
            else if (parentEvents.size() > 0 && e.getParentEvent() != null)
            {
                for (ParentEvent  pe : parentEvents)
                {
                    if (pe == null)
                    {
                        isAdded = true;
                        continue;
                    }
                    if (pe.getId().equals(e.getParentEvent().getId()))
                    {
                        isAdded = true;
                    }
                }
            }
            else
            {
                isAdded = true;
            }
            if (!isAdded)
            {
                parentEvents.add(e.getParentEvent());
            }
        }

        // When no event falls in the current week, the first events of the list are used instead.
        if (weeklyEvents.size() == 0)
        {
            fillWeeklyEvents();
        }
    }

    /**
     * Takes up to five events as a view over the cached list rather than a copy; with three
     * events, weeklyEvents becomes all three. An empty list leaves the empty list that setEvents
     * built.
     */
    private static void fillWeeklyEvents() {
        List<Event> eventList = getEvents();
        if (eventList.size()!=0) {
            int eventsSize = 5;
            if (eventList.size()<5){
                eventsSize = eventList.size();
            }
            weeklyEvents = eventList.subList(0, eventsSize);
        }
    }

    /**
     * Caps the result at four: eight weekly matches give the first four, and two give both.
     * Returns null until setEvents has run.
     */
    public static List<Event> getWeeklyEvents()
    {
        if (weeklyEvents == null) return null;
        int eventsSize = 4;
        if (weeklyEvents.size()<4){
            eventsSize = weeklyEvents.size();
        }
        return weeklyEvents.subList(0, eventsSize);
    }

    public static List<ParentEvent> getParentEvents()
    {
        return parentEvents;
    }

    public static List<Event> getRelatedEvents()
    {
        return relatedEvents;
    }

    public static void setRelatedEvents(List<Event> events)
    {
        relatedEvents = events;
    }

    /**
     * Returns the event formerly stored under that id, or null.
     */
    public static Event putRelatedEventDetail(Event event)
    {
        return  relatedEventDetails.put(event.getId(), event);
    }

    public static Venue getVenueDetail(String id)
    {
        return venueDetails.get(id);
    }
    /**
     * Returns the venue formerly stored under that id, or null.
     */
    public static Venue putVenueDetail(Venue venue)
    {
        return venueDetails.put(venue.getId(),venue);
    }

    /**
     * Looks up eventDetails first, then allEventDetails, then the event wrapped in the AllEvents
     * entry. Null when none of them holds the id.
     */
    public static Event getEventDetail(String id)
    {
        Event e = eventDetails.get(id);
        if (e != null) return e;

        e = getAllEventDetail(id);
        if (e != null) return e;

        // fall back to the event held by the AllEvents entry

        AllEventsEvent allEventsEvent = getEventDetailFromAll(id);

        e = allEventsEvent == null ? null : allEventsEvent.getEvent();

        return e;
    }
    /**
     * Copies the given event's program onto the cached event with the same id and returns that
     * cached instance. If nothing is cached under the id, get returns null, setProgram throws, and
     * the catch returns the argument itself without storing it.
     */
    public static Event putEventDetail(Event event)
    {
        Event result;
        try {
            result = eventDetails.get(event.getId());
            result.setProgram(event.getProgram());
        } catch (Exception e) {
            result = event;
        }
        return result;
    }

    public static List<Event> getMultiEvents()
    {
        return multiEvents;
    }
    public static void setMultiEvents(List<Event> eventList) {
        multiEvents = eventList;
    }


    public static List<Campaign> getCampaigns()
    {
        return campaigns;
    }
    public static void setCampaigns(List<Campaign> cmp) {
        campaigns = cmp;
    }

    public static DtoCrmMemberPreferenceListResponse getCalendarEvents() {
        return calendarEvents;
    }

    public static void setCalendarEvents(DtoCrmMemberPreferenceListResponse calendarEvents) {
        Cache.calendarEvents = calendarEvents;
    }

    /**
     * Linear scan returning the first preference whose GenericId equals eventId, or null when
     * nothing is loaded or nothing matches; each GenericId scanned must be non-null.
     */
    public static DtoCrmMemberPreference getCalendarEvent(String eventId) {

        if (calendarEvents == null || calendarEvents.EntityModel == null) return null;

        for (int i = 0; i < calendarEvents.EntityModel.size(); i++) {
            DtoCrmMemberPreference preference = calendarEvents.EntityModel.get(i);
            if (preference.GenericId.equals(eventId))
                return preference;
        }
        return null;
    }

    public static AllEventsEvent getEventDetailFromAll(String id)
    {
        return eventDetailsAll.get(id);
    }

    public static List<CouponCampaign> getCoupons() {
        return coupons;
    }
    public static void setCoupons(List<CouponCampaign> couponsList) {
        coupons = couponsList;
    }
}
