package com.soltevo.android.td.ui;

/**
 * Maps between ViewPager page positions and tab indexes.
 */
public interface TabIndexMapper {
    int toViewIndex(int pageIndex);

    int toPageIndex(int tabIndex);
}
