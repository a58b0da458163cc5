/*
 * Stand-in for the GsonExtractor of an outside utility library that no package registry serves.
 * Written from this app's calls only: it reads values from parsed JSON by dotted paths such as
 * "student._id" or "parent.email".
 */
package cat.mobilejazz.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class GsonExtractor {

    /**
     * Follows a dotted path of object keys; null when a step is missing or not an object.
     */
    private static JsonElement find(JsonElement element, String path) {
        JsonElement current = element;
        for (String key : path.split("\\.")) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(key);
        }
        return (current == null || current.isJsonNull()) ? null : current;
    }

    /**
     * The value at the path as a string, or "" when it is missing or not a single value.
     */
    public static String extractString(JsonElement element, String path) {
        JsonElement value = find(element, path);
        return (value != null && value.isJsonPrimitive()) ? value.getAsString() : "";
    }

    /**
     * The values of the array at the path as strings; empty when there is no such array.
     */
    public static ArrayList<String> extractStringArray(JsonElement element, String path) {
        ArrayList<String> result = new ArrayList<String>();
        JsonElement value = find(element, path);
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (JsonElement item : array) {
                if (item.isJsonPrimitive()) {
                    result.add(item.getAsString());
                }
            }
        }
        return result;
    }

    /**
     * The number at the path, or 0 when it is missing or not a number.
     */
    public static int extractInteger(JsonElement element, String path) {
        JsonElement value = find(element, path);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsInt();
        }
        return 0;
    }
}
