/*
 * Gson deserializer that unwraps the "data" array of a response object into a list of
 * RadioChannel, one per element. An empty array yields an empty list. A missing "data" member
 * leaves je null and fails on the next line, and a non-array value makes getAsJsonArray throw
 * IllegalStateException.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.radio.RadioChannel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class RadioChannelSerializer implements JsonDeserializer<List<RadioChannel>> {

    public List<RadioChannel> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonElement je = jsonElement.getAsJsonObject().get("data");
        JsonArray content = je.getAsJsonArray();
        ArrayList<RadioChannel> radioChannels = new ArrayList<>();
        for (JsonElement jo : content) {
            // A new default Gson is used rather than the context, so custom naming or adapters
            // from the outer Gson are not applied here.
            RadioChannel rc = new Gson().fromJson(jo, RadioChannel.class);
            radioChannels.add(rc);
        }
        return radioChannels;
    }

}
