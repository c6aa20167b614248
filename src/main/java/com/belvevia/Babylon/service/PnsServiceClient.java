/*
 * Lazily builds one PnsService and spreads a PnsApiRegisterBody into the separate query arguments
 * each endpoint takes, so one parameter object serves register, unregister and getNotifications.
 * Unlike the loyalty client, this adapter adds no interceptor headers and uses Gson's default
 * field naming; the API key travels in the query, taken from the parameter object.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.pns.PnsApiListResponse;
import com.belvevia.Babylon.service.dto.pns.PnsApiRegisterBody;
import com.belvevia.Babylon.service.dto.pns.PnsBasicResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class PnsServiceClient {

    private static PnsService mPnsService = null;

    public static PnsService getPnsService() {
        if (mPnsService == null) {
            Gson gson = new GsonBuilder()
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("babylon.pns.url", "http://pns.example"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(new GsonConverter(gson))
                    .build();

            mPnsService = restAdapter.create(PnsService.class);
        }
        return mPnsService;
    }

    public static void register(final PnsApiRegisterBody parameters, final Callback<PnsBasicResponse> cb) {
        PnsService service = getPnsService();
        // The arguments are all Strings, so their order must match the interface exactly: a swap
        // such as name and surname would compile and send the wrong values.
        service.register(parameters.apiKey, parameters.deviceId, parameters.platform,
                parameters.token, parameters.userId, parameters.email, parameters.name, parameters.surname,
                parameters.lang, cb);
    }

    public static void unregister(final PnsApiRegisterBody parameters, final Callback<PnsBasicResponse> cb) {
        PnsService service = getPnsService();
        // Only the key, device id and platform are read; the other fields of the object are
        // ignored.
        service.unregister(parameters.apiKey, parameters.deviceId, parameters.platform, cb);
    }

    public static void markNotificationAsRead(String uuid, final Callback<PnsBasicResponse> cb) {
        PnsService service = getPnsService();
        service.markNotificationAsRead(uuid, cb);
    }

    public static void getNotifications(final PnsApiRegisterBody parameters, final Callback<PnsApiListResponse> cb) {
        PnsService service = getPnsService();
        service.getNotifications(parameters.apiKey, parameters.userId, parameters.lang, cb);
    }
}
