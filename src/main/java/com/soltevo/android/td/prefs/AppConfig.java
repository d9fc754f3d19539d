/*
 * Process-wide static settings that the rest of the downloader reads and may reassign at startup.
 * They cover preference fallbacks that SettingsActivity passes to its SharedPreferences getters,
 * feature switches, byte limits, icon resource ids, intent action strings and the activity classes
 * to launch. No field is final, so once code assigns a new value, every later reader sees it.
 * Booleans without an initializer start false, and Class and String fields without one start null.
 * Three static methods build user-facing help text, two of them inserting the app name.
 */
package com.soltevo.android.td.prefs;

import android.graphics.Color;
import android.os.Environment;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.base.BaseDownloaderActivity;
import com.soltevo.android.resources.DrawableId;
import com.soltevo.android.td.ui.DownloadActivity2;

/**
 * Holds no instance state; everything is accessed statically through the class name.
 */
public class AppConfig {
    /**
     * Where SettingsActivity reads a field ending in Default, such as this one in isOkHttpUploads,
     * it passes the field as the fallback argument, so the field only matters until the user saves
     * a value for that key.
     */
    public static boolean okHttpUploadsDefault;
    public static boolean okHttpAllConnectionsDefault;
    public static boolean okHttpAllAndroidVersionsDefault;
    public static boolean bufferOverrideDefault;
    public static boolean showNotificationsDefault;
    public static boolean retryForbidden;
    public static boolean allowMd5Check;
    public static boolean allowProperties;
    public static boolean alwaysSendRange;
    public static boolean allowHistoryMd5Check;
    public static boolean enableThumbnailsDefault;
    public static boolean enableThumbnailsNotifDefault;
    public static boolean enableTurboModeDefault;
    public static boolean resumeDownloadsDefault;
    public static boolean openAfterDownloadDefault;
    public static boolean allowShare;
    public static boolean showModeIcon;
    public static boolean logToFileDefault;
    public static boolean chunkedUpload;
    public static boolean vibrateOnFinishDefault;
    public static boolean checkWebPageUri;
    public static boolean enableKeepAliveDefault;
    public static boolean firstRunDefault;
    public static boolean showHiddenFilesDefault;
    public static boolean autoRetryOnNetworkDefault;
    public static boolean autoRetryWhenInternetAvailDefault;
    public static boolean autoRetryIncludePausedDefault;
    public static boolean showHttpsNotice;
    /**
     * Both start null rather than empty until some code assigns them.
     */
    public static String defaultUserAgent;
    public static String proAppUrl;
    /**
     * When true, SettingsActivity.onCreate appends " (Recommended)" to the seventh buffer-size
     * entry (index 6) before the screen is shown.
     */
    public static boolean bufferRecommendedFlag;
    public static boolean allowPreallocation, autoRetryForceReconnectWifiDefault;
    public static boolean autoRetryOnIntervalDefault;
    public static boolean useDefaultConnTimeout, enableCookiesDefault, showDownloadProgressDefault;
    public static boolean allowThreadItems;
    public static boolean allowRestartUpload, allowFtp;
    public static boolean allowFtps;
    public static boolean shareLinkDefault;
    public static boolean nativeDownloads;
    public static boolean clipboardWatchDefault;
    public static boolean exitProcessOnExit;
    public static boolean roamingDefault;
    public static boolean keepStoppedNotification;
    public static boolean alwaysResolveInfoDefault;
    public static boolean preallocateFileSizeDefault;
    public static boolean mediaScanDefault;
    /**
     * When true as SettingsActivity.onCreate runs, the settings_debug resource is appended to the
     * settings screen.
     */
    public static boolean debugMode = false;
    public static boolean verboseLogging = false;
    public static boolean enablePersistentState = true;
    public static boolean allowHttps = false;
    public static boolean isTablet = false;
    public static boolean autoSave = false;
    public static boolean enableAltUrl = false;

    public static int maxForbiddenRetries = 5;

    public static int maxHistorySize = 20;
    public static int noValue = -1;
    public static int errorColor = Color.RED;
    public static long updateIntervalMs = 1000L;
    /**
     * The int arithmetic gives 3 * 1024 * 1024 = 3,145,728, far below Integer.MAX_VALUE.
     */
    public static int maxCacheBytes =  3 * 1024 * 1024 ; // 3MB
    /**
     * The product is computed in int and then widened to long: 2,097,152 here and 5,242,880 for
     * minPlayableBytes, both small enough not to overflow.
     */
    public static long minBufferBytes = 2 * 1024 * 1024; // 2MB
    public static boolean enablePauseDefault = true;
    public static long minPlayableBytes = 5 * 1024 * 1024; // 5MB
    public static boolean showAdvanced = false;
    public static boolean allowOpenFolder = false;
    /**
     * These stay null unless assigned before use.
     */
    public static Class notificationActivityClass = null;
    public static Class mainActivityClass = null;
    public static Class serviceClass = null;
    public static Class alarmReceiverClass = null;
    public static boolean autoConnect = true;
    public static boolean multiNotifDefault = false;
    public static boolean stopServiceDefault = false;
    public static boolean connModeDefault = true;
    public static boolean lastFlag = false;


