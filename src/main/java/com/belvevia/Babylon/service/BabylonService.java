/*
 * Declares the CMS REST calls as a Retrofit interface. Each method is asynchronous: it returns
 * void and delivers the parsed response or an error to its Callback. Paths are relative to the
 * endpoint that BabylonServiceClient configures. Values marked @Path are put into the URL, values
 * marked @Query are appended as query parameters, and the @Body object is serialized as the
 * request body. Most calls take a language parameter. sendForm and getAppVersion do not.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.cms.AllEventsResponse;
import com.belvevia.Babylon.service.dto.cms.AppVersionResponse;
import com.belvevia.Babylon.service.dto.cms.CouponCampaignResponse;
import com.belvevia.Babylon.service.dto.cms.EventResponse;
import com.belvevia.Babylon.service.dto.cms.EventsResponse;
import com.belvevia.Babylon.service.dto.cms.FormRequestBody;
import com.belvevia.Babylon.service.dto.cms.FormSubmitResponse;
import com.belvevia.Babylon.service.dto.cms.NewsDetailResponse;
import com.belvevia.Babylon.service.dto.cms.NewsResponse;
import com.belvevia.Babylon.service.dto.cms.TicketCouponResponse;
import com.belvevia.Babylon.service.dto.cms.VenueResponse;
import com.belvevia.Babylon.service.dto.cms.VenuesResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BabylonService {
    @GET("/venue")
    void venues(@Query("language") String language, Callback<VenuesResponse> callback);
    @GET("/event")
    void events(@Query("language") String language, @Query("count") int count, Callback<EventsResponse> callback);
    /**
     * count and page are sent as strings; the client asks for page "1" with 80 items.
     */
    @GET("/content")
    void news(@Query("count") String count,
              @Query("page") String page,
              @Query("language") String language,
              Callback<NewsResponse> callback);
    /**
     * The ID is placed straight into the path, so an ID containing slashes changes the path.
     */
    @GET("/event/{ID}")
    void eventDetail(@Path("ID") String ID, @Query("language") String language, Callback<EventResponse> callback);
    @GET("/venue/{ID}")
    void venueDetail(@Path("ID") String ID, @Query("language") String language, Callback<VenueResponse> callback);
    @GET("/content/{ID}")
    void newsDetail(@Path("ID") String ID, @Query("language") String language, Callback<NewsDetailResponse> callback);
    @GET("/event/{ID}/relatedEvents")
    void relatedEvents(@Path("ID") String ID, @Query("language") String language, Callback<EventsResponse> callback);
    @GET("/event/multievent")
    void multiEvents(@Query("language") String language, Callback<EventsResponse> callback);
    @GET("/event/allevents")
    void allEvents(@Query("language") String language, Callback<AllEventsResponse> callback);
    @GET("/event/availableticketcoupons")
    void availableTicketCoupons(@Query("language") String language, Callback<CouponCampaignResponse> callback);
    /**
     * Both the event ID and the member GUID are path segments; the language is the only query
     * parameter.
     */
    @GET("/event/getticketcoupon/{EventID}/{MemberGuid}")
    void claimTicketCoupon(@Path("EventID") String eventId, @Path("MemberGuid") String memberGuid, @Query("language") String language, Callback<TicketCouponResponse> callback);
    /**
     * The only POST here; the form object is serialized by the adapter's converter as the request
     * body.
     */
    @POST("/form")
    void sendForm(@Body FormRequestBody formRequestBody, Callback<FormSubmitResponse> callback);
    @GET("/staticdata/appversion")
    void getAppVersion(Callback<AppVersionResponse> callback);

}
