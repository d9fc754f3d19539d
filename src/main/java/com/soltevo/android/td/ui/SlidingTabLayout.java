/*
 * Shows one title per pager page in a horizontally scrollable row and keeps that row in step with
 * the pager. setViewPager rebuilds the titles from the adapter, registers a SlidingTabPageListener
 * and draws the first selection. That listener and TabClickListener then call back into the
 * package-private scrollToTab, updateTabStyles and highlightTab, and into
 * TabStrip.setIndicatorPosition. TabStrip holds only the indicator's position and fraction and
 * repaints from them, so pager state reaches the screen only through those calls.
 */
package com.soltevo.android.td.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles over a ViewPager. A tap on a title selects its page (TabClickListener);
 * paging moves the indicator under the titles (SlidingTabPageListener).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of the scroll view, added in the constructor. Every title is a child of it,
     * so a child's index is its tab index and its page index.
     */
    final TabStrip tabStrip;
    ViewPager viewPager;
    ViewPager.OnPageChangeListener pageListener;
    private SlidingTabPageListener stripListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the visible width when the titles are narrower than
        // it, so the weight-1 titles share the whole width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one title per page of the pager's adapter.
     */
    public void setViewPager(ViewPager pager) {
        // The old titles and the old pager's listener go first, so a repeated call (as in
        // TabbedActivity.onResume) leaves one listener and one title per page instead of a second
        // set.
        tabStrip.removeAllViews();
        if (viewPager != null && stripListener != null)
            viewPager.removeOnPageChangeListener(stripListener);
        viewPager = pager;
        // A null pager leaves an empty row with no listener attached.
        if (pager == null) return;
        stripListener = new SlidingTabPageListener(this);
        pager.addOnPageChangeListener(stripListener);
        PagerAdapter pagerAdapter = pager.getAdapter();
        TabClickListener clickListener = new TabClickListener(this);
        // 12 density-independent pixels on every side; at density 2.0 this gives 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(clickListener);
            // Width 0 with weight 1 splits the strip's width equally, so three titles in a 720 px
            // strip get 240 px each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Every title is cleared first, because highlightTab only sets bold and selected and never
        // clears a previous one.
        updateTabStyles();
        highlightTab(pager.getCurrentItem());
        // Offset 0 places the underline exactly under the current page's title, with no slide
        // toward the next one.
        tabStrip.setIndicatorPosition(pager.getCurrentItem(), 0f);
    }

    /**
     * Scrolls so that the title's left edge plus extraOffsetPx is at the row's left edge. An index
     * past the last title gives a null child and does nothing.
     */
    void scrollToTab(int tabIndex, int extraOffsetPx) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            scrollTo(selectedChild.getLeft() + extraOffsetPx, 0);
        }
    }

    /**
     * Resets every title to normal weight and unselected. The cast holds because setViewPager adds
     * only TextViews to the strip.
     */
    void updateTabStyles() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setTypeface(Typeface.DEFAULT);
            tab.setSelected(false);
        }
    }

    /**
     * An out-of-range position gives a null child, which fails the instanceof test and is ignored.
     */
    void highlightTab(int position) {
        View tab = tabStrip.getChildAt(position);
        if (tab instanceof TextView) {
            ((TextView) tab).setTypeface(Typeface.DEFAULT_BOLD);
            tab.setSelected(true);
        }
    }

    /**
     * The row of titles; draws an underline under the selected title, sliding between titles
     * while a page is dragged.
     */
    static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the indicator would never be
            // painted.
            setWillNotDraw(false);
            indicatorPaint.setColor(Color.CYAN);
            // 3 dp tall, so 6 px at density 2.0.
            indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        /**
         * positionOffset is the fraction dragged from position toward position + 1. The invalidate
         * makes onDraw read both values on the next frame.
         */
        void setIndicatorPosition(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) return;
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // With no drag, or on the last title (no next child), the indicator covers the
            // selected title alone.
            if (selectionOffset > 0f && next != null) {
                // Each edge is a linear blend of the two titles' edges. At offset 0.25, with the
                // selected title spanning 0–100 and the next 100–250, left becomes 25 and right
                // becomes 62.5 + 75 = 137.5, truncated to 137.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            // Covers the bottom indicatorHeight pixels of the strip, across the blended span.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
