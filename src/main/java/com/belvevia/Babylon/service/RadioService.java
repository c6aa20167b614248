/*
 * Retrofit interface for the radio API. Each method sends an asynchronous GET and hands the
 * decoded list to its callback; lastTracks puts its channel argument into the path.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.belvevia.Babylon.service.dto.radio.RadioChannel;
import com.belvevia.Babylon.service.dto.radio.RadioCurrent;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Radio API. Every answer is an object whose "data" array the client's deserializers read.
 */
public interface RadioService {

    @GET("/channels")
    void channels(Callback<List<RadioChannel>> callback);

    @GET("/channels/{channel}/lasttracks")
    void lastTracks(@Path("channel") String channel, Callback<List<RadioCurrent>> callback);

    @GET("/channels/main/broadcasts")
    void broadcast(Callback<List<RadioBroadcastInfo>> callback);
}
