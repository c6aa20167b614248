/*
 * Gson deserializer for responses that wrap a list in a "data" member: it reads that array and
 * turns each element into a RadioBroadcastInfo. An empty array gives an empty list. A missing
 * "data" member makes je null and the next line throws, and a non-array value makes getAsJsonArray
 * throw IllegalStateException.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.radio.RadioBroadcastInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class RadioBroadcastInfoSerializer implements JsonDeserializer<List<RadioBroadcastInfo>> {

    public List<RadioBroadcastInfo> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonElement je = jsonElement.getAsJsonObject().get("data");
        JsonArray content = je.getAsJsonArray();
        ArrayList<RadioBroadcastInfo> radioBroadcasts = new ArrayList<>();
        for (JsonElement jo : content) {
            // A fresh default Gson parses each element, so adapters registered on the caller's
            // Gson do not apply to the items.
            RadioBroadcastInfo rbi = new Gson().fromJson(jo, RadioBroadcastInfo.class);
            radioBroadcasts.add(rbi);
        }
        return radioBroadcasts;
    }

}
