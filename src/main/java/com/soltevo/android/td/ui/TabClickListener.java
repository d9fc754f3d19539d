/*
 * Switches the ViewPager to the page whose index matches the clicked tab's position in the tab
 * strip, so the third tab selects page 2; a view not in the strip changes nothing.
 */
package com.soltevo.android.td.ui;

import android.view.View;

class TabClickListener implements View.OnClickListener {
    final SlidingTabLayout slidingTabLayout;

    TabClickListener(SlidingTabLayout slidingTabLayout) {
        this.slidingTabLayout = slidingTabLayout;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < slidingTabLayout.tabStrip.getChildCount(); i++) {
            if (v == slidingTabLayout.tabStrip.getChildAt(i)) {
                slidingTabLayout.viewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
