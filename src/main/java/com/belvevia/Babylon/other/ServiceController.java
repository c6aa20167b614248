/*
 * Coordinates every call the app makes to the CRM, loyalty and CMS service clients, and keeps the
 * shared session state in static fields: the CRM token, the loyalty token, the signed-in auth, the
 * member and their points. Each public method starts an asynchronous request and returns at once.
 * The result, or an error object carrying a message and a code, goes to the listeners registered
 * under a string tag. Login runs as a chain: CRM token, then credential or Facebook auth, then
 * member info, then the loyalty token, then points and campaigns. Later calls read the state that
 * earlier steps stored.
 */
package com.belvevia.Babylon.other;

import android.support.v4.app.FragmentActivity;

import com.belvevia.Babylon.dto.User;
import com.belvevia.Babylon.dto.crm.DtoCrmLostPasswordResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceListResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmRegisterMemberRequest;
import com.belvevia.Babylon.dto.crm.DtoCrmVerifyMemberEmail;
import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketRequest;
import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketResponse;
import com.belvevia.Babylon.manager.PushNotificationManager;
import com.belvevia.Babylon.service.BabylonServiceClient;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.CrmServiceClient;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.service.dto.cms.AllEventsResponse;
import com.belvevia.Babylon.service.dto.cms.CouponCampaignResponse;
import com.belvevia.Babylon.service.dto.cms.EventResponse;
import com.belvevia.Babylon.service.dto.cms.EventsResponse;
import com.belvevia.Babylon.service.dto.cms.News;
import com.belvevia.Babylon.service.dto.cms.NewsDetailResponse;
import com.belvevia.Babylon.service.dto.cms.NewsResponse;
import com.belvevia.Babylon.service.dto.cms.TicketCouponResponse;
import com.belvevia.Babylon.service.dto.cms.VenueResponse;
import com.belvevia.Babylon.service.dto.cms.VenuesResponse;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.loyalty.ActivityCount;
import com.belvevia.Babylon.service.dto.loyalty.DtoCampaignResponse;
import com.belvevia.Babylon.service.dto.loyalty.TotalPoints;
import com.belvevia.Babylon.util.Util;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * A static-only hub with no instances. All state lives in class fields, so it is shared by the
 * whole process and outlives any screen that started a request.
 */
public class ServiceController {

    /**
     * Set by each CRM token request that succeeds (login, lost password, sign-up). It is read by
     * register and lostPassword, so those two need a token request to have finished first.
     */
    private static AuthResponse crmToken;
    /**
     * Set by getTokenForLoyaltyServices and readBiletixTicket. It is read by the campaign, points
     * and activity updates. On failure it may hold a parsed error body rather than a usable token.
     */
    private static AuthResponse loyaltyToken;

    /**
     * The member session produced by authenticate. It is pushed into CrmServiceClient by
     * getMemberInfo and passed to the member-preference calls. After a failed login it can hold
     * the error response.
     */
    private static AuthResponse auth;
    private static DtoCrmMemberResponse member;
    private static ActivityCount activityCount;
    private static TotalPoints totalPoints;

    /**
     * Public so other code can see it. It is true from the moment getEvents starts a request until
     * that request succeeds or fails.
     */
    public static boolean eventsWanted = false;

    /**
     * Maps a tag such as "event-list" or "read-ticket" to the listeners for it. A tag's set is
     * created on first registration and never removed, even when it empties.
     */
    private static HashMap<String, HashSet<DataListener>> listeners = new HashMap<String, HashSet<DataListener>>();

    /**
     * Registering the same listener object twice under one tag has no effect. The loop compares
     * references, and the set is created lazily for a new tag.
     */
    public static void registerDataListener(String tag, DataListener listener) {
        HashSet<DataListener> set = listeners.get(tag);
        if (set == null) {
            set = new HashSet<DataListener>();
            listeners.put(tag, set);
        }

        boolean allreadyAdded = false;
        for (DataListener lstnr : set) {
            if (lstnr == listener) {
                allreadyAdded = true;
            }
        }
        if (!allreadyAdded) {
            set.add(listener);
        }
    }

    /**
     * An unknown tag or a listener that is not registered is ignored.
     */
    public static void unregisterDataListener(String tag, DataListener listener) {
        HashSet<DataListener> set = listeners.get(tag);
        if (set != null) {
            set.remove(listener);
        }
    }

