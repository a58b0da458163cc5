package com.quadelin.student.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class ResUtils {
    /**
     * Resource ids of the drawables listed in an array resource, in order.
     */
    public static int[] getIntArrayFromDrawableArray(Context context, int arrayResId) {
        TypedArray typedArray = context.getResources().obtainTypedArray(arrayResId);
        int[] resIds = new int[typedArray.length()];
        for (int i = 0; i < resIds.length; i++) {
            resIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        return resIds;
    }
}
