/*
 * Builds, loads, shows and destroys ads for the app's screens, picking the network from AppInfo by
 * platform level: SDK_INT above 8 uses modernAdNetwork, otherwise legacyAdNetwork. Banner views
 * come from createBannerAd and must later be passed to destroyBannerAd, which makes the same
 * network choice. The interstitial lives in one static field shared by all callers:
 * createInterstitialAd loads it and displayInterstitial posts a task to the main thread. Building
 * a banner also writes its measured size into AppInfo.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.soltevo.android.common.AdNetwork;
import com.soltevo.android.common.AppInfo;

public class AdsHelper {

    /**
     * Shared by all callers and replaced by loadInterstitialAd whenever no loaded ad is present.
     */
    static InterstitialAd interstitialAd;

    public static View createBannerAd(Activity activity, int bannerID, boolean isSmart) {
        View adView = null;

        // For example, SDK_INT 8 selects the legacy network and 9 the modern one.
        if (Build.VERSION.SDK_INT > 8)
            adView = createAdView(activity, AppInfo.modernAdNetwork, bannerID, isSmart);
        else
            adView = createAdView(activity, AppInfo.legacyAdNetwork, bannerID, isSmart);

        return adView;

    }

    /**
     * Can return null when the chosen network's branch builds no view; destroyBannerAd skips a
     * null view.
     */
    private static View createAdView(Activity activity, AdNetwork adNetwork, int bannerID, boolean isSmart) {
        View adView = null;
        AdSize adSize = null;

        if (!isSmart)
            adSize = AdSize.BANNER;
        else
            adSize = AdSize.SMART_BANNER;

        // The size is measured for the current screen and stored in AppInfo; the custom image
        // below is sized from these two values.
        AppInfo.adHeight = adSize.getHeightInPixels(activity);
        AppInfo.adWidth = adSize.getWidthInPixels(activity);

        if (adNetwork == AdNetwork.MILLENIALMEDIA) {
        } else if (adNetwork == AdNetwork.CUSTOM){
            ImageView customImage = new ImageView(activity);
            adView = customImage;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppInfo.adWidth, AppInfo.adHeight);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            customImage.setLayoutParams(layoutParams);
            customImage.setImageResource(Drawables.custom_ad_view);
        } else if (adNetwork == AdNetwork.ADMOB) {
            AdView adMobView = new AdView(activity);
            adMobView.setAdSize(AppInfo.bannerAdSize);
            // bannerID 0 selects the main unit id and 1 the alternate one.
            if (bannerID == 0)
                adMobView.setAdUnitId(AppInfo.bannerAdUnitId);
            else if (bannerID == 1)
                adMobView.setAdUnitId(AppInfo.bannerAdUnitIdAlt);

            // The emulator is always registered as a test device; the listed devices are added
            // only when AppInfo enables them.
            AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            if (AppInfo.testDevicesEnabled) {
                for (int i=0; i<AppInfo.testDevices.size(); i++) {
                    builder.addTestDevice((String) AppInfo.testDevices.get(i));
                }
            }
            // With delayAdRequest set, the load runs 2000 ms later on the main looper through
            // DelayedAdRequest instead of now.
            if (!AppInfo.delayAdRequest) {
                adMobView.loadAd(builder.build());
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedAdRequest(builder, adMobView), 2000);
            }
            adView = adMobView;
            // A LoggingAdListener is attached only in debug mode, after the load has been started
            // or scheduled.
            if (AppInfo.debugMode) adMobView.setAdListener(new LoggingAdListener());
        } else if ((adNetwork == AdNetwork.JUMPTAP) || (adNetwork == AdNetwork.TAPIT)) {

        } else if (adNetwork == AdNetwork.MOPUB) {

        } else {
            // Any network not matched above gets an empty View, so the caller still receives a
            // non-null view.
            adView = new View(activity);
        }

        return adView;
    }

    /**
     * Creates the interstitial ad unless one is already loaded.
     */
    public static void createInterstitialAd(Activity activity) {
        Logger2.log("AdsHelper", "createInterstitialAdMob");
        if (Build.VERSION.SDK_INT > 8)
            loadInterstitialAd(activity, AppInfo.modernAdNetwork);
        else
            loadInterstitialAd(activity, AppInfo.legacyAdNetwork);
    }

    private static void loadInterstitialAd(Activity activity, AdNetwork adNetwork){
        if (adNetwork == AdNetwork.ADMOB) {
            // If the existing ad is missing or not yet loaded, it is replaced, so a call made
            // while a load is still pending starts a new load.
            if (interstitialAd != null && interstitialAd.isLoaded()){
                Logger2.log("AdsHelper", "createInterstitialAdMob, ad already loaded");
            } else{
                // Built on the application context rather than the Activity passed in.
                interstitialAd = new InterstitialAd(activity.getApplicationContext());
                interstitialAd.setAdUnitId(AppInfo.interstitialAdUnitId);
                interstitialAd.loadAd(new AdRequest.Builder()
                    .build());
            }
        } else if (adNetwork == AdNetwork.MILLENIALMEDIA){
        } else if (adNetwork == AdNetwork.JUMPTAP){
        } else if (adNetwork == AdNetwork.TAPIT){
        } else if (adNetwork == AdNetwork.MOPUB){
        }
    }

    private static void showInterstitialAd(Activity activity, AdNetwork adNetwork){
        if (adNetwork == AdNetwork.ADMOB) {
            // The InterstitialShower task runs later on the main thread, not inside this call, so
            // the caller may be on any thread.
            new Handler(activity.getApplicationContext().getMainLooper()).post(new InterstitialShower());
        } else if (adNetwork == AdNetwork.MILLENIALMEDIA){
        } else if (adNetwork == AdNetwork.JUMPTAP){
        } else if (adNetwork == AdNetwork.TAPIT){
        } else if (adNetwork == AdNetwork.MOPUB){
        }
    }

    public static void displayInterstitial(Activity activity) {
        Logger2.log("AdsHelper", "displayInterstitial");
        if (Build.VERSION.SDK_INT > 8)
            showInterstitialAd(activity, AppInfo.modernAdNetwork);
        else
            showInterstitialAd(activity, AppInfo.legacyAdNetwork);
    }

    public static void destroyBannerAd(Activity activity, View adView){
        if (adView != null) {
            if (Build.VERSION.SDK_INT > 8)
                destroyAdView(activity, AppInfo.modernAdNetwork, adView);
            else
                destroyAdView(activity, AppInfo.legacyAdNetwork, adView);
        }
    }

    private static void destroyAdView(Activity activity, AdNetwork adNetwork, View adView) {
        // The cast assumes the view came from createAdView's ADMOB branch; the network is read
        // from AppInfo again here, so it must not have changed since the banner was built.
        if (adNetwork == AdNetwork.ADMOB) {
            ((AdView) adView).destroy();
        } else if (adNetwork == AdNetwork.MILLENIALMEDIA){
        } else if (adNetwork == AdNetwork.JUMPTAP){
        } else if (adNetwork == AdNetwork.TAPIT){
        } else if (adNetwork == AdNetwork.MOPUB){
        }
    }

}
