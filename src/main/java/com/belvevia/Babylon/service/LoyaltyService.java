/*
 * Declares the loyalty backend's endpoints as a Retrofit interface whose methods all return void
 * and deliver the parsed body or error to the trailing Callback. LoyaltyServiceClient builds the
 * implementation and adds fixed headers and a Gson converter. Callers supply only per-request
 * values here: an Authorization string built from a token that getToken returns, and a member GUID
 * sent as a query parameter, form field or JSON body.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.dto.loyalty.DtoReadBiletixTicketResponse;
import com.belvevia.Babylon.service.dto.crm.AuthResponse;
import com.belvevia.Babylon.service.dto.loyalty.ActivityCount;
import com.belvevia.Babylon.service.dto.loyalty.DtoCampaignBody;
import com.belvevia.Babylon.service.dto.loyalty.DtoCampaignResponse;
import com.belvevia.Babylon.service.dto.loyalty.MemberActivity;
import com.belvevia.Babylon.service.dto.loyalty.QrCode;
import com.belvevia.Babylon.service.dto.loyalty.TotalPoints;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface LoyaltyService {

    @GET("/api/mobile/getmembertotalpoints")
    void getMemberTotalPoints(@Header("Authorization") String auth, @Query("memberGuid") String memberGuid
            , Callback<TotalPoints> callback);

    @GET("/api/mobile/getmemberactivitycount")
    void getMemberActivityCount(@Header("Authorization") String auth, @Query("memberGuid") String memberGuid
            , Callback<ActivityCount> callback);

    @GET("/api/mobile/generateqrcode")
    void generateQrCode(@Header("Authorization") String auth, @Query("memberGuid") String memberGuid
            , Callback<QrCode> callback);

    /**
     * Form-encoded POST: the values go in the body as fields named MemberGuid, TicketBarcode and
     * EventCode, while the Authorization value stays a header.
     */
    @FormUrlEncoded
    @POST("/api/mobile/readbiletixticket")
    void readBiletixTicket(@Header("Authorization") String auth, @Field("MemberGuid") String memberGuid,
                           @Field("TicketBarcode") String ticketBarcode, @Field("EventCode") String eventCode,
                             Callback<DtoReadBiletixTicketResponse> callback);

    /**
     * The only member call without an Authorization header, so it carries only the headers that
     * the client's interceptor adds.
     */
    @GET("/api/mobile/listmemberactivities")
    void listMemberActivities(@Query("memberGuid") String memberGuid
            , Callback<List<MemberActivity>> callback);

    @POST("/api/mobile/getcampaignlistformember")
    void getCampaignListForMember(@Header("Authorization") String auth, @Body DtoCampaignBody body
            , Callback<DtoCampaignResponse> callback);

    /**
     * Sends only a grant_type field; the returned token type and access token are what the other
     * calls join into their Authorization value.
     */
    @FormUrlEncoded
    @POST("/gettoken")
    void getToken(@Field("grant_type") String grantType, Callback<AuthResponse> callback);
}
