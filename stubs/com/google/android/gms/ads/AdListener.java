/* Stand-in for the Google Mobile Ads SDK (not served here): ads show nothing and load nothing. */
package com.google.android.gms.ads;

/** Ad events; the stand-in never sends any. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
