/*
 * Global, mutable static configuration with no synchronisation. The app's config fields are set
 * first, then init copies them onto the fields the rest of the app reads. Readers that run before
 * init see the declared defaults: both ad networks ADMOB, showTitle and shareEnabled true, and the
 * other switches false. Calling init again recopies the values, but it never resets a derived
 * field whose source is null.
 */
package com.soltevo.android.common;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide configuration. The app's config class sets the first group of fields and then calls
 * init(Context), which copies them onto the names the screens, menus and ad helpers read.
 */
public class AppInfo {

    /** Preference key of the accepted licence agreement version (see Logger2.hasSeenVersion). */
    public static final String VERSION_KEY = "v1.2";

    // Set by the app's config class.
    public static String appName;
    public static String appTitle;
    public static String appSubtitle;
    public static String companyName;
    public static String appNote;
    public static String appDescriptionIntro;
    public static String appDescription;
    public static String rateHtml;
    public static String baseUrl;
    public static String faqPath;
    public static String faqUrl;
    public static String faqHtml;
    public static String licenseHtml;
    public static String upgradeUrl;
    public static String firstRunPrefKey;
    /**
     * When null, StreamUtils.getDefaultLocation falls back to external storage plus "/downloads".
     */
    public static String defaultDownloadDir;
    public static boolean freeVersion;
    public static boolean showUpgradeLink;
    public static boolean trackingEnabled;
    public static boolean debugBuild;
    public static boolean showExitAd;
    public static boolean showAdBanner;
    public static boolean interstitialsEnabled;
    public static int adRefreshSeconds;
    public static String admobBannerId;
    public static String admobInterstitialId;
    public static String admobNativeId;
    /**
     * Left null, init keeps the ADMOB defaults for both ad network fields.
     */
    public static AdNetwork adNetwork;

    // Read by the screens, menus and ad helpers.
    public static boolean showTitle = true;
    public static boolean fullscreen = false;
    public static boolean adsEnabled = false;
    public static boolean debugMode = false;
    public static boolean upgradeEnabled = false;
    public static boolean shareEnabled = true;
    public static boolean openSourceLicensesEnabled = false;
    public static boolean disableRateApp = false;
    public static boolean recycleViews = false;
    public static String siteUrl;
    public static String supportPageUrl;
    public static String otherAppsUrl;
    public static String licenseKey;

    // Ads.
    public static AdNetwork modernAdNetwork = AdNetwork.ADMOB;
    public static AdNetwork legacyAdNetwork = AdNetwork.ADMOB;
    public static String bannerAdUnitId;
    public static String bannerAdUnitIdAlt;
    public static String interstitialAdUnitId;
    public static AdSize bannerAdSize = AdSize.BANNER;
    /**
     * WRAP_CONTENT is a layout constant here, not a size in pixels.
     */
    public static int bannerWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static int bannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static int adWidth;
    public static int adHeight;
    /** An interstitial is loaded on every adInterval-th opened file; must not be 0. */
    public static int adInterval = 3;
    public static boolean testDevicesEnabled = false;
    /**
     * A raw List: nothing here fixes the element type.
     */
    public static List testDevices = new ArrayList();
    public static boolean delayAdRequest = false;

    /**
     * Copies the configured values onto the names that are read.
     */
    public static void init(Context context) {
        // Only a non-null choice overrides, and it sets both the modern and the legacy network to
        // the same value.
        if (adNetwork != null) {
            modernAdNetwork = adNetwork;
            legacyAdNetwork = adNetwork;
        }
        bannerAdUnitId = admobBannerId;
        // The alternate banner id gets the same AdMob id as the main one.
        bannerAdUnitIdAlt = admobBannerId;
        interstitialAdUnitId = admobInterstitialId;
        upgradeEnabled = showUpgradeLink;
        siteUrl = upgradeUrl;
        supportPageUrl = faqUrl;
        debugMode = debugBuild;
        // With no companyName, otherAppsUrl keeps whatever it held before, which is null at start.
        if (companyName != null)
            otherAppsUrl = "market://search?q=pub:" + companyName;
    }
}
