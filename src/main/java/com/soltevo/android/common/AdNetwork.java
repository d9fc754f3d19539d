/*
 * The ad network choice held in AppInfo's adNetwork, modernAdNetwork and legacyAdNetwork fields.
 */
package com.soltevo.android.common;

/**
 * Ad networks AdsHelper can serve banners and interstitials from. Only ADMOB and CUSTOM build a
 * view; the others are placeholders that show nothing.
 */
public enum AdNetwork {
    ADMOB, CUSTOM, MILLENIALMEDIA, JUMPTAP, TAPIT, MOPUB
}
