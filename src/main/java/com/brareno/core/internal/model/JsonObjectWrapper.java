package com.brareno.core.internal.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * A free-form JSON object that stays Serializable (Gson's JsonObject is not): kept as its text.
 */
@JsonAdapter(JsonObjectWrapper.Adapter.class)
public class JsonObjectWrapper implements Serializable {
    private final String json;

    public JsonObjectWrapper(String json) {
        this.json = json;
    }

    public JsonObject getJsonObject() {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Override
    public String toString() {
        return json;
    }

    static class Adapter extends TypeAdapter<JsonObjectWrapper> {
        @Override
        public void write(JsonWriter out, JsonObjectWrapper value) throws IOException {
            out.jsonValue(value == null ? null : value.json);
        }

        @Override
        public JsonObjectWrapper read(JsonReader in) {
            JsonElement element = JsonParser.parseReader(in);
            return element.isJsonObject() ? new JsonObjectWrapper(element.toString()) : null;
        }
    }
}
