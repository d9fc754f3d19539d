/*
 * When run, builds the ad request and loads it into the banner, so the request object is created
 * only at that moment.
 */
package com.soltevo.android.base;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the banner's request when run (AdsHelper posts it with a delay).
 */
class DelayedAdRequest implements Runnable {
    private final AdRequest.Builder builder;
    private final AdView adView;

    DelayedAdRequest(AdRequest.Builder builder, AdView adView) {
        this.builder = builder;
        this.adView = adView;
    }

    @Override
    public void run() {
        adView.loadAd(builder.build());
    }
}
