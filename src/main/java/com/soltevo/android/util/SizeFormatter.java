/*
 * Forwards to AppUtils.formatSize, so every size text in the app uses one format.
 */
package com.soltevo.android.util;

import com.soltevo.android.base.AppUtils;

/**
 * Size texts (see AppUtils).
 */
public class SizeFormatter {

    public static String format(long bytes) {
        return AppUtils.formatSize(bytes);
    }
}
