/*
 * Declares the CRM REST endpoints as a Retrofit interface, which CrmServiceClient turns into
 * implementations through RestAdapter. Each method taking a Callback returns void, runs
 * asynchronously and hands the converted response to the callback. getMemberAdditionalColumn
 * returns its response type instead, so it makes a blocking call. Most member endpoints take the
 * full Authorization header value as a parameter, while the login, token and cancel endpoints take
 * none.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.crm.DtoCrmLostPasswordResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberAdditionalColumnResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberEntityModel;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceListResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberPreferenceResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmMemberResponse;
import com.belvevia.Babylon.dto.crm.DtoCrmRegisterMemberRequest;
import com.belvevia.Babylon.dto.crm.DtoCrmUpdateEmailRequest;
import com.belvevia.Babylon.dto.crm.DtoCrmVerifyMemberEmail;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.crm.CrmAgreementResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface CrmService {
    /**
     * Fields are sent as a form-encoded body; CrmServiceClient.auth supplies grant_type.
     */
    @FormUrlEncoded
    @POST("/auth")
    void auth(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password, Callback<AuthResponse> cb);

    @FormUrlEncoded
    @POST("/api/mobile/AuthenticateFacebookMember")
    void facebookAuth(@Field("FacebookAccessToken") String token, Callback<AuthResponse> cb);



    /**
     * The module id is fixed in the path's query string, so only the Authorization header varies.
     */
    @GET("/api/membership/getmember?moduleid=1")
    void getMember(@Header("Authorization")String authToken, Callback<DtoCrmMemberResponse> cb);




    /**
     * The linkUrl query value is fixed in the path, and the adapter's Gson converter serializes
     * the request object as the JSON body.
     */
    @POST("/api/mobile/RegisterMember?linkUrl=android")
    void registerMember(@Header("Authorization") String authToken, @Body DtoCrmRegisterMemberRequest dtoRequest, Callback<DtoCrmMemberResponse> cb);


    /**
     * Needs no Authorization header; Cache.getAggreement stores the returned token in
     * ServiceController as the CRM token.
     */
    @GET("/api/Utilities/gettoken")
    void getToken(@Query("apiKey") String apiKey, @Query("ChannelSecurityGuid") String channelSecurityGuid, Callback<AuthResponse> cb);




    @GET("/api/membership/remindPassword")
    void lostPassword(@Header("Authorization") String authToken, @Query("email")  String email, @Query("linkUrl") String linkUrl, Callback<DtoCrmLostPasswordResponse> cb);




    /**
     * genericIdType takes an int such as a GenericIdTypes value; the add, remove and list calls
     * share this parameter.
     */
    @GET("/api/mobile/AddMemberPreference")
    void addMemberPreference(@Header("Authorization") String authToken, @Query("genericId")  String genericId, @Query("genericIdType") int genericIdType, Callback<DtoCrmMemberPreferenceResponse> cb);

    @GET("/api/mobile/RemoveMemberPreference")
    void removeMemberPreference(@Header("Authorization") String authToken, @Query("genericId")  String genericId, @Query("genericIdType") int genericIdType, Callback<DtoCrmMemberPreferenceResponse> cb);
    @GET("/api/mobile/GetPreferenceListForMember")
    void getMemberPreferencesList(@Header("Authorization") String authToken, @Query("genericIdType") int genericIdType, Callback<DtoCrmMemberPreferenceListResponse> cb);
    @GET("/api/Membership/GetLicense")
    void getAgreement(@Header("Authorization") String authToken, @Query("licenseType") int licenseType, Callback<CrmAgreementResponse> cb);



    @GET("/api/Membership/ConnectSocialMedia")
    void connectSocialMediaService(@Header("Authorization")String authToken,@Query("SocialMediaType") int socialMediaType, @Query("redirectUrl") String redirectUrl, @Query("token") String reqToken, Callback<AuthResponse> cb);



    @GET("/api/Membership/disconnectSocialMedia")
    void disconnectSocialMediaService(@Header("Authorization") String authToken, @Query("SocialMediaType") int socialMediaType, Callback<AuthResponse> cb);




    @POST("/api/mobile/updatemember")
    void updateMember(@Header("Authorization") String authToken, @Body DtoCrmMemberEntityModel dtoRequest, Callback<DtoCrmMemberResponse> cb);

    @POST("/api/membership/updatememberemail")
    void updateMemberEmail(@Header("Authorization") String authToken, @Body DtoCrmUpdateEmailRequest dtoRequest, Callback<AuthResponse> cb);



    /**
     * Has no Authorization parameter; the interceptor built in CrmServiceClient.cancelMember
     * attaches that header. The callback receives the raw Response.
     */
    @GET("/api/membership/CancelMember")
    void cancelMember(@Query("memberGuid") String memberGuid,  Callback<Response> cb);

    /**
     * Returns its result directly instead of through a callback, so it blocks until the response
     * arrives, and errors are thrown rather than passed to a failure callback.
     */
    @GET("/api/utilities/GetMemberAdditionalColumnValuesByAdditionalColumnId")
    DtoCrmMemberAdditionalColumnResponse getMemberAdditionalColumn(@Header("Authorization") String authToken,
                                                                   @Query("additionalColumnId") int additionalColumnId);

    @POST("/api/membership/VerifyMemberEmail")
    void verifyMemberEmail(@Header("Authorization") String authToken, @Body DtoCrmVerifyMemberEmail dtoRequest, Callback<Response> cb);

}
