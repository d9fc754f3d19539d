/*
 * Gives code outside the app's R package one place to read drawable ids. Each constant copies its
 * R.drawable value when the class is initialised, so a renamed drawable needs its line changed
 * here. The class holds constants only and is never instantiated.
 */
package com.soltevo.android.resources;

import com.soltevo.android.turbodownloaderbeta.R;

/**
 * Drawable resource ids used by the screens and list rows.
 */
public final class DrawableId {
    public static final int download_big = R.drawable.download_big;
    public static final int stop_big = R.drawable.stop_big;
    public static final int download_small = R.drawable.download_small;
    public static final int upload_small = R.drawable.upload_small;
    public static final int td_download_pending_32x32 = R.drawable.td_download_pending_32x32;
    public static final int num1 = R.drawable.num1;
    public static final int num2 = R.drawable.num2;
    public static final int num3 = R.drawable.num3;
    public static final int num4 = R.drawable.num4;
    public static final int num5 = R.drawable.num5;
    public static final int num6 = R.drawable.num6;
    public static final int num7 = R.drawable.num7;
    public static final int num8 = R.drawable.num8;
    public static final int num9 = R.drawable.num9;
    public static final int num10 = R.drawable.num10;

    /**
     * Private so the holder cannot be instantiated.
     */
    private DrawableId() {
    }
}
