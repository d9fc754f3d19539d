/* Stand-in for the Google Mobile Ads SDK (not served here): ads show nothing and load nothing. */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial that never loads. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false, where the SDK reports loaded ads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
