/*
 * Builds one Retrofit adapter lazily and sends every radio call through it; each public method
 * fetches the shared RadioService and passes its callback on unchanged. The Gson instance
 * registers one deserializer per list type, keyed by the full generic type, so the converter picks
 * the right one from the list each callback expects.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.belvevia.Babylon.service.dto.radio.RadioChannel;
import com.belvevia.Babylon.service.dto.radio.RadioCurrent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Static facade over RadioService. The adapter is built on first use and reused. Its Gson reads
 * each list through the radio deserializers beside it.
 */
public class RadioServiceClient {

    /**
     * Null until the first getRadioService call builds it; it is never reset afterwards.
     */
    private static RadioService mRadioService = null;

    public static RadioService getRadioService() {
        if (mRadioService == null) {
            // The TypeToken subclasses capture the generic List<...> types, which List.class alone
            // could not tell apart.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(new TypeToken<List<RadioCurrent>>() {}.getType(), new RadioCurrentSerializer())
                    .registerTypeAdapter(new TypeToken<List<RadioBroadcastInfo>>() {}.getType(), new RadioBroadcastInfoSerializer())
                    .registerTypeAdapter(new TypeToken<List<RadioChannel>>() {}.getType(), new RadioChannelSerializer())
                    .create();

            // The endpoint comes from the babylon.radio.url system property, or the default when
            // the property is unset. It is read only once, when the adapter is built, so a later
            // change to the property has no effect. LogLevel.NONE keeps requests and bodies out of
            // the log.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("babylon.radio.url", "http://api.radio.example"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(new GsonConverter(gson))
                    .build();

            mRadioService = restAdapter.create(RadioService.class);
        }
        return mRadioService;
    }

    /**
     * Channels with their stream addresses.
     */
    public static void getChannels(Callback<List<RadioChannel>> cb) {
        RadioService service = getRadioService();
        service.channels(cb);
    }

    /**
     * The tracks last played on a channel, newest first.
     */
    public static void getLastTracks(String channel, Callback<List<RadioCurrent>> cb) {
        RadioService service = getRadioService();
        service.lastTracks(channel, cb);
    }

    /**
     * The station's broadcast schedule.
     */
    public static void getBroadcast(Callback<List<RadioBroadcastInfo>> cb) {
        RadioService service = getRadioService();
        service.broadcast(cb);
    }
}
