/*
 * Converts density-independent pixels to pixels using the display's density, so 10 dp at density
 * 1.5 gives 15.
 */
package com.quadelin.student.utils;

import android.content.Context;
import android.util.TypedValue;

public class ViewUtils {
    /**
     * Density-independent pixels to pixels for the context's display.
     */
    public static float getPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int getPixelsInt(Context context, float dp) {
        // Rounds to the nearest pixel, so 10.33 becomes 10.
        return Math.round(getPixels(context, dp));
    }
}
