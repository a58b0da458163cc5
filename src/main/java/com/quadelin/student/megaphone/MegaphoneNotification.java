package com.quadelin.student.megaphone;

import android.os.Parcel;
import android.os.Parcelable;

import cat.mobilejazz.util.GsonExtractor;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

/**
 * Notification record read from server JSON and passed between components as a Parcelable;
 * identity is the id alone.
 */
public class MegaphoneNotification implements  Parcelable {

    // Notification properties
    @Expose
    protected String id;

    @Expose
    protected String type;

    @Expose
    protected String startUrl;

    @Expose
    protected String actionUrl;

    /**
     * Creates a new instance of the notification.
     */
    public MegaphoneNotification() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the Parcel constructor below, since Parcel values are read back
        // by position, not by name.
        parcel.writeString(id);
        parcel.writeString(type);
        parcel.writeString(startUrl);
        parcel.writeString(actionUrl);
    }

    private MegaphoneNotification(Parcel in) {
        id = in.readString();
        type = in.readString();
        startUrl = in.readString();
        actionUrl = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (o != null) {
            if (o == this) {
                equal = true;
            } else if (o instanceof MegaphoneNotification) {
                // Only ids are compared; type and URLs are ignored. This object's id must be
                // non-null when compared with another instance.
                equal = id.equals(((MegaphoneNotification) o).getId());
            }
        }


        return equal;
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals; a null id hashes to 13. Example: id "a" gives 97 +
        // 61 * 13 = 890.
        int result = 13;

        if (id != null) {
            result = id.hashCode() + 61 * 13;
        }


        return result;
    }

    /**
     * Loads the notification object with the data from the specified JSON element. The JSON element must be a JSON
     * object (otherwise the method returns <code>false</code>).
     *
     * @param jsonElement JSON element to process.
     *
     * @return <code>true</code> if it was possible to load the object, <code>false</code> otherwise.
     */
    public boolean load(JsonElement jsonElement) {
        // Null or non-object input returns false and leaves every field unchanged.
        boolean loaded = false;

        if ( (jsonElement != null) && jsonElement.isJsonObject()){
            // Extract each notification property
            id = GsonExtractor.extractString(jsonElement, "id");
            type = GsonExtractor.extractString(jsonElement, "type");
            startUrl = GsonExtractor.extractString(jsonElement, "startUrl");
            actionUrl = GsonExtractor.extractString(jsonElement, "actionUrl");

            // Only a non-empty id counts as loaded; all four fields are assigned even when this
            // returns false, and the other fields may be empty.
            loaded = (id.length() > 0);
        }

        return loaded;
    }

    /**
     * Returns the action URL attached to this notification.
     *
     * @return The action URL, or <code>null</code> if not specified.
     */
    public String getActionUrl() {
        return actionUrl;
    }

    /**
     * Sets the specified action URL as the notification action URL.
     *
     * @param actionUrl Action URL to set, or <code>null</code> to clear the value.
     */
    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    /**
     * Returns the ID value attached to this notification.
     *
     * @return The ID value, or <code>null</code> if not specified.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the specified ID value as the notification ID.
     *
     * @param id ID to set, or <code>null</code> to clear the value.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the start URL attached to this notification.
     *
     * @return The start URL, or <code>null</code> if not specified.
     */
    public String getStartUrl() {
        return startUrl;
    }

    /**
     * Sets the specified start URL as the notification start URL.
     *
     * @param startUrl Start URL to set, or <code>null</code> to clear the value.
     */
    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    /**
     * Returns the type value attached to this notification.
     *
     * @return The type value, or <code>null</code> if not specified.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the specified notification type.
     *
     * @param type Type of the notification, or <code>null</code> to clear the value.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Required by the Parcelable contract so bundles, such as the fragment arguments, can rebuild
     * instances.
     */
    public static final Parcelable.Creator<MegaphoneNotification> CREATOR = new Parcelable.Creator<MegaphoneNotification>() {
        public MegaphoneNotification createFromParcel(Parcel in) {
            return new MegaphoneNotification(in);
        }

        public MegaphoneNotification[] newArray(int size) {
            return new MegaphoneNotification[size];
        }
    };
}
