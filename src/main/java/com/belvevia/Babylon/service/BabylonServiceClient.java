/*
 * Static entry points for the CMS API. Each call fetches one shared Retrofit proxy, created on
 * first use, and turns the app's current language into a language parameter. The adapter adds an
 * Apikey header to every request and reads its endpoint from the babylon.cms.url system property,
 * using a fixed default URL when it is absent. Callbacks are raw types, so the response type each
 * call expects is fixed only by the BabylonService method it forwards to.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.cms.FormRequestBody;
import com.belvevia.Babylon.util.Util;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class BabylonServiceClient
{
    /**
     * Builds the adapter only while the shared field is null, then returns the same proxy on later
     * calls; the check is not synchronized.
     */
    public static BabylonService getBabylonService()
    {
        if (mBabylonService == null)
        {
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("Apikey", "YOUR_API_KEY");
                }
            };

            RestAdapter restAdapter = new RestAdapter
                    .Builder()
                    .setEndpoint(System.getProperty("babylon.cms.url", "https://api.venues.example"))
                    .setRequestInterceptor(requestInterceptor)
                    .build();
            mBabylonService = restAdapter.create(BabylonService.class);
        }
        return mBabylonService;
    }
    
    public static void getVenues(Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        // Only English maps to "en-US"; any other language sends lang with its initial value.
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.venues(lang, callback);
    }
    
    public static void getEvents(Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        // Requests up to 100 events in a single call.
        babylonService.events(lang, 100, callback);
    }
    
    public static void getNews(Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        // Asks for the first page of 80 news items; the service takes both numbers as strings.
        babylonService.news("80", "1", lang, callback);
    }

    public static void getEventDetail(String ID, Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.eventDetail(ID, lang, callback);
    }

    public static void getVenueDetail(String ID, Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.venueDetail(ID, lang, callback);
    }

    public static void getNewsDetail(String ID, Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.newsDetail(ID, lang, callback);
    }

    public static void getRelatedEvents(String ID, Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.relatedEvents(ID, lang, callback);
    }

    public static void getMultiEvents(Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.multiEvents(lang, callback);
    }

    public static void getAllEvents(Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.allEvents(lang, callback);
    }

    public static void getAvailableTicketCoupons(Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.availableTicketCoupons(lang, callback);
    }

    /**
     * The GUID identifies the member claiming the coupon; eventId and guid both go into the URL
     * path.
     */
    public static void claimTicketCoupon(String eventId, String guid, Callback callback) {
        BabylonService babylonService = getBabylonService();
        String lang = "";
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH) {
            lang = "en-US";
        }
        babylonService.claimTicketCoupon(eventId, guid, lang, callback);
    }

    /**
     * Form submissions and the app version request send no language parameter.
     */
    public static void sendForm(FormRequestBody form, Callback callback) {
        BabylonService babylonService = getBabylonService();
        babylonService.sendForm(form, callback);
    }

    public static void getAppVersion(Callback callback) {
        BabylonService babylonService = getBabylonService();
        babylonService.getAppVersion(callback);
    }

    /**
     * Holds the lazily created proxy shared by every static method above.
     */
    private static BabylonService mBabylonService = null;
}
