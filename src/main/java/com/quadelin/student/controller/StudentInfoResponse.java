/*
 * Holds the student fields that StudentController.fetchStudentInfo assigns directly, and derives
 * avatar data from the stored avatar name. getAvatarName supplies a default for an empty name.
 * getAvatarElements strips everything up to the first slash and splits on dashes, and getAvatarURL
 * joins those parts again onto a fixed base URL.
 */
package com.quadelin.student.controller;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Student info read from the server response
 */
public class StudentInfoResponse {
    String studentUsername;
    String pstudentId;
    ArrayList<String> schoolClassIds;
    String avatarId;
    String avatarName;
    String parentEmail;
    int parentStatus;

    public String getStudentUsername() {
        return studentUsername;
    }

    public String getPstudentId() {
        return pstudentId;
    }

    public ArrayList<String> getSchoolClassIds() {
        return schoolClassIds;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public String getAvatarName() {
        // A null or empty name is replaced in the field itself, so later calls and
        // getAvatarElements all see the default.
        if(this.avatarName == null || this.avatarName.length() == 0){
            this.avatarName = "001-001-001-001-001";
        }

        return avatarName;
    }

    public String getParentEmail(){
        return  this.parentEmail;
    }

    public int getParentStatus(){
        return this.parentStatus;
    }



    public String getAvatarURL(){
        // Joining the split parts again gives the name without its slash prefix. For example,
        // "abc/003-001-002-004-005" produces ".../v2/003-001-002-004-005.png".
        String avatarName = TextUtils.join("-", getAvatarElements());
        final String AVATAR_BASE_URL = "http://avatars.example/avatar/v2/";

        return AVATAR_BASE_URL + avatarName + ".png";
    }


    public String [] getAvatarElements(){
        String avatarName = getAvatarName();

        // Only the text up to and including the first slash is removed. A name without a slash is
        // split as it is.
        int slashPosition = avatarName.indexOf('/');
        if(slashPosition >= 0){
            avatarName = avatarName.substring(slashPosition + 1);
        }
        return avatarName.split("-");
    }

}
