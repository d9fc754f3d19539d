/*
 * Orders path strings, ignoring case, by the text after the last "/": "/b/Alpha.mp3" sorts before
 * "/a/beta.mp3". With no "/", lastIndexOf gives -1, so substring(0) compares the whole string.
 */
package com.soltevo.android.td.ui;

import java.util.Comparator;

class FileNameComparator implements Comparator {

    final DownloadListActivity owner;

    FileNameComparator(DownloadListActivity owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        return compareFileNames(s1, s2);
    }

    public int compareFileNames(String first, String second) {
        return first.substring(first.lastIndexOf("/") + 1).
                compareToIgnoreCase(second.substring(second.lastIndexOf("/") + 1));
    }
}
