/*
 * Orders list rows, each an ItemMap that holds a Download under the key "download". Rows with
 * nativeTimer set always come first, whatever the sort direction. The remaining rows are grouped
 * by the finalized flag and then ordered by date text. The direction comes from the static
 * ascending flag, which every instance shares.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.ItemMap;

import java.util.Comparator;

public class DownloadComparator implements Comparator {
    public static boolean ascending = false;

    @Override
    public int compare(Object a, Object b) {
        // Any element that is not an ItemMap throws ClassCastException here and aborts the sort.
        ItemMap map1 = (ItemMap) a;
        ItemMap map2 = (ItemMap) b;
        return compareDownloads(map1, map2);
    }

    public int compareDownloads(ItemMap a, ItemMap b) {
        // Each row must hold a non-null Download, and that Download must have a non-null date, or
        // the checks below throw NullPointerException.
        Download download1 = (Download) a.get("download");
        Download download2 = (Download) b.get("download");
        // When both or neither download has nativeTimer, these two checks pass and the order falls
        // through to the finalized and date tests.
        if (download1.nativeTimer && !download2.nativeTimer) {
            return -1;
        }
        if (download2.nativeTimer && !download1.nativeTimer) {
            return 1;
        }
        int asc = ascending ? 1 : -1;
        // Finalized downloads sort last by default, when ascending is false, and first when
        // ascending; ties fall back to case-insensitive date.
        if (download1.finalized && !download2.finalized) {
            return asc * -1;
        }
        if (!download1.finalized && download2.finalized) {
            return asc;
        }
        // Example with ascending false, so asc is -1: for dates "b" and "a", compareToIgnoreCase
        // is positive, and the result is negative, so "b" sorts first (newest text first).
        return asc * download1.date.compareToIgnoreCase(download2.date);
    }
}
