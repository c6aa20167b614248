/*
 * Declares the device-registration and notification endpoints. All four are GET requests that pass
 * their arguments as query parameters and return results through a Callback. register takes the
 * device id, platform, push token and user details, and unregister needs only the key, device id
 * and platform. getNotifications lists one user's items in one language, and
 * markNotificationAsRead is the only call that sends no API key.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.pns.PnsApiListResponse;
import com.belvevia.Babylon.service.dto.pns.PnsBasicResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface PnsService {

    @GET("/api/register")
    void register(@Query("apikey") String apiKey,
                  @Query("deviceId") String deviceId,
                  @Query("platform") String platform,
                  @Query("token") String token,
                  @Query("userId") String userId,
                  @Query("email") String email,
                  @Query("name") String name,
                  @Query("surname") String surname,
                  @Query("lang") String lang,
                  Callback<PnsBasicResponse> callback
    );

    @GET("/api/unregister")
    void unregister(@Query("apikey") String apiKey,
                    @Query("deviceId") String deviceId,
                    @Query("platform") String platform,
                    Callback<PnsBasicResponse> callback);

    @GET("/api/mark")
    void markNotificationAsRead(@Query("uuid") String uuid, Callback<PnsBasicResponse> callback);

    @GET("/api/list")
    void getNotifications(@Query("apikey") String apiKey,
                          @Query("userId") String userId,
                          @Query("lang") String lang,
                          Callback<PnsApiListResponse> callback
    );
}