    /**
     * A tag with no set is a no-op. Listeners should not register or unregister under the same tag
     * from inside OnDataUpdated: changing a HashSet while it is being iterated throws
     * ConcurrentModificationException.
     */
    public static void notifyDataListeners(String tag, Object data) {
        HashSet<DataListener> set = listeners.get(tag);
        if (set != null) {
            for (DataListener listener : set) {
                listener.OnDataUpdated(tag, data);
            }
        }
    }

    /**
     * Passes the stored CRM token straight through, so a token request must have succeeded first;
     * registerFromSignUpFragment ensures that. The wrapper only forwards success and failure to
     * the caller's callback.
     */
    public static void register(DtoCrmRegisterMemberRequest dtoRequest,
            final Callback callback) {
        Callback<DtoCrmMemberResponse> cb = new Callback<DtoCrmMemberResponse>() {
            @Override
            public void success(DtoCrmMemberResponse dtoResponse, Response response) {
                callback.success(dtoResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        };
        CrmServiceClient.registerMember(getCrmToken(), dtoRequest, cb);
    }

    /**
     * Entry point for login. A CRM token is fetched first (the last statement of this method). Its
     * callback then runs either the Facebook or the email/password auth, and the auth callback
     * below finishes the flow. All outcomes reach listeners under listenerName as an AuthResponse.
     */
    public static void authenticate(final String email, final String password,
            final String facebookAccessToken, FragmentActivity activity, final String listenerName) {
        final Callback<AuthResponse> callback = new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse auth, Response response) {
                // When the converter leaves the access token empty, the raw response body is
                // parsed with Gson instead.
                if (auth.getAccessToken() == null) {
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    auth = new Gson().fromJson(json, AuthResponse.class);
                }

                // Order matters: the auth must be stored before getMemberInfo, because that method
                // hands the stored auth to CrmServiceClient before requesting the member.
                ServiceController.setAuth(auth);
                ServiceController.getMemberInfo();

                // The email, password, Facebook token and new access token are stored together
                // through Util.setUserInfo after every successful login.
                User user = new User();
                user.username = email;
                user.password = password;
                user.facebookToken = facebookAccessToken;
                user.accessToken = auth.getAccessToken();
                Util.setUserInfo(user);

                notifyDataListeners(listenerName, auth);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // If there is no HTTP response, getResponse returns null and the cast throws. The
                // catch leaves auth null, and the fallback below is used.
                AuthResponse auth = null;
                try {
                    String json = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    auth = new Gson().fromJson(json, AuthResponse.class);
                    
                    // The error description can itself be JSON. A nonzero code found inside it
                    // replaces the outer code; for example, an outer code of 0 with an inner 12
                    // becomes 12. If the description is not JSON, the exception skips setAuth, but
                    // the outer auth still reaches listeners.
                    AuthResponse innerAuth =  new Gson().fromJson(auth.getErrorDescription(), AuthResponse.class);
                    if(innerAuth != null && innerAuth.getMessageCodeNumber() !=0){
                    	auth.setMessageCodeNumber(innerAuth.getMessageCodeNumber());
                    }
                    
                    // Only for code 12 is the "Message" field of the JSON in the error description
                    // copied into the message. Other codes keep the message as parsed.
                    if (auth.getMessageCodeNumber() == 12) {
                        JSONObject jsonObject = new JSONObject(auth.getErrorDescription());
                        String errMessage = jsonObject.getString("Message");
                        auth.setMessage(errMessage);
                    }

                    // The stored auth is replaced with this error response, so getAuth afterwards
                    // returns the failed result rather than an earlier session.
                    ServiceController.setAuth(auth);
                } catch (Exception e) {}
                // Only a missing or unparseable outer body gets the "Connection Error" / "-112"
                // fallback.
                if (auth == null) {
                    auth = new AuthResponse();
                    auth.setMessage("Connection Error");
                    auth.setErrorCode("-112");
                }

                notifyDataListeners(listenerName, auth);
            }
        };

        // GET CRM TOKEN
        Callback<AuthResponse> cb = new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse auth, Response response) {
                // The same raw-body fallback as the auth callback, applied here also when the
                // converter returns null.
                if (auth == null || auth.getAccessToken() == null) {
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    auth = new Gson().fromJson(json, AuthResponse.class);
                }

                ServiceController.setCrmToken(auth);

                // A non-empty Facebook token takes precedence. Email and password are used only
                // when that token is null or empty.
                if (facebookAccessToken != null && !facebookAccessToken.isEmpty()) {
                    CrmServiceClient.facebookAuth(facebookAccessToken, callback);
                } else {
                    CrmServiceClient.auth(email, password, callback);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Code -111 marks a failure of the CRM token step itself, kept apart from the -112
                // connection errors of later steps.
                AuthResponse dtoObject = new AuthResponse();
                dtoObject.setMessage("Error on getting crm token!");
                dtoObject.setErrorCode("-111");
                notifyDataListeners(listenerName, dtoObject);
            }
        };
        CrmServiceClient.getToken(cb);
	}

    /**
     * Pushes the current auth into CrmServiceClient and then requests the member. On success it
     * stores the member, hands it to the loyalty client and starts the loyalty token chain. It
     * notifies no listeners itself; screens see the member later through getMember.
     */
    public static void getMemberInfo() {
        CrmServiceClient.setAuth(auth);
        Callback<DtoCrmMemberResponse> callback = new Callback<DtoCrmMemberResponse>() {
            @Override
            public void success(DtoCrmMemberResponse memberResponse, Response response) {
                setMember(memberResponse);
                // The member is given to LoyaltyServiceClient before the loyalty token chain
                // starts.
                LoyaltyServiceClient.setMember(memberResponse);
                getTokenForLoyaltyServices();

                // Crash-report user fields are filled from the member. The empty catch means a
                // missing EntityModel or Email only skips the remaining fields and does not abort
                // the callback.
                try {
                    Crashlytics.getInstance();
                    Crashlytics.setUserIdentifier(memberResponse.EntityModel.MemberGuid);
                    Crashlytics.getInstance();
                    Crashlytics.setUserName(memberResponse.EntityModel.Name + " " + memberResponse.EntityModel.Surname);
                    Crashlytics.getInstance();
                    Crashlytics.setUserEmail(memberResponse.EntityModel.Email.EmailAddress);
                } catch (Exception e) {

                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // An error body that parses is still stored as the member, and setMember then
                // updates the push manager if it carries an EntityModel. A missing response ends
                // in the catch.
                DtoCrmMemberResponse member = null;
                try {
                    String json = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    member = new Gson().fromJson(json, DtoCrmMemberResponse.class);
                    setMember(member);

                    Crashlytics.getInstance();
                    Crashlytics.setUserIdentifier(member.EntityModel.MemberGuid);
                    Crashlytics.getInstance();
                    Crashlytics.setUserName(member.EntityModel.Name + " " + member.EntityModel.Surname);
                    Crashlytics.getInstance();
                    Crashlytics.setUserEmail(member.EntityModel.Email.EmailAddress);
                } catch (Exception e) {}

                if (member == null) {
                    member = new DtoCrmMemberResponse();
                    member.Message = "Connection Error";
                    member.ErrorCode = -112;
                }
            }
        };

        CrmServiceClient.getMember(callback);
    }

    /**
     * Overwrites the cached campaigns only when the item list is non-null. A failure, or a
     * response without items, leaves the previous cache as it was.
     */
    private static void updateCampaignList() {
        LoyaltyServiceClient.getCampaignListForMember(getLoyaltyToken(), new Callback<DtoCampaignResponse>() {

            @Override
            public void success(DtoCampaignResponse campaignResponse, Response response) {
                if (campaignResponse.BLGetCampaignListForMemberResponseItems != null) {
                    Cache.setCampaigns(campaignResponse.BLGetCampaignListForMemberResponseItems);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                
            }
        });
    }

    /**
     * Fetches a loyalty token. On success it stores the token and then starts the points and
     * campaign requests, which run side by side. On failure, a parseable error body is still
     * stored as the loyalty token.
     */
    public static void getTokenForLoyaltyServices() {
        LoyaltyServiceClient.getToken(new Callback<AuthResponse>() {
            @Override
            public void failure(RetrofitError error) {
                AuthResponse token = null;
                try {
                    String json = new String(((TypedByteArray)error.getResponse().getBody()).getBytes());
                    token = new Gson().fromJson(json, AuthResponse.class);
                    ServiceController.setLoyaltyToken(token);
                } catch (Exception e) {}
                if (token == null) {
                    token = new AuthResponse();
                    token.setMessage("Connection Error");
                    token.setErrorCode("-112");
                }
            }

            @Override
            public void success(AuthResponse token, Response res) {
                // When the converter leaves the access token empty, the raw body is parsed
                // instead.
                if (token.getAccessToken() == null) {
                    String json = new String(((TypedByteArray)res.getBody()).getBytes());
                    token = new Gson().fromJson(json, AuthResponse.class);
                }

                // Stored before the two updates because both read getLoyaltyToken when they start.
                ServiceController.setLoyaltyToken(token);
                updateTotalPoints();
                updateCampaignList();
            }
        });
    }

    /**
     * Sends the reset request with whatever CRM token is stored at the time of the call and
     * forwards both outcomes to the callback.
     */
    private static void lostPassword(String email, final Callback callback) {
        CrmServiceClient.lostPassword(getCrmToken(), email, new Callback<DtoCrmLostPasswordResponse>() {
            @Override
            public void success(DtoCrmLostPasswordResponse dtoResponse, Response response) {
                callback.success(dtoResponse,response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Gets a fresh CRM token and then sends the lost-password request. Every outcome is sent to
     * listeners under the "email" tag: the response, a parsed 400 body, a -112 connection
     * fallback, or -111 when the token step fails.
     */
    public static void lostPasswordFromLostPasswordFragment(final String email) {
        // GET CRM TOKEN
        Callback<AuthResponse> cb = new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse auth, Response response) {
                // The raw-body fallback for a null response or an empty token, as in authenticate.
                if (auth == null || auth.getAccessToken() == null) {
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    auth = new Gson().fromJson(json, AuthResponse.class);
                }

                // Stored before lostPassword runs, because that method reads the token through
                // getCrmToken.
                ServiceController.setCrmToken(auth);

                Callback callback = new Callback<DtoCrmLostPasswordResponse>() {
                    @Override
                    public void success(DtoCrmLostPasswordResponse dtoObject, Response res) {
                        notifyDataListeners("email", dtoObject);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        DtoCrmLostPasswordResponse dtoObject = null;
                        // Only status 400 with a body is parsed as a service answer. Any other
                        // status, such as 500, or no response at all, gives the "Connection Error"
                        // / -112 object.
                        if (retrofitError.getResponse() != null &&
                            retrofitError.getResponse().getStatus() == 400 &&
                            retrofitError.getResponse() != null &&
                            retrofitError.getResponse().getBody() != null) {
                            String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                            Gson gson = new Gson();
                            try {
                                dtoObject = gson.fromJson(responseJson, DtoCrmLostPasswordResponse.class);
                            } catch (Exception e) {
                            }
                        }
                        if (dtoObject == null) {
                            dtoObject = new DtoCrmLostPasswordResponse();
                            dtoObject.Message = "Connection Error";
                            dtoObject.ErrorCode = -112;
                        }
                        notifyDataListeners("email", dtoObject);
                    }
                };

                lostPassword(email, callback);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DtoCrmLostPasswordResponse dtoObject = new DtoCrmLostPasswordResponse();
                dtoObject.Message = "Error on getting crm token!";
                dtoObject.ErrorCode = -111;
                notifyDataListeners("email", dtoObject);
            }
        };
        CrmServiceClient.getToken(cb);
    }

    /**
     * The sign-up counterpart of the lost-password flow: a fresh CRM token first, then register.
     * All outcomes go to listeners under "register", with -111 for a token failure and -112 when
     * no 400 body parses.
     */
    public static void registerFromSignUpFragment(final DtoCrmRegisterMemberRequest dtoRequest) {
        // GET CRM TOKEN
        Callback<AuthResponse> cb = new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse auth, Response response) {
                if (auth == null || auth.getAccessToken() == null) {
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    auth = new Gson().fromJson(json, AuthResponse.class);
                }

                // Must be stored before register, which reads getCrmToken.
                ServiceController.setCrmToken(auth);

                Callback callback = new Callback<DtoCrmMemberResponse>() {
                    @Override
                    public void success(DtoCrmMemberResponse dtoRes, Response resp) {
                        notifyDataListeners("register", dtoRes);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        DtoCrmMemberResponse dtoObject = null;
                        // A 400 body is parsed as a member response carrying the service's own
                        // message and code. A parse failure falls through to the -112 object.
                        if (retrofitError.getResponse() != null &&
                                retrofitError.getResponse().getStatus() == 400 &&
                                retrofitError.getResponse() != null &&
                                retrofitError.getResponse().getBody() != null) {
                            String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                            Gson gson = new Gson();
                            try {
                                dtoObject = gson.fromJson(responseJson, DtoCrmMemberResponse.class);
                            } catch (Exception e) {
                            }
                        }
                        if (dtoObject == null) {
                            dtoObject = new DtoCrmMemberResponse();
                            dtoObject.Message = "Connection Error";
                            dtoObject.ErrorCode = -112;
                        }
                        notifyDataListeners("register", dtoObject);
                    }
                };

                register(dtoRequest, callback);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DtoCrmMemberResponse dtoObject = new DtoCrmMemberResponse();
                dtoObject.Message = "Error on getting crm token!";
                dtoObject.ErrorCode = -111;
                notifyDataListeners("register", dtoObject);
            }
        };
        CrmServiceClient.getToken(cb);
    }

    /**
     * Private, so the loyalty token only changes through the flows in this class, unlike the CRM
     * token, whose setter is public.
     */
    private static void setLoyaltyToken(AuthResponse auth) {
        loyaltyToken = auth;
    }

    public static AuthResponse getLoyaltyToken() {
        return loyaltyToken;
    }

    public static void setCrmToken(AuthResponse auth) {
        crmToken = auth;
    }

    public static AuthResponse getCrmToken() {
        return crmToken;
    }

    /**
     * Stores the activity count on success. A failure leaves the previous value and notifies no
     * one.
     */
    private static void updateActivityCount() {
        LoyaltyServiceClient.getMemberActivityCount(getLoyaltyToken(), new Callback<ActivityCount>() {

            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void success(ActivityCount activity, Response response) {
                setActivityCount(activity);
            }

        });
    }

    /**
     * On success it both caches the points and notifies "total-points". On failure, listeners are
     * not notified and the cached points stay as they were.
     */
    private static void updateTotalPoints() {
        LoyaltyServiceClient.getMemberTotalPoints(getLoyaltyToken(), new Callback<TotalPoints>() {

            @Override
            public void failure(RetrofitError error) {
                TotalPoints tp = null;
                try {
                    String json = new String(((TypedByteArray)error.getResponse().getBody()).getBytes());
                    tp = new Gson().fromJson(json, TotalPoints.class);
                } catch (Exception e) {}
                if (tp == null) {
                    tp = new TotalPoints();
                    tp.setMessage("Connection Error");
                }
            }

            @Override
            public void success(TotalPoints points, Response res) {
                setTotalPoints(points);
                notifyDataListeners("total-points", points);
            }

        });
    }

    public static AuthResponse getAuth() {
        return auth;
    }

    public static void setAuth(AuthResponse auth) {
        ServiceController.auth = auth;
    }

    public static DtoCrmMemberResponse getMember() {
        return member;
    }

    /**
     * The member must not be null, because EntityModel is read. The push manager is updated only
     * when an EntityModel is present.
     */
    public static void setMember(DtoCrmMemberResponse member) {
        ServiceController.member = member;

        if (member.EntityModel != null) {
            PushNotificationManager.manager().updateCrmMember(member.EntityModel);
        }
    }

    public static ActivityCount getActivityCount() {
        return activityCount;
    }

    public static void setActivityCount(ActivityCount activityCount) {
        ServiceController.activityCount = activityCount;
    }

    public static TotalPoints getTotalPoints() {
        return totalPoints;
    }

    public static void setTotalPoints(TotalPoints totalPoints) {
        ServiceController.totalPoints = totalPoints;
    }

    /**
     * eventsWanted is set before the request and cleared in both outcomes. Listeners receive the
     * cached list on success and null on failure.
     */
    public static void getEvents() {
        eventsWanted = true;
        Callback<EventsResponse> cb = new Callback<EventsResponse>() {
            @Override
            public void success(EventsResponse eventsResponse, Response response) {
                Cache.setEvents(eventsResponse.getData());
                notifyDataListeners("event-list", Cache.getEvents());
                eventsWanted = false;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyDataListeners("event-list", null);
                eventsWanted = false;
            }
        };
        BabylonServiceClient.getEvents(cb);
    }

    /**
     * Listeners of "all-event-list" get the cached list on success and null on failure.
     */
    public static void getAllEvents() {
        Callback<AllEventsResponse> cb = new Callback<AllEventsResponse>() {
            @Override
            public void success(AllEventsResponse allEventsResponse, Response response) {
                Cache.setAllEvents(allEventsResponse.getData());
                notifyDataListeners("all-event-list", Cache.getAllEvents());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyDataListeners("all-event-list", null);
            }
        };
        BabylonServiceClient.getAllEvents(cb);
    }

    /**
     * The detail is put into both event caches. Listeners get the entry looked up again by the
     * requested id. A failure notifies no one, so detail screens receive nothing.
     */
    public static void getEventDetail(final String id) {
        Callback<EventResponse> cb = new Callback<EventResponse>() {
            @Override
            public void success(EventResponse eventResponse, Response response) {
                Cache.putEventDetail(eventResponse.getData());
                Cache.putAllEventDetailsEvent(eventResponse.getData());
                notifyDataListeners("event-detail", Cache.getEventDetail(id));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };
        BabylonServiceClient.getEventDetail(id,cb);
    }

    /**
     * Listeners get the cached venue list on success and null on failure.
     */
    public static void getVenues() {
        Callback<VenuesResponse> cb = new Callback<VenuesResponse>() {
            @Override
            public void success(VenuesResponse venuesResponse, Response response) {
                Cache.setVenues(venuesResponse.getData());
                notifyDataListeners("venue-list",  Cache.getVenues());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyDataListeners("venue-list", null);
            }
        };
        BabylonServiceClient.getVenues(cb);
    }

    /**
     * Listeners get the cached entry for the requested id. Failure is silent.
     */
    public static void getVenueDetail(final String id) {
        Callback<VenueResponse> cb = new Callback<VenueResponse>() {
            @Override
            public void success(VenueResponse venueResponse, Response response) {
                Cache.putVenueDetail(venueResponse.getData());
                notifyDataListeners("venue-detail",  Cache.getVenueDetail(id));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };
        BabylonServiceClient.getVenueDetail(id,cb);
    }

    /**
     * Items typed TrackList, Video or ImageList are dropped, and items with a null type are kept.
     * For example, five items of which two are Video leave three in the cache. A null response or
     * null data caches nothing and notifies no one.
     */
    public static void getNews() {
        Callback<NewsResponse> cb = new Callback<NewsResponse>() {
            @Override
            public void success(NewsResponse newsResponse, Response response) {
                List<News> news = new ArrayList<News>();

                if (newsResponse != null && newsResponse.getData() != null) {
                    for (News n : newsResponse.getData()) {
                        if (n.getType() != null && n.getType().equals("TrackList")) {
                            continue;
                        }
                        if (n.getType() != null && n.getType().equals("Video")) {
                            continue;
                        }
                        if (n.getType() != null && n.getType().equals("ImageList")) {
                            continue;
                        }
                        news.add(n);
                    }

                    Cache.setNews(news);
                    notifyDataListeners("news-list", Cache.getNews());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyDataListeners("news-list", null);
            }
        };
        BabylonServiceClient.getNews(cb);
    }

    /**
     * Listeners get the cached detail for the requested id. Failure is silent.
     */
    public static void getNewsDetail(final String id) {
        Callback<NewsDetailResponse> cb = new Callback<NewsDetailResponse>() {
            @Override
            public void success(NewsDetailResponse newsResponse, Response response) {
                Cache.putNewsDetail(newsResponse.getData());
                notifyDataListeners("news-detail", Cache.getNewsDetail(id));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };
        BabylonServiceClient.getNewsDetail(id,cb);
    }

    /**
     * The related events replace the cached list as a whole, so only the most recent id's results
     * are kept. Failure is silent.
     */
    public static void getRelatedEvents(String id) {
        Callback<EventsResponse> cb = new Callback<EventsResponse>() {
            @Override
            public void success(EventsResponse eventsResponse, Response response) {
                Cache.setRelatedEvents(eventsResponse.getData());
                notifyDataListeners("related-event-detail", Cache.getRelatedEvents());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };
        BabylonServiceClient.getRelatedEvents(id, cb);
    }

    /**
     * Listeners get the cached list on success. A failure notifies no one.
     */
    public static void getMultiEvents() {
        Callback<EventsResponse> cb = new Callback<EventsResponse>() {
            @Override
            public void success(EventsResponse eventsResponse, Response response) {
                Cache.setMultiEvents(eventsResponse.getData());
                notifyDataListeners("multievent-list", Cache.getMultiEvents());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };
        BabylonServiceClient.getMultiEvents(cb);
    }

    /**
     * Always fetches a new loyalty token before each ticket read instead of using the stored one.
     * Every outcome reaches listeners under "read-ticket".
     */
    public static void readBiletixTicket(final DtoReadBiletixTicketRequest request) {
        Callback<AuthResponse> callback = new Callback<AuthResponse>() {
            @Override
            public void failure(RetrofitError error) {
                AuthResponse token = null;
                try {
                    String json = new String(((TypedByteArray)error.getResponse().getBody()).getBytes());
                    token = new Gson().fromJson(json, AuthResponse.class);
                    // A parseable error body is stored as the loyalty token, as in
                    // getTokenForLoyaltyServices.
                    ServiceController.setLoyaltyToken(token);
                } catch (Exception e) {}
                if (token == null) {
                    token = new AuthResponse();
                    token.setMessage("Connection Error");
                    token.setErrorCode("-112");
                }
                // The page waits for a "read-ticket" answer, so a token failure is one too.
                DtoReadBiletixTicketResponse dtoObject = new DtoReadBiletixTicketResponse();
                dtoObject.Message = "Connection Error";
                dtoObject.ErrorCode = -112;
                notifyDataListeners("read-ticket", dtoObject);
            }

            @Override
            public void success(AuthResponse token, Response res) {
                // When the converter leaves the access token empty, the raw body is parsed
                // instead.
                if (token.getAccessToken() == null) {
                    String json = new String(((TypedByteArray)res.getBody()).getBytes());
                    token = new Gson().fromJson(json, AuthResponse.class);
                }

                ServiceController.setLoyaltyToken(token);

                Callback<DtoReadBiletixTicketResponse> cb = new Callback<DtoReadBiletixTicketResponse>() {
                    @Override
                    public void success(DtoReadBiletixTicketResponse dtoReadBiletixTicketResponse, Response response) {
                        // The earned points are added locally to the TotalPoints that
                        // updateTotalPoints cached, not fetched again: a cached 150 plus 20 earned
                        // gives 170. Without a cached value (that request failed or is pending)
                        // nothing is added.
                        TotalPoints tp = ServiceController.getTotalPoints();
                        if (tp != null) {
                            tp.setTotalExpPoint(tp.getTotalExpPoint() + dtoReadBiletixTicketResponse.EarnedExpPoint);
                            ServiceController.setTotalPoints(tp);
                        }

                        notifyDataListeners("read-ticket", dtoReadBiletixTicketResponse);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        DtoReadBiletixTicketResponse dtoObject = null;
                        // Only a status 400 with a body is parsed into a ticket response. Anything
                        // else gives the "Connection Error" / -112 object.
                        if (retrofitError.getResponse() != null &&
                                retrofitError.getResponse().getStatus() == 400 &&
                                retrofitError.getResponse() != null &&
                                retrofitError.getResponse().getBody() != null) {
                            String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                            Gson gson = new Gson();
                            try {
                                dtoObject = gson.fromJson(responseJson, DtoReadBiletixTicketResponse.class);
                            } catch (Exception e) {
                            }
                        }
                        if (dtoObject == null) {
                            dtoObject = new DtoReadBiletixTicketResponse();
                            dtoObject.Message = "Connection Error";
                            dtoObject.ErrorCode = -112;
                        }
                        notifyDataListeners("read-ticket", dtoObject);
                    }
                };
                // The token from this callback is passed directly rather than read back through
                // getLoyaltyToken.
                LoyaltyServiceClient.readBiletixTicket(token,request, cb);
            }
        };
        
        LoyaltyServiceClient.getToken(callback);
    }

    /**
     * Adds the event as a CALENDAR-type member preference using the stored auth. Unlike the CRM
     * flows above, the -112 fallback is written to MessageCodeNumber, not ErrorCode. A parsed 400
     * body is passed on as the service sent it.
     */
    public static void addMemberEvent(String eventId) {
        int genericIdType = CrmServiceClient.GenericIdTypes.CALENDAR.getValue();
        Callback<DtoCrmMemberPreferenceResponse> cb = new Callback<DtoCrmMemberPreferenceResponse>() {
            @Override
            public void success(DtoCrmMemberPreferenceResponse dtoCrmMemberPreferenceResponse, Response response) {
                notifyDataListeners("add-member-event", dtoCrmMemberPreferenceResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DtoCrmMemberPreferenceResponse dtoCrmMemberPreferenceResponse = null;
                if (retrofitError.getResponse() != null &&
                        retrofitError.getResponse().getStatus() == 400 &&
                        retrofitError.getResponse() != null &&
                        retrofitError.getResponse().getBody() != null) {
                    String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    Gson gson = new Gson();
                    try {
                        dtoCrmMemberPreferenceResponse = gson.fromJson(responseJson, DtoCrmMemberPreferenceResponse.class);
                    } catch (Exception e) {
                    }
                }
                if (dtoCrmMemberPreferenceResponse == null) {
                    dtoCrmMemberPreferenceResponse = new DtoCrmMemberPreferenceResponse();
                    dtoCrmMemberPreferenceResponse.Message = "Connection Error";
                    dtoCrmMemberPreferenceResponse.MessageCodeNumber = -112;
                }
                notifyDataListeners("add-member-event", dtoCrmMemberPreferenceResponse);
            }
        };
        CrmServiceClient.addMemberPreference(ServiceController.getAuth(), eventId, genericIdType, cb);
    }

    /**
     * Mirrors addMemberEvent under the "remove-member-event" tag, with the same 400 parsing and
     * the same -112 fallback in MessageCodeNumber.
     */
    public static void removeMemberEvent(String eventId) {
        int genericIdType = CrmServiceClient.GenericIdTypes.CALENDAR.getValue();
        Callback<DtoCrmMemberPreferenceResponse> cb = new Callback<DtoCrmMemberPreferenceResponse>() {
            @Override
            public void success(DtoCrmMemberPreferenceResponse dtoCrmMemberPreferenceResponse, Response response) {
                notifyDataListeners("remove-member-event", dtoCrmMemberPreferenceResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DtoCrmMemberPreferenceResponse dtoCrmMemberPreferenceResponse = null;
                if (retrofitError.getResponse() != null &&
                    retrofitError.getResponse().getStatus() == 400 &&
                    retrofitError.getResponse() != null &&
                    retrofitError.getResponse().getBody() != null) {
                    String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    Gson gson = new Gson();
                    try {
                        dtoCrmMemberPreferenceResponse = gson.fromJson(responseJson, DtoCrmMemberPreferenceResponse.class);
                    } catch (Exception e) {
                    }
                }
                if (dtoCrmMemberPreferenceResponse == null) {
                    dtoCrmMemberPreferenceResponse = new DtoCrmMemberPreferenceResponse();
                    dtoCrmMemberPreferenceResponse.Message = "Connection Error";
                    dtoCrmMemberPreferenceResponse.MessageCodeNumber = -112;
                }
                notifyDataListeners("remove-member-event", dtoCrmMemberPreferenceResponse);
            }
        };
        CrmServiceClient.removeMemberPreference(ServiceController.getAuth(), eventId, genericIdType, cb);
    }

    /**
     * The cached calendar events are set to null on failure, so a stale list does not outlive a
     * failed refresh. Listeners get the same null.
     */
    public static void getEventListForMember() {
        int genericIdType = CrmServiceClient.GenericIdTypes.CALENDAR.getValue();
        Callback<DtoCrmMemberPreferenceListResponse> cb = new Callback<DtoCrmMemberPreferenceListResponse>() {
            @Override
            public void success(DtoCrmMemberPreferenceListResponse dtoCrmMemberPreferenceListResponse, Response response) {
                Cache.setCalendarEvents(dtoCrmMemberPreferenceListResponse);
                notifyDataListeners("list-member-event", dtoCrmMemberPreferenceListResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Cache.setCalendarEvents(null);
                notifyDataListeners("list-member-event", null);
            }
        };
        CrmServiceClient.getMemberPreferencesList(ServiceController.getAuth(), genericIdType, cb);
    }

    /**
     * The cache holds only the data list, while listeners get the whole response. Both are set to
     * null on failure.
     */
    public static void getAvailableTicketCoupons() {
        Callback<CouponCampaignResponse> cb = new Callback<CouponCampaignResponse>() {
            @Override
            public void success(CouponCampaignResponse couponCampaignResponse, Response response) {
                Cache.setCoupons(couponCampaignResponse.data);
                notifyDataListeners("coupon-list", couponCampaignResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Cache.setCoupons(null);
                notifyDataListeners("coupon-list", null);
            }
        };
        BabylonServiceClient.getAvailableTicketCoupons(cb);
    }

    /**
     * Listeners get the coupon response on success and null on failure, with no error details.
     */
    public static void claimTicketCoupon(String eventId, String memberGuid) {
        Callback<TicketCouponResponse> cb = new Callback<TicketCouponResponse>() {
            @Override
            public void success(TicketCouponResponse coupon, Response response) {
                notifyDataListeners("claim-coupon", coupon);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyDataListeners("claim-coupon", null);
            }
        };
        BabylonServiceClient.claimTicketCoupon(eventId, memberGuid ,cb);
    }

    /**
     * Passes no stored auth, only the member GUID. Listeners get the raw HTTP Response on success
     * and null on failure.
     */
    public static void cancelMember(String memberGuid) {
        Callback cb = new Callback() {
            @Override
            public void success(Object o, Response response) {
                notifyDataListeners("cancel-member", response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyDataListeners("cancel-member", null);
            }
        };

        CrmServiceClient.cancelMember(memberGuid, cb);
    }
    
    /**
     * Bypasses the listener registry and calls the given listener directly, so the listener must
     * not be null. It gets the raw Response or null.
     */
    public static void verifyMemberEmail(DtoCrmVerifyMemberEmail body, final DataListener listener) {
        Callback cb = new Callback() {
            @Override
            public void success(Object o, Response response) {
                listener.OnDataUpdated("verify-member-email", response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                listener.OnDataUpdated("verify-member-email", null);
            }
        };
        CrmServiceClient.verifyMemberEmail(body, cb);
    }
    
}
