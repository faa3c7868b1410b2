/*
 * Static helpers that read screen facts from a Context's resources; the private constructor keeps
 * the class from being instantiated.
 */
package com.Evvotix.dedeenklash;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts from a Context.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the configuration's screen size is large or more.
     */
    public static boolean isLargeScreen(Context context) {

        // screenLayout packs several fields, so the mask keeps only the size bits; the size
        // constants rise from small to xlarge, so the comparison below holds for large and for
        // xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
