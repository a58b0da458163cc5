/*
 * Holds the JSON body of a server answer, the top-level "message" of an object body, and the
 * Volley NetworkResponse. The Deserializer sees only JSON, so the NetworkResponse is set
 * separately through setNetworkResponse.
 */
package com.quadelin.student.net;

import com.android.volley.NetworkResponse;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.jetbrains.annotations.Nullable;

/**
 * The parsed body of a server answer, with the Volley response it came with.
 */
public class APIResponse {
    private JsonElement mJsonResponse;
    private String mMessage;
    private NetworkResponse mNetworkResponse;

    public JsonElement getJsonResponse() {
        return mJsonResponse;
    }

    /**
     * The "message" of a JSON object body, or null when there is none.
     */
    @Nullable
    public String getMessage() {
        return mMessage;
    }

    public NetworkResponse getNetworkResponse() {
        return mNetworkResponse;
    }

    public void setNetworkResponse(NetworkResponse networkResponse) {
        mNetworkResponse = networkResponse;
    }

    @Override
    public String toString() {
        // Prints "null" when no body was set.
        return String.valueOf(mJsonResponse);
    }

    public static class Deserializer implements JsonDeserializer<APIResponse> {
        @Override
        public APIResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            APIResponse response = new APIResponse();
            // The whole element is kept as it came, whatever its kind.
            response.mJsonResponse = json;

            // Array and primitive bodies keep a null message, as does a "message" that is an
            // object, an array or JSON null.
            if (json.isJsonObject()) {
                JsonElement message = json.getAsJsonObject().get("message");
                if (message != null && message.isJsonPrimitive()) {
                    response.mMessage = message.getAsString();
                }
            }

            return response;
        }
    }
}