    /**
     * Each status icon below copies the int value of pendingIcon when the class initialises, so
     * reassigning pendingIcon later leaves them unchanged.
     */
    public static int pendingIcon = DrawableId.td_download_pending_32x32;
    public static int downloadingIcon = pendingIcon;
    public static int completedIcon = pendingIcon;
    public static int failedIcon = pendingIcon;
    public static int pausedIcon = pendingIcon;
    public static int queuedIcon = pendingIcon;
    public static int cancelledIcon = pendingIcon;
    public static int removedIcon = pendingIcon;
    public static int retryIcon = pendingIcon;
    public static int errorIcon = pendingIcon;
    public static int waitingIcon = pendingIcon;
    public static int linkIcon = pendingIcon;
    public static int folderIcon = pendingIcon;

    /**
     * Kept as strings because list preferences store strings and SettingsActivity turns them into
     * numbers with Integer.parseInt. A non-numeric default would throw NumberFormatException
     * there.
     */
    public static String numChunksDefault = "1";
    public static String numDownDefault = "1";
    public static boolean showConnectionCount = true;
    public static boolean enableExtraLogging = false;
    public static boolean isTestMode = false;
    public static boolean isOffline = false;

    /**
     * Intent action names. A receiver matches only the exact text, so the sender and the filter
     * must read the same value.
     */
    public static String ACTION_URL = "com.soltevo.android.td.lib.action.URL";

    public static String ACTION_INIT = "com.soltevo.android.td.lib.action.INIT";

    public static String ACTION_NEXT = "com.soltevo.android.td.lib.action.NEXT";

    public static String ACTION_RESUME = "com.soltevo.android.td.lib.action.RESUME";

    public static String ACTION_START = "com.soltevo.android.td.lib.action.START";

    public static String ACTION_START_QUEUE = "com.soltevo.android.td.lib.action.START_QUEUE";

    public static String ACTION_PAUSE = "com.soltevo.android.td.lib.action.PAUSE";
    public static String ACTION_CANCEL = "com.soltevo.android.td.lib.action.CANCEL";
    public static String ACTION_PAUSE_ALL = "com.soltevo.android.td.lib.action.PAUSE_ALL";
    public static String ACTION_CANCEL_ALL = "com.soltevo.android.td.lib.action.CANCEL_ALL";
    public static String ACTION_REMOVE_ALL = "com.soltevo.android.td.lib.action.REMOVE_ALL";
    public static String ACTION_REMOVE = "com.soltevo.android.td.lib.action.REMOVE";

    public static String ACTION_DOWNLOAD_STARTED = "com.soltevo.android.td.lib.action.DOWNLOAD_STARTED";
    public static String ACTION_DOWNLOADLIST_UPDATED = "com.soltevo.android.td.lib.action.DOWNLOADLIST_UPDATED";

    public static String ACTION_NETWORK_CHANGED= "com.soltevo.android.td.lib.action.NETWORK_CHANGED";
    /**
     * Empty by default, so these texts show nothing until assigned.
     */
    public static String descriptionHtml = "";
    public static String defaultMessage = "";
    public static String defaultHint = "";
    public static String errorSuggestionsHtml= "";
    public static int initialDelayMs = 1000;
    public static int sharedNotificationId = 2000;
    /**
     * Evaluated once when the class loads: the external storage root plus "/downloads", so a root
     * of /sdcard gives /sdcard/downloads. SettingsActivity.getLastDir returns it when no lastDir
     * has been stored.
     */
    public static String defaultDownloadDir = Environment.getExternalStorageDirectory().getPath() + "/downloads";
    public static boolean nativeAllocation = false;

    public static boolean isBusy = false;

    public static boolean showWelcome = true;
    public static boolean okHttpDownloadsDefault = true;
    public static boolean okHttpOverrideBufferSizeDefault = true;
    /**
     * Parsed by SettingsActivity.getOkHttpConnectionType, so it must stay numeric.
     */
    public static String okHttpConnectionTypeDefault = "1";

    public static boolean multipartUpload = true;


    public static Class downloadListActivityClass = DownloadActivity2.class;

