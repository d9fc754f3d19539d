/*
 * Holds the drawable resource ID used as the custom ad network's banner image; the class can't be
 * instantiated.
 */
package com.soltevo.android.base;

import com.soltevo.android.turbodownloaderbeta.R;

/**
 * Drawables of the ad helpers.
 */
final class Drawables {
    /** Image shown as the banner of the CUSTOM ad network. */
    static final int custom_ad_view = R.drawable.custom_ad_view;

    private Drawables() {
    }
}
