/*
 * Orders Downloader objects by ascending byteStart, so segments sort by where they begin in the
 * file; other object types fail the cast.
 */
package com.soltevo.android.td.lib;

import java.util.Comparator;

public class DownloaderOrderComparator implements Comparator {

    public DownloaderOrderComparator() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDownloaders((Downloader)o1,(Downloader)o2);
    }

    public int compareDownloaders(Downloader downloader1, Downloader downloader2){

        return Long.valueOf(downloader1.byteStart).compareTo(Long.valueOf(downloader2.byteStart));
    }

}
