/*
 * Fills the static configuration fields of the shared library classes (td.prefs.AppConfig,
 * AppInfo, SettingsActivity, DownloadHelper) in one pass, guarded by a static flag so only the
 * first initialize call does the work. The service's onCreate and both receivers' setupLib hooks
 * call it, and it points the library back at those same classes. Order matters inside the block:
 * strings built by concatenation read fields assigned earlier, AppInfo.init runs after most
 * AppInfo fields are set, and the flag is raised only at the very end.
 */
package com.soltevo.android.tdbeta.config;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.turbodownloaderbeta.R;
import com.soltevo.android.turbodownloaderbeta.TurboDownloaderBetaActivity;

public class AppConfig {

    /**
     * Raised only as the last step of the block, so if any assignment or call before it throws,
     * the flag stays false and the next initialize call reruns the whole block from the top.
     */
    private static boolean initialized = false;

    /**
     * Every call after the first successful one returns at once, whatever context it gets; for
     * example, if the service's application context arrives first, a later call from an Activity
     * never reaches the rating prompt check at the end.
     */
    public static void initialize(Context context){

        if(!initialized) {
// do once 
// setup prefs and initialize classes
            com.soltevo.android.base.ImageLoader.init(context);

            // Stores the default shared preferences for this context in a static field of
            // SettingsActivity, so code reading SettingsActivity.sharedPrefs sees this app's
            // preference store.
            SettingsActivity.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Fills the library's static instance field from its getInstance factory before any of
            // the flags below are written.
            com.soltevo.android.td.lib.DownloadHelper.instance = DownloadHelper.getInstance();

        // *** Set preferences, behavior, and icons *** //
            com.soltevo.android.common.AppInfo.adsEnabled = false;
            // Feature switches on AppInfo; they are all written before AppInfo.init runs near the
            // end of the block, so init sees these values.
            com.soltevo.android.common.AppInfo.interstitialsEnabled = false;
            com.soltevo.android.common.AppInfo.freeVersion = true;

            com.soltevo.android.td.prefs.AppConfig.showHttpsNotice = true;
            com.soltevo.android.td.prefs.AppConfig.defaultUserAgent = "UDM";

            // market: scheme links open a listing in the Play Store app; proAppUrl and upgradeUrl
            // name different package ids.
            com.soltevo.android.td.prefs.AppConfig.proAppUrl = "market://details?id=com.soltevo.android.udmpro"; //App pro;

            com.soltevo.android.common.AppInfo.showUpgradeLink = false;
            com.soltevo.android.common.AppInfo.upgradeUrl = "market://details?id=com.soltevo.android.tdmplus";
            com.soltevo.android.common.AppInfo.trackingEnabled = false;
            com.soltevo.android.td.prefs.AppConfig.debugMode = false;

            com.soltevo.android.common.AppInfo.debugBuild = false;
            com.soltevo.android.td.prefs.AppConfig.extraFeaturesEnabled = false;
            com.soltevo.android.td.prefs.AppConfig.betaFeaturesEnabled = false;

            com.soltevo.android.common.AppInfo.showExitAd = true;
            com.soltevo.android.td.prefs.AppConfig.enableCookiesDefault = false;

// init ad refresh, ad ids
            com.soltevo.android.common.AppInfo.adRefreshSeconds = 4;

            com.soltevo.android.common.AppInfo.admobBannerId = "YOUR_ADMOB_BANNER_UNIT_ID";
            com.soltevo.android.common.AppInfo.admobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
            com.soltevo.android.common.AppInfo.admobNativeId = "YOUR_ADMOB_NATIVE_UNIT_ID";
            // Selects AdMob as the ad network, matching the three admob unit id fields set just
            // above.
            com.soltevo.android.common.AppInfo.adNetwork = com.soltevo.android.common.AdNetwork.ADMOB;

            com.soltevo.android.td.prefs.AppConfig.allowSegmentsDetail = true;
            com.soltevo.android.td.prefs.AppConfig.bufferOverrideDefault = true;
            com.soltevo.android.td.prefs.AppConfig.enablePersistentState = true;
            com.soltevo.android.td.prefs.AppConfig.enablePauseDefault = true;
            com.soltevo.android.td.prefs.AppConfig.showHiddenFilesDefault = true;


            // Interval in milliseconds: 1000L is one update per second.
            com.soltevo.android.td.prefs.AppConfig.updateIntervalMs =  1000L;

            com.soltevo.android.td.prefs.AppConfig.autoConnect = false;
            // Component classes handed to the library; the service and alarm receiver named here
            // are this app's own subclasses, which call initialize in their own setup code, so
            // whichever of them runs first still fills this configuration.
            com.soltevo.android.td.prefs.AppConfig.notificationActivityClass = TurboDownloaderBetaActivity.class;
            com.soltevo.android.td.prefs.AppConfig.mainActivityClass = TurboDownloaderBetaActivity.class;
            com.soltevo.android.td.prefs.AppConfig.serviceClass = com.soltevo.android.tdb.service.TurboDownloaderService.class;
            com.soltevo.android.td.prefs.AppConfig.settingsActivityClass = com.soltevo.android.tdbeta.config.TDBSettingsManagerActivity.class;
            com.soltevo.android.td.prefs.AppConfig.alarmReceiverClass = com.soltevo.android.tdb.service.TDBServiceAlarmReceiver.class;
            com.soltevo.android.td.prefs.AppConfig.folderPickerClass = com.soltevo.android.turbodownloaderbeta.TDBFileManagerActivity.class;

            com.soltevo.android.common.AppInfo.firstRunPrefKey = "TDownloaderBetaFirst";
            com.soltevo.android.td.prefs.AppConfig.notifStartedDefault = true;
            com.soltevo.android.td.prefs.AppConfig.notifCompletedDefault = true;
            com.soltevo.android.td.prefs.AppConfig.connModeDefault = true;
            com.soltevo.android.td.prefs.AppConfig.stopServiceDefault = true;
            com.soltevo.android.td.prefs.AppConfig.allowMd5Check = true;
            com.soltevo.android.td.prefs.AppConfig.nativeAllocation = true;
            com.soltevo.android.td.prefs.AppConfig.useDefaultConnTimeout = true;
            // Copies the reference held in td.prefs.AppConfig.defaultDownloadDir at this moment, a
            // field this method never sets; a later reassignment of that field is not seen through
            // AppInfo.defaultDownloadDir.
            com.soltevo.android.common.AppInfo.defaultDownloadDir = com.soltevo.android.td.prefs.AppConfig.defaultDownloadDir;

            com.soltevo.android.td.prefs.AppConfig.exitProcessOnExit = false;
            com.soltevo.android.td.prefs.AppConfig.clipboardWatchDefault = true;
            com.soltevo.android.td.prefs.AppConfig.roamingDefault = true;
            com.soltevo.android.td.prefs.AppConfig.keepStoppedNotification = false;
            com.soltevo.android.td.prefs.AppConfig.multiNotifDefault = false;
            com.soltevo.android.td.prefs.AppConfig.allowPreallocation = true;

            com.soltevo.android.td.prefs.AppConfig.pendingIcon = R.drawable.tdownloader;

            com.soltevo.android.td.prefs.AppConfig.showSegmentsDetailDefault = false;
            com.soltevo.android.td.prefs.AppConfig.autoSave = true;

            com.soltevo.android.td.prefs.AppConfig.enableThumbnailsNotifDefault = false;
            // Status icons reuse three drawables at two sizes: pending art for downloading (32x32)
            // and paused (64x64), complete art for completed (32x32) and queued (64x64), failed
            // art for failed (32x32) and cancelled (64x64).
            com.soltevo.android.td.prefs.AppConfig.downloadingIcon = R.drawable.td_download_pending_32x32;
            com.soltevo.android.td.prefs.AppConfig.completedIcon = R.drawable.td_download_complete_32x32;
            com.soltevo.android.td.prefs.AppConfig.failedIcon = R.drawable.td_download_failed_32x32;
            com.soltevo.android.td.prefs.AppConfig.pausedIcon = R.drawable.td_download_pending_64x64;
            com.soltevo.android.td.prefs.AppConfig.queuedIcon = R.drawable.td_download_complete_64x64;
            com.soltevo.android.td.prefs.AppConfig.cancelledIcon = R.drawable.td_download_failed_64x64;

            // maxChunks is an int cap of 10, while the chunk and download count defaults that
            // follow are held as strings, both "1".
            com.soltevo.android.td.prefs.AppConfig.maxChunks = 10;
            com.soltevo.android.td.prefs.AppConfig.numChunksDefault = "1";
            com.soltevo.android.td.prefs.AppConfig.numDownDefault = "1";

    // INIT ACTIONS
            com.soltevo.android.td.prefs.AppConfig.ACTION_URL = "com.soltevo.android.tdb.service.action.URL";
            // These action names, with ACTION_URL above, share the prefix
            // "com.soltevo.android.tdb.service.action."; the three after them use
            // "com.soltevo.android.tdb.lib.action." instead.
            com.soltevo.android.td.prefs.AppConfig.ACTION_INIT = "com.soltevo.android.tdb.service.action.INIT";
            com.soltevo.android.td.prefs.AppConfig.ACTION_NEXT = "com.soltevo.android.tdb.service.action.NEXT";
            com.soltevo.android.td.prefs.AppConfig.ACTION_RESUME = "com.soltevo.android.tdb.service.action.RESUME";
            com.soltevo.android.td.prefs.AppConfig.ACTION_START = "com.soltevo.android.tdb.service.action.START";
            com.soltevo.android.td.prefs.AppConfig.ACTION_START_QUEUE = "com.soltevo.android.tdb.service.action.START_QUEUE";
            com.soltevo.android.td.prefs.AppConfig.ACTION_PAUSE = "com.soltevo.android.tdb.service.action.PAUSE";
            com.soltevo.android.td.prefs.AppConfig.ACTION_CANCEL = "com.soltevo.android.tdb.service.action.CANCEL";
            com.soltevo.android.td.prefs.AppConfig.ACTION_PAUSE_ALL = "com.soltevo.android.tdb.service.action.PAUSE_ALL";
            com.soltevo.android.td.prefs.AppConfig.ACTION_CANCEL_ALL = "com.soltevo.android.tdb.service.action.CANCEL_ALL";
            com.soltevo.android.td.prefs.AppConfig.ACTION_REMOVE_ALL = "com.soltevo.android.tdb.service.action.REMOVE_ALL";
            com.soltevo.android.td.prefs.AppConfig.ACTION_REMOVE = "com.soltevo.android.tdb.service.action.REMOVE";

            com.soltevo.android.td.prefs.AppConfig.ACTION_DOWNLOAD_STARTED = "com.soltevo.android.tdb.lib.action.DOWNLOAD_STARTED";

            com.soltevo.android.td.prefs.AppConfig.ACTION_DOWNLOADLIST_UPDATED = "com.soltevo.android.tdb.lib.action.DOWNLOADLIST_UPDATED";
            com.soltevo.android.td.prefs.AppConfig.ACTION_NETWORK_CHANGED = "com.soltevo.android.tdb.lib.action.NETWORK_CHANGED";

            com.soltevo.android.td.prefs.AppConfig.enableKeepAliveDefault = false;

            com.soltevo.android.td.prefs.AppConfig.okHttpDownloadsDefault = true;
            com.soltevo.android.td.prefs.AppConfig.okHttpAllAndroidVersionsDefault = true;
            com.soltevo.android.td.prefs.AppConfig.okHttpOverrideBufferSizeDefault = true;

            com.soltevo.android.common.AppInfo.appName = "Turbo Downloader";
            com.soltevo.android.common.AppInfo.appTitle = "Turbo Downloader";
            com.soltevo.android.common.AppInfo.appSubtitle = "";
            com.soltevo.android.common.AppInfo.companyName = "EXAMPLECORP";
            // Built from StreamUtils.getAppUrl with the current context, so the rating link is
            // fixed by whichever caller reaches the first initialize.
            com.soltevo.android.common.AppInfo.rateHtml = "<br>Rate this App: <a href=\"" + StreamUtils.getAppUrl(context) +"\"><font color=\"red\">Here</font></a> <br>";

            com.soltevo.android.common.AppInfo.faqPath = "/turbo-downloader-faq";
            // faqUrl is built from whatever baseUrl holds now, since baseUrl is not set here. It
            // must be assigned before faqHtml, descriptionHtml, appDescription and errorSuggestionsHtml,
            // which copy its value into their text.
            com.soltevo.android.common.AppInfo.faqUrl = com.soltevo.android.common.AppInfo.baseUrl + com.soltevo.android.common.AppInfo.faqPath;
            com.soltevo.android.common.AppInfo.faqHtml = "Questions? Visit the online <a href=\""+com.soltevo.android.common.AppInfo.faqUrl+"\"><font color=\"red\">Frequently Asked Questions</font></a> page. <br>";

            // descriptionHtml and appDescription hold nearly the same HTML, differing in the
            // opening phrase and the wording around the FAQ link at the end; an edit to one does
            // not carry over to the other.
            com.soltevo.android.td.prefs.AppConfig.descriptionHtml = "Turbo Downloader is a download manager that can increase the speed of your downloads by up to 5x times. The First download accelerating app in the Android Market!<br><br><font color=\"red\">=> How does it work? </font><br> TDM makes use of multiple HTTP connections to download files to your phone.  You can enable the Download Acceleration under \"Settings\". Keep in mind not all servers support multiple download streams if so use \"Connections per Download\" = 1 under settings to avoid this error.<br><br><font color=\"red\">=> Integration with your browser</font><br> You can use your browser to download files by \"Long Press\" on a link/button and choose \"Turbo Downloader\" from the list. See list of all supported browsers in Android Market<br><br><font color=\"red\">=> Speed Optimization</font><br> You can further optimize your download speed by modifying the \"Buffer Size\" under \"Settings\". Your download speeds can vary so you should experiment with different optimization settings to get the best performance.<br><br><font color=\"red\">=> Will it increase my bandwidth? </font><br> Your download speed is always limited by your internet provider, TDM will not increase your bandwidth but will try to maximize your download speed with the server.<br><br><font color=\"red\">=> Copy and Paste Url</font><br> You can also start a download by copying and pasting a url directly into TDM. This is very useful when you copy a Url text from another program.<br><br><font color=\"red\">=>Server Limitations </font><br> Some servers don't support multiple streams or have complex methods of authentication. If your download fails, finishes incomplete, has an invalid length, or the file is corrupt then refresh your page and retry with \"Long Press\" on a web link/button and choose fewer \"Threads/Connections\"<br><br>Do you have a question? Visit the <a href=\""+com.soltevo.android.common.AppInfo.faqUrl+"\"><font color=\"red\">Frequently Asked Questions</font></a> page.";
            com.soltevo.android.common.AppInfo.appNote = "";
            // Reads the appName set a few lines above, giving "Turbo Downloader is a download
            // accelerator for Android device." plus a newline and two <br> tags; if appName were
            // still null here, Java concatenation would render the text as "null is a download
            // accelerator...".
            com.soltevo.android.common.AppInfo.appDescriptionIntro =  com.soltevo.android.common.AppInfo.appName + " is a download accelerator for Android device.\n<br><br>";
            com.soltevo.android.common.AppInfo.appDescription = "Turbo Downloader is a utility that can increase the speed of your downloads by up to 5x times. The First download accelerating app in the Android Market!<br><br><font color=\"red\">=> How does it work? </font><br> TDM makes use of multiple HTTP connections to download files to your phone.  You can enable the Download Acceleration under \"Settings\". Keep in mind not all servers support multiple download streams if so use \"Connections per Download\" = 1 under settings to avoid this error.<br><br><font color=\"red\">=> Integration with your browser</font><br> You can use your browser to download files by \"Long Press\" on a link/button and choose \"Turbo Downloader\" from the list. See list of all supported browsers in Android Market<br><br><font color=\"red\">=> Speed Optimization</font><br> You can further optimize your download speed by modifying the \"Buffer Size\" under \"Settings\". Your download speeds can vary so you should experiment with different optimization settings to get the best performance.<br><br><font color=\"red\">=> Will it increase my bandwidth? </font><br> Your download speed is always limited by your internet provider, TDM will not increase your bandwidth but will try to maximize your download speed with the server.<br><br><font color=\"red\">=> Copy and Paste Url</font><br> You can also start a download by copying and pasting a url directly into TDM. This is very useful when you copy a Url text from another program.<br><br><font color=\"red\">=>Server Limitations </font><br> Some servers don't support multiple streams or have complex methods of authentication. If your download fails, finishes incomplete, has an invalid length, or the file is corrupt then refresh your page and retry with \"Long Press\" on a web link/button and choose fewer \"Threads/Connections\"<br><br>Do you have a question? Visit our <a href=\""+com.soltevo.android.common.AppInfo.faqUrl+"\"><font color=\"red\">Frequently Asked Questions</font></a> page.<br>";
            com.soltevo.android.td.prefs.AppConfig.errorSuggestionsHtml = "<br><H4>Suggestions: <br><font color=\"red\">=> </font> Some servers don't support multiple streams. If your download fails, has an invalid length or it's incomplete or corrupt then refresh the download page and retry your download with \"Connections per Download\" = 1 in your settings.<br><br><font color=\"red\">=> </font> If a download from your Browser is not detected then \"Long Press\" on the link in your Browser=> \"Share Link\" => \"Turbo Downloader\"<br><br> Do you have another question? <br>Visit our <a href=\"" + com.soltevo.android.common.AppInfo.faqUrl + "\"><font color=\"red\">Frequently Asked Questions</font></a> page.";

            // Runs after every AppInfo field above is assigned, so init sees those values;
            // showAdBanner and licenseHtml are written only after it returns, so their values here
            // replace anything init left in them.
            com.soltevo.android.common.AppInfo.init(context);
            com.soltevo.android.common.AppInfo.showAdBanner = true;
            com.soltevo.android.common.AppInfo.licenseHtml = "Parts of this application contain software released under <a href=\"http://www.apache.org/licenses/LICENSE-2.0.html\"><font color=\"cyan\">Apache Licence 2.0</font></a>. You can find a copy here: <a href=\"http://www.apache.org/licenses/LICENSE-2.0.html\"><font color=\"cyan\">http://www.apache.org/licenses/LICENSE-2.0.html</font></a><br>";

            // Only an Activity context reaches the rating prompt check; the service passes its
            // application context, which is never an Activity, so on that path the check is
            // skipped.
            if(context instanceof Activity) {
                DownloadHelper.checkRatingPrompt((Activity)context);
            }

            // Set after the rating check as well, so an exception thrown from checkRatingPrompt
            // also leaves the whole block to be rerun on the next call.
            initialized=true;
        }
    }

}
