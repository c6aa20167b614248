/*
 * Holds one lazily built LoyaltyService and the current member, and wraps each endpoint so callers
 * pass only a token and a callback. Each wrapper builds the Authorization value as the token type,
 * a space, then the access token. It reads the member GUID from the stored member, so getToken
 * must have succeeded and setMember must have been called before the member calls. Results always
 * arrive asynchronously through the Retrofit Callback, never as return values.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.crm.DtoCrmMemberResponse;
import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketRequest;
import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketResponse;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.loyalty.ActivityCount;
import com.belvevia.Babylon.service.dto.loyalty.DtoCampaignBody;
import com.belvevia.Babylon.service.dto.loyalty.DtoCampaignResponse;
import com.belvevia.Babylon.service.dto.loyalty.MemberActivity;
import com.belvevia.Babylon.service.dto.loyalty.QrCode;
import com.belvevia.Babylon.service.dto.loyalty.TotalPoints;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class LoyaltyServiceClient {

    /**
     * Read from the babylon.loyalty.url system property when the class initializes, with a
     * built-in default; the adapter is built only once, so later property changes are not picked
     * up.
     */
    private static String API_URL = System.getProperty("babylon.loyalty.url", "http://loyalty-api.example/LoyaltyApi");
    /**
     * Sent as the APIKey header on every request by the interceptor below.
     */
    private static String API_KEY = "YOUR_API_KEY";

    /**
     * Null until the first getLoyaltyService call, then reused by every wrapper.
     */
    private static LoyaltyService mLoyaltyService = null;

    /**
     * Source of the MemberGuid for most wrappers; while it is null, getMemberTotalPoints,
     * getMemberActivityCount and listMemberActivities throw a NullPointerException to their
     * caller.
     */
    private static DtoCrmMemberResponse member;
    public static DtoCrmMemberResponse getMember() {
        return member;
    }
    public static void setMember(DtoCrmMemberResponse m) {
        member = m;
    }

    public static LoyaltyService getLoyaltyService() {
        if (mLoyaltyService == null) {

            // With UPPER_CAMEL_CASE, Gson maps a Java field such as memberGuid to the JSON name
            // MemberGuid, both in request bodies and in parsed responses.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

            // Runs for every call made through this adapter, getToken included, adding the key and
            // a Source header with the value 2.
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("APIKey", API_KEY);
                    request.addHeader("Source", "2");
                }
            };

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(API_URL)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(requestInterceptor)
                    .setConverter(new GsonConverter(gson))
                    .build();

            mLoyaltyService = restAdapter.create(LoyaltyService.class);
        }
        return mLoyaltyService;
    }

    public static void getToken(Callback<AuthResponse> cb) {
        LoyaltyService service = getLoyaltyService();
        service.getToken("password", cb);
    }

    public static void getMemberTotalPoints(AuthResponse loyaltyToken, Callback<TotalPoints> cb) {
        LoyaltyService service = getLoyaltyService();
        // With token type Bearer and access token abc, the header becomes "Bearer abc".
        service.getMemberTotalPoints(
                loyaltyToken.getTokenType() + " " + loyaltyToken.getAccessToken(),
                member.EntityModel.MemberGuid,
                cb);
    }

    public static void getMemberActivityCount(AuthResponse loyaltyToken, Callback<ActivityCount> cb) {
        LoyaltyService service = getLoyaltyService();
        service.getMemberActivityCount(
                loyaltyToken.getTokenType() + " " + loyaltyToken.getAccessToken(),
                member.EntityModel.MemberGuid,
                cb);
    }

    public static void generateQrCode(AuthResponse loyaltyToken, Callback<QrCode> cb) {
        // Any exception thrown while building the call, such as a null token or member, goes to
        // the callback's failure as an unexpected error instead of propagating to the caller.
        try {
            LoyaltyService service = getLoyaltyService();
            service.generateQrCode(
                    loyaltyToken.getTokenType() + " " + loyaltyToken.getAccessToken(),
                    member.EntityModel.MemberGuid,
                    cb);
        }
        catch (Exception ex) {
            cb.failure(RetrofitError.unexpectedError(API_URL, ex));
        }
    }

    public static void readBiletixTicket(final AuthResponse loyaltyToken, final DtoReadBiletixTicketRequest request, final Callback<DtoReadBiletixTicketResponse> cb) {
        LoyaltyService service = getLoyaltyService();
        // Unlike the other wrappers, this one takes the member GUID from the request object, not
        // from the stored member.
        service.readBiletixTicket(
                loyaltyToken.getTokenType() + " " + loyaltyToken.getAccessToken(),
                request.memberGuid,
                request.ticketBarcode,
                request.eventCode,
                cb);
    }

    public static void listMemberActivities(Callback<List<MemberActivity>> cb) {
        LoyaltyService service = getLoyaltyService();
        service.listMemberActivities(
                member.EntityModel.MemberGuid,
                cb);
    }

    public static void getCampaignListForMember(AuthResponse loyaltyToken, Callback<DtoCampaignResponse> cb) {
        DtoCampaignBody body = new DtoCampaignBody();
        // These fields are set to empty strings rather than left null, because Gson leaves out
        // null fields by default, so the body would otherwise not carry them.
        body.CampaignTypeId = "";
        body.QRCode = "";
        // With no member set, the exception is ignored and MemberGuid keeps whatever
        // DtoCampaignBody gives it, so the request is still sent.
        try {
            body.MemberGuid = getMember().EntityModel.MemberGuid;
        }
        catch (Exception ex) {}

        LoyaltyService service = getLoyaltyService();
        service.getCampaignListForMember(
                loyaltyToken.getTokenType() + " " + loyaltyToken.getAccessToken(), body, cb);
    }
}
