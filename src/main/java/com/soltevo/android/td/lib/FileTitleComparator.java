/*
 * Sorts list rows by their Download: nativeTimer downloads come first, then finalized rows are
 * split from unfinalized ones, then rows are ordered by sanitized file name ignoring case. The
 * static descending flag flips the last two steps.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.StreamUtils;

import java.util.Comparator;

public class FileTitleComparator implements Comparator {
    public static   boolean descending;
    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((ItemMap)o1,(ItemMap)o2);
    }

    public int compareItems(ItemMap item1, ItemMap item2){
        Download dld1=(Download)item1.get("download");
        String title1= StreamUtils.sanitize(dld1.fileName);
        Download dld2=(Download)item2.get("download");
        String title2=StreamUtils.sanitize(dld2.fileName);
        // Scanning downloads sort first; two scanning downloads compare by the rules below.
        if(dld1.nativeTimer && !dld2.nativeTimer) return -1;
        if(dld2.nativeTimer && !dld1.nativeTimer) return 1;
        if((dld1.finalized) && (!dld2.finalized)) return -1*(descending?1:-1);
        if((!dld1.finalized) && (dld2.finalized)) return -1*(descending?-1:1);

        // With descending false, "a" against "b" yields -1*1*(negative), which is positive, so "b"
        // sorts first; descending true gives A to Z.
        return -1*(descending?-1:1)*title1.compareToIgnoreCase(title2);

    }

}
