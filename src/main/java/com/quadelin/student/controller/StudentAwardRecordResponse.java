package com.quadelin.student.controller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.quadelin.student.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * One award record read from the server: when it was given, the behaviour's name, its points and
 * its icon.
 */
public class StudentAwardRecordResponse {
    private Date date;
    private String name;
    private int points;
    private String awardIconUrl;

    /**
     * Reads the record from a JSON object with "date", "name", "points" and an optional "icon".
     *
     * @return false when the element is not an object, or lacks a parsable date, a name or points.
     */
    public boolean load(JsonElement jsonElement) {
        if (jsonElement == null || !jsonElement.isJsonObject()) {
            return false;
        }
        JsonObject object = jsonElement.getAsJsonObject();
        JsonPrimitive dateValue = primitive(object, "date");
        JsonPrimitive nameValue = primitive(object, "name");
        JsonPrimitive pointsValue = primitive(object, "points");
        if (dateValue == null || nameValue == null || pointsValue == null || !pointsValue.isNumber()) {
            return false;
        }

        try {
            date = DateUtils.parseDateString(dateValue.getAsString());
        } catch (ParseException e) {
            return false;
        }
        name = nameValue.getAsString();
        points = pointsValue.getAsInt();
        JsonPrimitive iconValue = primitive(object, "icon");
        awardIconUrl = (iconValue != null) ? iconValue.getAsString() : null;
        return true;
    }

    private static JsonPrimitive primitive(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return (element != null && element.isJsonPrimitive()) ? element.getAsJsonPrimitive() : null;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public String getAwardIconUrl() {
        return awardIconUrl;
    }
}
