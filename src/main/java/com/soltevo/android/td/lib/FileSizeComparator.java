/*
 * Sorts list rows by their Download: nativeTimer downloads come first, then finalized rows are
 * split from unfinalized ones, then rows are ordered by contentLength. The static descending flag
 * flips the last two steps.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.ItemMap;

import java.util.Comparator;

public class FileSizeComparator implements Comparator {
    public static   boolean descending;

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((ItemMap)o1,(ItemMap)o2);
    }

    public int compareItems(ItemMap item1, ItemMap item2){
        Download dld1=(Download)item1.get("download");
        Download dld2=(Download)item2.get("download");
        // Scanning downloads sort first; two scanning downloads compare by the rules below.
        if(dld1.nativeTimer && !dld2.nativeTimer) return -1;
        if(dld2.nativeTimer && !dld1.nativeTimer) return 1;
        if((dld1.finalized) && (!dld2.finalized)) return -1*(descending?1:-1);
        if((!dld1.finalized) && (dld2.finalized)) return -1*(descending?-1:1);
        // With descending false, sizes 10 and 20 give -1*1*(-1) = 1, so the 20 sorts first;
        // descending true gives ascending sizes.
        return -1*(descending?-1:1)*Long.valueOf(dld1.contentLength).compareTo(dld2.contentLength);

    }

}
