/*
 * Orders two String values by compareToIgnoreCase, so "apple" sorts before "Banana"; being a raw
 * Comparator, any non-String argument fails with ClassCastException at the cast.
 */
package com.soltevo.android.td.ui;

import java.util.Comparator;

class CaseInsensitiveNameComparator implements Comparator {

    final DownloadListActivity owner;

    CaseInsensitiveNameComparator(DownloadListActivity owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object first, Object second) {
        String firstName = (String) first;
        String secondName = (String) second;
        return compareNames(firstName, secondName);
    }

    public int compareNames(String first, String second) {
        return first.compareToIgnoreCase(second);
    }
}
