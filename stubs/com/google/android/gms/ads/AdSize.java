/* Stand-in for the Google Mobile Ads SDK (not served here): ads show nothing and load nothing. */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp; -1 width means the full screen width. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * Fixed 50 dp height; the SDK's smart banner height varies by screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        if (width < 0) return context.getResources().getDisplayMetrics().widthPixels;
        return (int) (width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density);
    }
}
