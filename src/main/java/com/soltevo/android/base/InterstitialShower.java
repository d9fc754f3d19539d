/*
 * Shows the ad that AdsHelper keeps in a static field, and skips it while it is absent or not yet
 * loaded.
 */
package com.soltevo.android.base;

/**
 * Shows the shared interstitial if it has loaded (run on the main thread).
 */
class InterstitialShower implements Runnable {
    @Override
    public void run() {
        if (AdsHelper.interstitialAd != null && AdsHelper.interstitialAd.isLoaded())
            AdsHelper.interstitialAd.show();
    }
}
