/*
 * Passes size and duration formatting straight to AppUtils, so both give identical text.
 */
package com.soltevo.android.base;

/**
 * Size and duration texts (see AppUtils).
 */
public class FormatUtils {

    public static String formatSize(long bytes) {
        return AppUtils.formatSize(bytes);
    }

    public static String formatDuration(long ms, double factor) {
        return AppUtils.formatDuration(ms, factor);
    }
}
