/*
 * Lazily builds one shared Gson that parses APIResponse with its own deserializer, maps camelCase
 * fields to snake_case JSON names and ignores fields without @Expose.
 */
package com.quadelin.student.net;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the shared Gson instance used to parse server data.
 */
public class DojoGson {
    private static Gson sGson = null;

    @NotNull
    public static Gson getInstance() {
        if (sGson == null) {
            // Example: a field named startUrl is read from the JSON key start_url.
            sGson = new GsonBuilder()
                    .registerTypeAdapter(APIResponse.class, new APIResponse.Deserializer())
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
        }

        return sGson;
    }
}
