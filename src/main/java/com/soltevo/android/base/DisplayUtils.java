/*
 * Converts density-independent pixels to pixels and rounds the result, e.g. 10 dp at density 1.5
 * gives 15.
 */
package com.soltevo.android.base;

import android.content.Context;

/**
 * Screen unit conversion.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
