/*
 * Keeps a SlidingTabLayout's tab strip in step with its ViewPager: scroll callbacks slide the
 * indicator and strip, selection callbacks snap them and restyle the tabs, and every callback is
 * passed on to the layout's own pageListener when one is set. The last scroll state is kept so a
 * selection only snaps the indicator while the pager is idle.
 */
package com.soltevo.android.td.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.soltevo.android.base.Logger2;

class SlidingTabPageListener implements ViewPager.OnPageChangeListener {
    private int scrollState;

    final SlidingTabLayout slidingTabLayout;

    SlidingTabPageListener(SlidingTabLayout
                                   slidingTabLayout) {
        this.slidingTabLayout = slidingTabLayout;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int tabStripChildCount = slidingTabLayout.tabStrip.getChildCount();
        // Positions outside the strip's children, or an empty strip, are ignored, including the
        // forwarding below.
        if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
            return;
        }

        slidingTabLayout.tabStrip.setIndicatorPosition(position, positionOffset);

        View selectedTitle = slidingTabLayout.tabStrip.getChildAt(position);
        // Extra scroll is the fraction of the current tab's width already passed: offset 0.25 on a
        // 200-pixel tab gives 50.
        int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
        slidingTabLayout.scrollToTab(position, extraOffset);

        if (slidingTabLayout.pageListener != null) {
            slidingTabLayout.pageListener.onPageScrolled(position,
                    positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;

        if (slidingTabLayout.pageListener != null) {
            slidingTabLayout.pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        Logger2.log("SlidingTabLayout", "onPageSelected position=" + position);
        // When not idle, the indicator is left to onPageScrolled.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            slidingTabLayout.tabStrip.setIndicatorPosition(position, 0f);
            slidingTabLayout.scrollToTab(position, 0);
        }

        if (slidingTabLayout.pageListener != null) {
            slidingTabLayout.pageListener.onPageSelected(position);
        }

        slidingTabLayout.updateTabStyles();
        slidingTabLayout.highlightTab(position);
    }
}
