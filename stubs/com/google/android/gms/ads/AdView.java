/* Stand-in for the Google Mobile Ads SDK (not served here): ads show nothing and load nothing. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner that stays empty. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Does nothing; the SDK requests an ad here.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