    /**
     * Concatenates three paragraphs and inserts AppInfo.appName three times. The name is read on
     * each call, so a name assigned after class loading still appears.
     */
    public static String getUsageText(){
        String retString = "Use your Web Browser and press on the URL file you want to download. Your Android device will ask you to choose the Application you want to download with.\n";
        retString = retString + "If " + AppInfo.appName + " doesn't detect your download then \"Long Press\" on the file link on your Web Browser and tap on \"Share Link\". Finally choose \"" + AppInfo.appName + "\" from the menu.\n\n";
        retString = retString + "Alternatively you can copy the URL link from your Web Browser and paste it in " + AppInfo.appName + ".\nValid URLs need to start with \"http://\". \nSee Help menu option for more info.";
        return retString;

    }

    /**
     * Returns the same fixed text on every call, whatever allowHttps or any other field holds.
     */
    public static String getHttpsNotice(){
        String retString = "HTTPS links are not currently supported, to enable HTTPS downloads click below to install \"Ultra Download Manager\" from the Android Store.";

        return retString;

    }

    /**
     * Uses the appName parameter rather than AppInfo and inserts it at three points. A null
     * argument shows up as the text "null".
     */
    public static String getDownloadSteps(String appName) {

        String downloadSteps = " \n\nDownload in 3 easy steps:\n\t1. Press on the file link you want to download on your Favorite Web Browser (Stock, Firefox, Dolphin, UCBrowser).\n\t2. Your Android Device will ask you for the Application you want to download with.\n\t3. Choose \"" + appName + "\" and press \"Save\".\n\n If your Web Browser doesn't open " + appName + " you can:\n\ta. Long-Press on the file on your Web Browser and choose \"Share Link\" or \"Send\". Don't use \"Share Web Page\" it doesn't work with " + appName + ".\n\tb. Add a Download manually by Long-Press on the file link from your web browser and choose \"Copy Link Address\".  Then open TDM and add the URL Address manually using the \"Add Download\" menu option or tap on \"⊕\" Button from the Menu Bar.\n\n URL links should start with \"http://...\". If you have an external SD Card make sure you use it to save downloads faster! Don't forget to use the Settings option to increase your download speeds. Enjoy!";

        return downloadSteps;

    }

    public static boolean showSegmentsDetailDefault = false;
    public static boolean allowSegmentsDetail = false;
    public static int maxChunks = 10;
    public static String iconSizeDefault = "2";
    /**
     * createFolderPickerIntent builds its explicit intent from folderPickerClass, so reassigning
     * it changes the activity that the download-folder preference opens.
     */
    public static Class settingsActivityClass = SettingsActivity.class;
    public static Class folderPickerClass = BaseDownloaderActivity.class;
    /**
     * SettingsActivity.isConnModeDefault uses this as its storage key. Values saved under an
     * earlier key are not read after it changes.
     */
    public static String connModePrefKey = "connModeDefPref";
    public static boolean autoRetryOnlyWifiDefault = true;
    public static int maxQueued = 10;
    public static boolean notifStartedDefault = false;
    public static boolean notifCompletedDefault = false;
    public static boolean notifFailedDefault = false;
    public static boolean saveChunksEveryTick = false;
    public static long maxChunkBytes = 8 * 1024 * 1024;
    public static long minChunkBytes = 2 * 1024 * 1024;
    public static int uploadChunkLength = 0;
    /**
     * Parsed by SettingsActivity.getAutoRetryInterval. Until the user picks a value,
     * refreshSummaries shows "Auto Retry every 5 mins".
     */
    public static String autoRetryIntervalDefault = "5";
    public static String autoRetryTrialsDefault = "10";
    public static boolean chunkSplittingDefault =false;
    public static boolean vibrationNotifDefault = false;
    public static boolean lightsNotifDefault = false;
    public static boolean allowUpdateUrl = false;
    /**
     * Parsed into an int by SettingsActivity.getPrioPref when prioPref was never saved.
     */
    public static String prioDefault = "1";
    public static int selectedRowColor = Color.DKGRAY;
    public static int ratePromptMinCompleted = 3;
    public static boolean ratedDefault = false;
    public static String pendingLabel = "";
    public static CharSequence pendingSummary = "";
    public static boolean flashMsgDefault = true;
    public static String notificationOpenDefault = "1";
    public static int unlimitedRetries = 999999;
    public static int connTimeoutDefault = 60000;
    public static int minConnections = 1;
    public static String defaultUser = "root";
    public static boolean allowCellular = true;
    public static boolean allowHttp = true;
    public static boolean allowDeleteFromDisk = true;
    public static boolean enableMultiChunkThreshold = false;
    public static boolean nativeTimerEnabled = false;
    public static boolean notificationViewEnabled = true;
    public static boolean trackActiveChunks = true;
    public static boolean showTransferToast = false;
    public static boolean multiConnectionUploads = false;
    public static boolean uploadResumeEnabled = false;
    public static String uploadSuffix = "";
    public static boolean showInterstitialOnResume = false;
    /**
     * Both are false until assigned.
     */
    public static boolean betaFeaturesEnabled, extraFeaturesEnabled;

}
