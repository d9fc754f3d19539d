/*
 * Writes each banner ad event to the debug log under the tag ADMOB, so ad loading can be followed
 * in logcat.
 */
package com.soltevo.android.base;

import com.google.android.gms.ads.AdListener;

/**
 * Logs the banner's ad events (debug mode).
 */
class LoggingAdListener extends AdListener {
    static final String TAG = "ADMOB";

    @Override
    public void onAdLoaded() {
        Logger2.log(TAG, "Ad loaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code is logged as the raw number the ads library reports.
        Logger2.log(TAG, "Ad failed to load: " + errorCode);
    }

    @Override
    public void onAdOpened() {
        Logger2.log(TAG, "Ad opened");
    }

    @Override
    public void onAdClosed() {
        Logger2.log(TAG, "Ad closed");
    }

    @Override
    public void onAdLeftApplication() {
        Logger2.log(TAG, "Ad left the application");
    }
}
