/*
 * Holds the name, id, teacher, icon URL and year of one school class as nullable strings, and
 * carries them through an Android Parcel. StudentController fills instances through the setters,
 * one per entry of the class list. writeToParcel and the Parcel constructor must handle the fields
 * in the same order.
 */
package com.quadelin.student.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Info about one school class the student is part of.
 */
public class StudentClassInfoResponse implements Parcelable {
    String schoolClassName;
    String schoolClassId;
    String teacherName;
    String iconUrl;
    String year;

    public String getSchoolClassName() {
        return schoolClassName;
    }

    public void setSchoolClassName(String schoolClassName) {
        this.schoolClassName = schoolClassName;
    }

    public String getSchoolClassId() {
        return schoolClassId;
    }

    public void setSchoolClassId(String schoolClassId) {
        this.schoolClassId = schoolClassId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public StudentClassInfoResponse() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering one side without
     * the other would put values into the wrong fields. Null strings survive, because readString
     * returns null where writeString wrote null.
     */
    public StudentClassInfoResponse(Parcel in) {
        this.schoolClassName = in.readString();
        this.schoolClassId = in.readString();
        this.teacherName = in.readString();
        this.iconUrl = in.readString();
        this.year = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.schoolClassName);
        parcel.writeString(this.schoolClassId);
        parcel.writeString(this.teacherName);
        parcel.writeString(this.iconUrl);
        parcel.writeString(this.year);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays. Parcelable requires it under exactly this name.
     */
    public static final Parcelable.Creator<StudentClassInfoResponse> CREATOR = new Parcelable.Creator<StudentClassInfoResponse>() {
        @Override
        public StudentClassInfoResponse createFromParcel(Parcel parcel) {
            return new StudentClassInfoResponse(parcel);
        }

        @Override
        public StudentClassInfoResponse[] newArray(int size) {
            return new StudentClassInfoResponse[size];
        }
    };
}
