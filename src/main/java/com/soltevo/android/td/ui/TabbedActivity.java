/*
 * Gives subclasses a screen of pages. setupTabs wraps a fixed array of page views in an adapter
 * and hands the pager to the SlidingTabLayout. onResume, while the static tabSetupPending flag is
 * set, selects the page for tab 0 and rebuilds the tab row. Subclasses can override toViewIndex
 * and toPageIndex to reorder pages, and here both return their argument unchanged.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.soltevo.android.resources.ViewIds;

/**
 * A screen of pages under a row of tabs: a SlidingTabLayout (ViewIds.sliding_tabs) over a
 * ViewPager (ViewIds.viewpager). Pages and tabs share their indexes.
 */
public class TabbedActivity extends Activity implements TabIndexMapper {

    /**
     * Set by whoever starts a download for this screen to show; the next onResume rebuilds the
     * tabs and shows the first page.
     */
    public static boolean tabSetupPending;

    protected ViewPager viewPager;
    protected SlidingTabLayout slidingTabLayout;

    /**
     * Binds the pager and tab row of the content view to the given pages.
     */
    protected void setupTabs(final String[] titles, final View[] pages) {
        // Both views are looked up in the content view, so setContentView must have run before
        // this call.
        viewPager = (ViewPager) findViewById(ViewIds.viewpager);
        slidingTabLayout = (SlidingTabLayout) findViewById(ViewIds.sliding_tabs);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same View objects are handed out again, so a page must be removed by
                // destroyItem before it can be added to the container a second time.
                View page = pages[toViewIndex(position)];
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // viewPager stays null until setupTabs has run, so the flag stays set for a later resume.
        if (tabSetupPending && viewPager != null) {
            tabSetupPending = false;
            // The page is selected first, so that setViewPager then bolds its title and puts the
            // indicator under it.
            viewPager.setCurrentItem(toPageIndex(0));
            slidingTabLayout.setViewPager(viewPager);
        }
    }

    @Override
    public int toViewIndex(int pageIndex) {
        return pageIndex;
    }

    @Override
    public int toPageIndex(int tabIndex) {
        return tabIndex;
    }
}
