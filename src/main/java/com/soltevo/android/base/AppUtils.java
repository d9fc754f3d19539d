/*
 * Formats byte counts in binary units and millisecond durations as clock text, and copies any
 * array, primitive or object, into a new one of another length.
 */
package com.soltevo.android.base;

import java.lang.reflect.Array;
import java.util.Locale;

/**
 * Size and duration texts, and array growth.
 */
public class AppUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** e.g. 512 B, 1.50 KB, 3.25 MB (binary units). */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " " + UNITS[0];
        double value = bytes;
        int unit = 0;
        // Divides until the value is under 1024 or the unit is TB, so 1536 gives 1.5 and "1.50
        // KB", while values from 1024 TB up stay in TB, e.g. "2048.00 TB"; negative counts never
        // enter this loop and print whole, e.g. "-5 B".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }

    /** The duration ms*factor as mm:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long ms, double factor) {
        // Truncates to whole seconds and clamps negatives to 0: ms 3725000 with factor 1 gives
        // 3725 s, so h 1, m 2, s 5 and "1:02:05".
        long seconds = Math.max(0L, (long) (ms * factor / 1000));
        long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** A new array of the same component type and length newLength, holding array's elements. */
    public static Object resizeArray(Object array, int newLength) {
        int oldLength = Array.getLength(array);
        Object resized = Array.newInstance(array.getClass().getComponentType(), newLength);
        // Copies only the shorter length, so shrinking drops the tail and growing leaves the new
        // slots at their default value.
        System.arraycopy(array, 0, resized, 0, Math.min(oldLength, newLength));
        return resized;
    }
}
