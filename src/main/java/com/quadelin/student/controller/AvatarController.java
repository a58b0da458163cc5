/*
 * Converts a student's avatar between five element indexes, a dash-joined name and image URLs, and
 * sends the avatar requests to the server. The five indexes are body, body colour, eyes, mouth and
 * feet, always in that order. They are zero-based in code and one-based, zero-padded to three
 * digits, in names and file names. getAvatarName and parseAvatarNameElements convert in opposite
 * directions, and getAvatarElementUri uses the same padding for one asset. The two request methods
 * read the current student id from the application's auth manager and return the server's
 * GsonRequest.
 */
package com.quadelin.student.controller;

import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.quadelin.student.DojoApplication;
import com.quadelin.student.net.APIResponse;
import com.quadelin.student.net.GsonRequest;

import java.util.Locale;

/**
 * Helper avatar info manager
 */
public class AvatarController {

    private static final String DOJO_STATIC_PATH = "http://static-student.example";
    /**
     * Base path for asset files; each element type appends its own folder segment and then a
     * padded file name.
     */
    private static final String AVATAR_PATH = DOJO_STATIC_PATH + "/img/avatarmaker/avatar_assets/v2";
    private static final int MAX_BODY_COUNT = 8;
    private static final int MAX_BODY_COLOR_COUNT = 15;
    private static final int MAX_EYE_COUNT = 22;
    private static final int MAX_MOUTH_COUNT = 15;
    private static final int MAX_FEET_COUNT = 19;

    /**
     * Each element type pairs a folder segment with an element count. The segment has a slash on
     * both ends so it fits directly between AVATAR_PATH and the file name. Full-size and small
     * variants share one count.
     */
    public enum AvatarElementType {
        BODY("/body/", MAX_BODY_COUNT),
        BODY_SMALL("/body_small/", MAX_BODY_COUNT),
        BODY_COLOR("/body_color/", MAX_BODY_COLOR_COUNT),
        BODY_COLOR_SMALL("/body_color_small/", MAX_BODY_COLOR_COUNT),
        EYE("/eyes/", MAX_EYE_COUNT),
        FEET("/feet/", MAX_FEET_COUNT),
        MOUTH("/mouth/", MAX_MOUTH_COUNT);

        String pathPrefix;
        int maxElementCount;

        AvatarElementType(String pathPrefix, int maxElementCount) {
            this.pathPrefix = pathPrefix;
            this.maxElementCount = maxElementCount;
        }

        public String getPathPrefix() {
            return pathPrefix;
        }

        public int getMaxElementCount() {
            return maxElementCount;
        }
    }

    /**
     * The indexes are zero-based. Every name and URL built here writes index + 1.
     */
    public static class AvatarElementIndexes {
        public int bodyIndex;
        public int bodyColorIndex;
        public int eyesIndex;
        public int mouthIndex;
        public int feetIndex;
    }

    /**
     * The output has exactly five parts, in the order that parseAvatarNameElements reads them
     * back. Example: indexes 0, 2, 10, 0, 4 give "001-003-011-001-005".
     */
    public static String getAvatarName(AvatarElementIndexes avatarIndexes) {
        int [] avatarNameInts = new int[]{
                avatarIndexes.bodyIndex,
                avatarIndexes.bodyColorIndex,
                avatarIndexes.eyesIndex,
                avatarIndexes.mouthIndex,
                avatarIndexes.feetIndex};

        StringBuilder avatarNameBuilder = new StringBuilder("");
        int max = avatarNameInts.length;

        for (int i = 0; i < max; i++){
            // %03d only pads and never truncates, so an index of 999 or more yields a four-digit
            // part. Locale.US keeps the digits ASCII in every device locale.
            String avatarNamePart = String.format(Locale.US, "%03d", avatarNameInts[i] + 1);
            avatarNameBuilder.append(avatarNamePart);

            // The separator goes only between parts, so there is no trailing dash after the fifth.
            if (i < max -1){
                avatarNameBuilder.append('-');
            }
        }

        return avatarNameBuilder.toString();
    }

    /**
     * Expects a name already split on '-', with at least five entries. Fewer entries throw
     * ArrayIndexOutOfBoundsException at the assignments below, and entries past the fifth are
     * parsed but ignored. A null array is treated as five "1"s, which gives all indexes 0.
     */
    public static AvatarElementIndexes parseAvatarNameElements(String[] avatarElements) {
        if (avatarElements == null) {
            avatarElements = new String[]{"1", "1", "1", "1", "1"};
        }

        int [] avatarNameInts = new int[avatarElements.length];
        int max = avatarNameInts.length;
        for (int i = 0; i < max; i++) {
            try {
                // Leading zeros parse fine in radix 10, so "003" becomes 3 and then index 2. A
                // null or non-numeric entry throws NumberFormatException and falls back to 0.
                avatarNameInts[i] = Integer.parseInt(avatarElements[i], 10) - 1;
            } catch (NumberFormatException nfe) {
                avatarNameInts[i] = 0;
            }

            // Clamps "0" and negative numbers, for example "0" giving -1, up to index 0.
            if (avatarNameInts[i] < 0) {
                avatarNameInts[i] = 0;
            }
        }

        AvatarElementIndexes avatarIndexes = new AvatarElementIndexes();
        avatarIndexes.bodyIndex = avatarNameInts[0];
        avatarIndexes.bodyColorIndex = avatarNameInts[1];
        avatarIndexes.eyesIndex = avatarNameInts[2];
        avatarIndexes.mouthIndex = avatarNameInts[3];
        avatarIndexes.feetIndex = avatarNameInts[4];
        return avatarIndexes;
    }

    public static Uri getAvatarElementUri(AvatarElementType elementType, int elementIndex) {
        // Example: EYE with index 4 gives AVATAR_PATH + "/eyes/005.png".
        return Uri.parse(AVATAR_PATH + elementType.getPathPrefix() + String.format(Locale.US, "%03d", elementIndex + 1) + ".png");
    }

    public static int imageResourceForAvatarElement(int avatarIndex, AvatarElementType elementType) {
        return 0;
    }

    /**
     * Fetch the student's avatar info and log the response.
     */
    public static GsonRequest fetchStudentAvatarInfo() {
        final DojoApplication dojoApplication = DojoApplication.getInstance();
        String pstudentId = dojoApplication.getAuthManager().getStudentId();

        // Both callbacks only log under tag "SC", so the caller gets the request object but never
        // the avatar data.
        return dojoApplication.getServer().getStudentAvatarInfo(pstudentId, new GsonRequest.ResponseListener() {
            @Override
            public void onResponse(GsonRequest request, APIResponse response) {
                Log.v("SC", response.toString());
            }

            @Override
            public void onErrorResponse(GsonRequest request, VolleyError error) {
                Log.v("SC", error.toString());
            }
        });
    }

    /**
     * Store a new avatar name for the current student.
     */
    public static GsonRequest putStudentAvatarInfo(String newAvatarName, GsonRequest.ResponseListener listener) {
        final DojoApplication dojoApplication = DojoApplication.getInstance();
        String pstudentId = dojoApplication.getAuthManager().getStudentId();

        // The name is passed on unchanged; nothing here checks its format.
        return dojoApplication.getServer().putStudentAvatarInfo(pstudentId, newAvatarName, listener);
    }
}
