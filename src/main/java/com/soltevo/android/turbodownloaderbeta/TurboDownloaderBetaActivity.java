package com.soltevo.android.turbodownloaderbeta;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.base.AdsHelper;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.td.ui.DownloadActivity;
import com.soltevo.android.tdbeta.config.TDBSettingsManagerActivity;

/**
 * Main download activity.
 */
public class TurboDownloaderBetaActivity extends DownloadActivity {

	// Tracks loaded ads
    private static boolean interstitialPending;

    // Ad Counter  
    private static int adCounter;
    
    @Override
	public void bindActivity() {
		activity = this;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate.
		if (!AppInfo.showTitle)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (AppInfo.fullscreen) {
			  getWindow().setFlags(
					  WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					  WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		}
		
		// App activity binding 
		bindActivity();
		bound = true;
        
        // App configuration init
        com.soltevo.android.tdbeta.config.AppConfig.initialize(activity);
        
        // Help shown once
        if(Logger2.shouldShowHelp(activity, AppInfo.appName + "_HELP")) {
        	// Marked right after, so checkLocale runs only while the help key is unmarked.
        	checkLocale();
        	Logger2.markHelpShown(activity, AppInfo.appName + "_HELP");
        }
        
		// Base activity initialization
		super.onCreate(savedInstanceState);

		if(AppConfig.debugMode) {
			// In debug mode the URL field is prefilled with the pending summary; a null or empty
			// value leaves it untouched.
			if(AppConfig.pendingSummary!=null && !AppConfig.pendingSummary.equals(""))
				urlText.setText(AppConfig.pendingSummary);	
		}
	}

    /**
     * Adds the banner ad when ads are enabled.
     */
    @Override
    public void onInit()
    {
		if (AppInfo.adsEnabled) {
			// Banner ad
			bannerAdView = AdsHelper.createBannerAd(this, 1, false);
        	RelativeLayout.LayoutParams layoutParams = 
        		new RelativeLayout.LayoutParams(
        			AppInfo.bannerWidth,
        			AppInfo.bannerHeight);
	    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, mainLayout.getId());
	    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mainLayout.getId());
        	mainLayout.addView(bannerAdView, layoutParams);
        	active = true;
		}

    }
  
	@Override
	public void onResume() {
		super.onResume();
		showPendingInterstitial();
	}
	
	/**
	 * Handles configuration changes, if no restart is requested 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
	
	@Override
	public Intent createFileBrowserIntent() {
		return new Intent(this, TDBFileManagerActivity.class);  	
	}

	@Override
	public Intent createSettingsIntent() {
		return new Intent(getBaseContext(), TDBSettingsManagerActivity.class);
	}

	@Override
	public void handleBundle(Bundle extras) {
		// Bundles without EXTRA_TEXT are dropped here and never reach the base handler.
		if (extras.getString(Intent.EXTRA_TEXT) != null)
			super.handleBundle(extras);		
	}

	@Override
	public void handleUri(Uri data) {
		if(data!=null) {
			if (data.toString().startsWith("https://")) {
				Logger2.showMessage(activity, "HTTPS protocol not supported");
			} else {
				super.handleUri(data);
			}
		}		
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle extras = msg.getData();
		// The type may be absent, so it is null-checked before unboxing in the comparisons below.
		Integer messageType = (Integer) extras.get("message_type");
		// Show a dialog with the received title and body
		if (messageType!=null && messageType == 7) {
			Logger2.showDialog(
				(String) extras.get("title"), 
				(String) extras.get("body"),
				activity, eulaKey, getClass().getPackage().getName(), handler2); 
		}
		if (messageType!=null && messageType == 10) {
			// The speed hint appears only when downloads use a single chunk.
			if(SettingsActivity.getNumChunks(activity)==1){
				Logger2.showToast(activity, "See \"Settings\" Menu for Increasing Speed");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		(new DownloadHelper()).handleExit(activity,false, "Cancel Download and Exit?", DownloadHelper.isDownloadActive(download));
	}

	@Override
	public void openDownloadedFile() {
		super.openDownloadedFile();
		loadInterstitialIfDue(activity);
	}
	
    /**
     * Shows the loaded interstitial ad if ads and interstitials are enabled.
     */
	private void showPendingInterstitial() {
		// The flag is static and shared by all instances; clearing it after display lets
		// loadInterstitialIfDue load the next one.
		if (AppInfo.adsEnabled && AppConfig.showInterstitialOnResume && interstitialPending) {
			AdsHelper.displayInterstitial(this);
			interstitialPending = false;
		}
	}
    
    /**
     * Loads an interstitial ad every AppInfo.adInterval calls if ads and
     * interstitials are enabled and none is loaded yet.
     * @param activity
     */
	public static void loadInterstitialIfDue(Activity activity) {
    	// Counts every call, even with ads off. With adInterval 3, loads happen on calls 3, 6, 9
    	// unless one is still pending; adInterval must be nonzero.
    	adCounter++;
    	if(AppInfo.adsEnabled && AppConfig.showInterstitialOnResume &&
				!interstitialPending &&
				adCounter%AppInfo.adInterval == 0) {
            AdsHelper.createInterstitialAd(activity);
    		interstitialPending = true;
    	}
    }
    
}
