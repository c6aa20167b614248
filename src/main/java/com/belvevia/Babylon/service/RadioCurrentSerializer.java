/*
 * Gson deserializer that reads the "data" array of a response object and converts each element
 * into a RadioCurrent. An empty array gives an empty list. A missing "data" member leaves je null
 * and fails at the next line, and a non-array value throws IllegalStateException from
 * getAsJsonArray.
 */
package com.belvevia.Babylon.service;

import com.belvevia.Babylon.service.dto.radio.RadioCurrent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class RadioCurrentSerializer implements JsonDeserializer<List<RadioCurrent>> {

    public List<RadioCurrent> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonElement je = jsonElement.getAsJsonObject().get("data");
        JsonArray content = je.getAsJsonArray();
        ArrayList<RadioCurrent> radioCurrents = new ArrayList<>();
        for (JsonElement jo : content) {
            // Parsed with a new plain Gson, so type adapters registered on the caller's Gson do
            // not reach these elements.
            RadioCurrent rc = new Gson().fromJson(jo, RadioCurrent.class);
            radioCurrents.add(rc);
        }
        return radioCurrents;
    }

}
