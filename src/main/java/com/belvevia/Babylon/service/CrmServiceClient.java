/*
 * Static entry point for CRM calls: it lazily builds Retrofit adapters over CrmService and exposes
 * one wrapper per endpoint. Both cached adapters use the same endpoint, a Gson converter with
 * upper-camel-case field naming, and an interceptor that adds the API key and source headers to
 * each request. Most wrappers build the Authorization value from the AuthResponse they are given.
 * getMember instead uses the stored mAuth, and cancelMember and verifyMemberEmail take their
 * tokens from ServiceController.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.crm.DtoCrmMemberEntityModel;
import com.belvevia.Babylon.dto.crm.DtoCrmRegisterMemberRequest;
import com.belvevia.Babylon.dto.crm.DtoCrmUpdateEmailRequest;
import com.belvevia.Babylon.dto.crm.DtoCrmVerifyMemberEmail;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class CrmServiceClient {

    /**
     * Values meant for the socialMediaType argument of connectSocialMediaService and
     * disconnectSocialMediaService.
     */
    public static  int SOCIAL_MEDIA_TYPE_FACEBOOK = 3292;
    public static  int SOCIAL_MEDIA_TYPE_SPOTIFY  = 3293;

    /**
     * Maps each preference kind to an int; getValue yields the number that the preference wrappers
     * take as genericIdType.
     */
    public enum GenericIdTypes {

        CALENDAR    (3299),
        RADYO_BABYLON (3300),
        SPOTIFTY_PLAYER(3302);

        private final int value;

        GenericIdTypes(int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }
    }

    /**
     * Read once, when the class loads, from the babylon.crm.url system property, falling back to
     * the built-in address; adapters built afterwards keep that value.
     */
    private static String API_URL = System.getProperty("babylon.crm.url", "https://crm.vendor.example");
    private static String API_KEY = "YOUR_API_KEY";
    private static String SOURCE  = "35";
    /**
     * Member token read only by getMember and set through setAuth, separate from the tokens the
     * other wrappers receive as parameters.
     */
    private static AuthResponse mAuth;

    public static AuthResponse getAuth() {
        return mAuth;
    }

    public static void setAuth(AuthResponse auth) {
        CrmServiceClient.mAuth = auth;
    }

    private  static CrmService mCrmService =null;
    private static CrmService mAuthCrmService =null;
    /**
     * Builds the adapter on first use and then reuses it; with UPPER_CAMEL_CASE naming, a Java
     * field accessToken maps to the JSON key AccessToken.
     */
    public static CrmService getCrmService() {
        if (mCrmService==null) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            RestAdapter.Builder builder = new RestAdapter.Builder();
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Added to every request made through this adapter, so the endpoint methods
                    // need not declare these headers.
                    request.addHeader("APIKey", API_KEY);
                    request.addHeader("Source", SOURCE);
                }
            };
            RestAdapter pozitifAdapter = builder.setEndpoint(API_URL).setLogLevel(RestAdapter.LogLevel.NONE).setRequestInterceptor(requestInterceptor).setConverter(new GsonConverter(gson)).build();
            mCrmService = pozitifAdapter.create(CrmService.class);
        }
        return mCrmService;
    }

    /**
     * Built the same way as getCrmService but cached separately, and used by the two login
     * wrappers below.
     */
    public static CrmService getAuthCrmService() {
        if (mAuthCrmService==null) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
            RestAdapter.Builder builder = new RestAdapter.Builder();
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("APIKey", API_KEY);
                    request.addHeader("Source", SOURCE);
                }
            };
            RestAdapter pozitifAdapter = builder.setEndpoint(API_URL).setLogLevel(RestAdapter.LogLevel.NONE).setRequestInterceptor(requestInterceptor).setConverter(new GsonConverter(gson)).build();
            mAuthCrmService = pozitifAdapter.create(CrmService.class);
        }
        return mAuthCrmService;
    }

    public static void auth(String username, String password, Callback cb) {
        CrmService service = getAuthCrmService();
        // Fixes the grant type to password for the form-encoded login.
        service.auth("password", username, password, cb);
    }
    public static void facebookAuth(String token, Callback cb) {
        CrmService service = getAuthCrmService();
        service.facebookAuth(token, cb);
    }

    public static void getMember(Callback cb) {
        CrmService service = getCrmService();
        // Uses the stored mAuth with a literal Bearer prefix rather than its token type; setAuth
        // must have been called first, since mAuth is dereferenced here.
        service.getMember("Bearer " + mAuth.getAccessToken(), cb);
    }

    public static void registerMember(AuthResponse mAuth, DtoCrmRegisterMemberRequest dtoRequest, Callback cb) {

        // Replaces any LinkUrl the caller set with the verification address, built from the base
        // plus /mail-verification.
        dtoRequest.LinkUrl = "https://id.venue.example";
        dtoRequest.LinkUrl = dtoRequest.LinkUrl + "/mail-verification";
        CrmService service = getCrmService();
        // Authorization becomes the token type, a space and the access token; type Bearer with
        // token abc gives "Bearer abc".
        service.registerMember(mAuth.getTokenType() + " " + mAuth.getAccessToken(),dtoRequest, cb);
    }

    public static void getToken( Callback<AuthResponse> cb) {
        CrmService service = getCrmService();
        // Sends fixed key and channel values as query parameters, with no Authorization header.
        service.getToken("YOUR_API_KEY", "YOUR_CHANNEL_SECURITY_GUID", cb);
    }

    public static void lostPassword(AuthResponse mAuth, String email, Callback cb) {

        CrmService service = getCrmService();
        // The reset link address is fixed here rather than supplied by the caller.
        service.lostPassword(mAuth.getTokenType() + " " + mAuth.getAccessToken(),email, "https://id.venue.example/password-reset", cb);
    }

    public static void addMemberPreference(AuthResponse mAuth, String genericId, int genericIdType, Callback cb) {
        CrmService service = getCrmService();
        service.addMemberPreference(mAuth.getTokenType() + " " + mAuth.getAccessToken(), genericId,genericIdType, cb);
    }

    public static void removeMemberPreference(AuthResponse mAuth, String genericId, int genericIdType, Callback cb) {
        CrmService service = getCrmService();
        service.removeMemberPreference(mAuth.getTokenType() + " " + mAuth.getAccessToken(), genericId,genericIdType, cb);
    }

    public static void getMemberPreferencesList(AuthResponse mAuth, int genericIdType, Callback cb) {
        CrmService service = getCrmService();
        service.getMemberPreferencesList(mAuth.getTokenType() + " " + mAuth.getAccessToken(), genericIdType, cb);
    }

    public static void getAgreement(AuthResponse mAuth, Callback cb) {
        CrmService service = getCrmService();
        // Always requests the same license type; Cache.getAgreementFromService calls this with the
        // CRM token.
        service.getAgreement(mAuth.getTokenType() + " " + mAuth.getAccessToken(), 3256, cb);
    }

    public static void connectSocialMediaService(AuthResponse mAuth ,int socialMediaType,  String reqToken,Callback cb) {

        CrmService service = getCrmService();
        // The redirect address is fixed, and reqToken passes through as the token query parameter.
        service.connectSocialMediaService(mAuth.getTokenType() + " " + mAuth.getAccessToken(), socialMediaType, "http://www.venue.example", reqToken, cb);
    }

    public static void disconnectSocialMediaService (AuthResponse mAuth , int socialMediaType, Callback cb)
    {
        CrmService service = getCrmService();
        service.disconnectSocialMediaService(mAuth.getTokenType() + " " + mAuth.getAccessToken(), socialMediaType, cb);

    }

    public static void updateMember(AuthResponse mAuth , DtoCrmMemberEntityModel body, Callback cb) {
        CrmService service = getCrmService();
        service.updateMember(mAuth.getTokenType() + " " + mAuth.getAccessToken(), body, cb);
    }

    public static void updateMemberEmail(AuthResponse mAuth, DtoCrmUpdateEmailRequest body, Callback cb) {

        CrmService service = getCrmService();
        service.updateMemberEmail(mAuth.getTokenType() + " " + mAuth.getAccessToken(), body, cb);
    }

    /**
     * Builds a new adapter on every call instead of using a cached one. Its interceptor adds the
     * API key plus an Authorization header read from ServiceController when the request is sent,
     * and it adds no Source header.
     */
    public static void cancelMember(final String memberGuid, Callback cb) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        RestAdapter.Builder builder = new RestAdapter.Builder();
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("APIKey", API_KEY);
                request.addHeader("Authorization", ServiceController.getAuth().getTokenType() + " " + ServiceController.getAuth().getAccessToken());
            }
        };
        RestAdapter pozitifAdapter = builder.setEndpoint(API_URL).setLogLevel(RestAdapter.LogLevel.NONE).setRequestInterceptor(requestInterceptor).setConverter(new GsonConverter(gson)).build();

        CrmService crmService = pozitifAdapter.create(CrmService.class);
        crmService.cancelMember(memberGuid, cb);
    }


    public static void verifyMemberEmail(DtoCrmVerifyMemberEmail body, Callback cb) {
        String Token = "";
        // Prefers ServiceController's member auth when it holds a non-empty access token;
        // otherwise it falls back to the CRM token, which must then be non-null.
        if (ServiceController.getAuth()!=null && ServiceController.getAuth().getAccessToken()!=null && !ServiceController.getAuth().getAccessToken().isEmpty()) {
            Token = ServiceController.getAuth().getTokenType() + " " + ServiceController.getAuth().getAccessToken();
        }else{
            Token = ServiceController.getCrmToken().getTokenType() + " " + ServiceController.getCrmToken().getAccessToken();
        }

        // As in registerMember, any LinkUrl from the caller is replaced with the verification
        // address.
        body.LinkUrl = "https://id.venue.example";
        body.LinkUrl = body.LinkUrl + "/mail-verification";
        CrmService service = getCrmService();
        service.verifyMemberEmail(Token, body, cb);
    }

}
