/*
 * Shows the settings screen and serves as the static access point through which the app reads and
 * writes persisted preferences. The static sharedPrefs is filled from the default preferences in
 * onCreate, or lazily by the auto-retry and segments getters. Most other getters dereference it
 * directly, so one of those must have run first; the remaining getters open the default
 * preferences on each call. List values are stored as strings and parsed with Integer.parseInt,
 * falling back to AppConfig fields or literals. onCreate captures each list's initial summary
 * text, and refreshSummaries rebuilds it as current value plus that text, also running after each
 * change via PrefChangeListener.
 */
package com.soltevo.android.td.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.soltevo.android.base.BaseDownloaderActivity;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.resources.MiscIds;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.ui.DownloadListActivity;

/**
 * The interface method implemented here is empty; the listener that onResume actually registers is
 * prefChangeListener.
 */
public class SettingsActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Initial summary text of each list, captured in onCreate before refreshSummaries overwrites
     * it. Each refresh appends it after a newline; re-reading the live summary instead would stack
     * earlier values. It stays null if the preference is absent, but then the refresh skips that
     * preference too.
     */
    private CharSequence numChunksSummary;
    private CharSequence numDownSummary;
    private CharSequence autoRetrySummary;
    private CharSequence bufferSizeSummary;
    private CharSequence connTimeoutSummary;
    private CharSequence prioSummary;

    /**
     * Static, so it is shared by every instance and by callers outside any activity. Once set, the
     * shown code never clears it, so it outlives this screen.
     */
    public static SharedPreferences sharedPrefs;

    /**
     * Set to this at the start of onCreate; the click and change listeners use it as their
     * Context.
     */
    public Activity hostActivity;

    /**
     * The same object must go to both register and unregister. SharedPreferences holds change
     * listeners only weakly, so this field also keeps the listener alive.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new PrefChangeListener(this);

    @Override
    public void onResume() {
        super.onResume();
        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        refreshSummaries();
    }

    @Override
    public void onPause() {
        // Mirrors onResume, so no change callbacks reach a screen that is not in front.
        super.onPause();
        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        refreshSummaries();
    }

    /**
     * Ignores context and reads the static directly. Returns true when the key was never saved.
     */
    public static boolean isWifiOnPref(Context context) {
        return sharedPrefs.getBoolean("wifiOnPref", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hostActivity = this;
        super.onCreate(savedInstanceState);
        Intent passDataIntent = new Intent();
        setResult(RequestCode.settingsResult, passDataIntent);

        // addPreferences is empty in this class, so without an override the screen holds only the
        // debug items, and only when debugMode is on.
        addPreferences();
        if (AppConfig.debugMode) addDebugPreferences();
        // Must run before getLastDir and the summary setup below, which read the static.
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        DownloadListActivity.settingsShown = true;
        DownloadListActivity.refreshPending = true;
        hookPreferences();

        // Shows the current directory, and a click opens the folder picker; the picker's answer is
        // handled in onActivityResult.
        Preference pref = findPreference("showDownloadDir");
        if (pref != null) {
            pref.setSummary(getLastDir(this));
            pref.setOnPreferenceClickListener(new DownloadDirClickListener(this));
        }

        ListPreference numChunkPref = (ListPreference) findPreference("numChunkPref");
        if (numChunkPref != null) {
            numChunkPref.setOnPreferenceClickListener(new FirstChunksClickListener(this));

            CharSequence[] numChunks = numChunkPref.getEntries();
            int maxConnections = Math.min(Runtime.getRuntime().availableProcessors() + 2, AppConfig.maxChunks);
            // Captured before the refresh at the end of onCreate replaces the summary.
            numChunksSummary = numChunkPref.getSummary();
        }

        ListPreference bufferSizePref = (ListPreference) findPreference("bufferSizePref");
        if (bufferSizePref != null) {
            CharSequence[] entries = bufferSizePref.getEntries();
            // The array returned by getEntries is changed in place and then set back on the
            // preference, so the new label appears in the list.
            if (AppConfig.bufferRecommendedFlag) entries[6] = entries[6] + " (Recommended)";
            bufferSizePref.setEntries(entries);

            bufferSizeSummary = bufferSizePref.getSummary();
        }

        ListPreference numDownPref = (ListPreference) findPreference("numDownPref");
        if (numDownPref != null) {
            CharSequence[] numDown = numDownPref.getEntries();

            numDownSummary = numDownPref.getSummary();

        }
        ListPreference autoRetryPref = (ListPreference) findPreference("autoRetryTrialsPref");
        if (autoRetryPref != null) {
            autoRetrySummary = autoRetryPref.getSummary();
        }
        ListPreference connTimeoutPref = (ListPreference) findPreference("connTimeoutIntervalPref");
        if (connTimeoutPref != null) {
            connTimeoutSummary = connTimeoutPref.getSummary();
        }

        ListPreference prioPref = (ListPreference) findPreference("prioPref");
        if (prioPref != null) {
            prioSummary = prioPref.getSummary();
        }
        // Replaces every captured summary with the value-based text.
        refreshSummaries();

    }

    /**
     * Always returns true, so DownloadDirClickListener reports the click as consumed.
     */
    protected boolean launchFolderPicker() {
        DownloadHelper.openFileManager(this, createFolderPickerIntent());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // the folder picker hands back the chosen directory in "currDir"
        if (resultCode == BaseDownloaderActivity.RESULT_FOLDER_CHOSEN) {


            String lastDir = SettingsActivity.getLastDir(this);
            Bundle b = data.getExtras();
            // A result without extras returns here and skips the refresh at the end.
            if (b == null) return;
            String currDir = b.getString("currDir");
            // Blank paths are ignored; "  " trims to "", so the stored directory and its summary
            // stay unchanged.
            if (null != currDir && !currDir.trim().equals("")) {
                SettingsActivity.setLastDir(SettingsActivity.this, currDir);
                Preference pref = (findPreference("showDownloadDir"));
                if (pref != null) {
                    pref.setSummary(getLastDir(SettingsActivity.this));
                }
            }

        }

        // Runs for every result code, not only a chosen folder.
        refreshSummaries();
    }

    /**
     * Count lists use the singular only for exactly "1". For example, numChunkPref "4" becomes "4
     * Connections", a newline, and then the captured text.
     */
    public void refreshSummaries() {

        Preference autoRetryIntervalPref = findPreference("autoRetryIntervalPref");
        if (autoRetryIntervalPref != null) {
            // Passing null works because getAutoRetryInterval ignores its context and reads the
            // static.
            long interval = getAutoRetryInterval(null);
            autoRetryIntervalPref.setSummary("Auto Retry every " + interval + " mins");
        }

        ListPreference numChunkPref = (ListPreference) findPreference("numChunkPref");
        if (numChunkPref != null) {
            String val = numChunkPref.getValue();
            numChunkPref.setSummary(val + ((val.equals("1")) ? " Connection" : " Connections") + "\n" + numChunksSummary);
        }

        ListPreference numDownPref = (ListPreference) findPreference("numDownPref");
        if (numDownPref != null) {
            String val = numDownPref.getValue();
            // Value "3" yields "3 Concurrent Downloads" followed by the captured text.
            numDownPref.setSummary(val + " Concurrent" + ((val.equals("1")) ? " Download" : " Downloads") + "\n" + numDownSummary);
        }
        ListPreference bufferSizePref = (ListPreference) findPreference("bufferSizePref");
        if (bufferSizePref != null) {
            String val = bufferSizePref.getValue();
            // The default value "32768" yields "32768 Bytes".
            bufferSizePref.setSummary(val + ((val.equals("1")) ? " Byte" : " Bytes") + "\n" + bufferSizeSummary);
        }
        ListPreference autoRetryPref = (ListPreference) findPreference("autoRetryTrialsPref");
        if (autoRetryPref != null) {
            String val = autoRetryPref.getValue();
            autoRetryPref.setSummary(val + ((val.equals("1")) ? " Trial" : " Trials") + "\n" + autoRetrySummary);
        }

        ListPreference completionPref = (ListPreference) findPreference("completionPref");
        if (completionPref != null) {
            // These lists show only the readable label of the chosen value.
            // ListPreference.getEntry returns null when the value matches no entry.
            completionPref.setSummary((String) completionPref.getEntry());
        }

        ListPreference speedPref = (ListPreference) findPreference("speedPref");
        if (speedPref != null) {
            speedPref.setSummary((String) speedPref.getEntry());
        }

        ListPreference exitPref = (ListPreference) findPreference("exitPref");
        if (exitPref != null) {
            exitPref.setSummary((String) exitPref.getEntry());
        }

        ListPreference overwritePref = (ListPreference) findPreference("overwritePref");
        if (overwritePref != null) {
            overwritePref.setSummary((String) overwritePref.getEntry());
        }

        ListPreference iconSizePref = (ListPreference) findPreference("iconSizePref");
        if (iconSizePref != null) {
            iconSizePref.setSummary((String) iconSizePref.getEntry());
        }


        ListPreference thumbnailQualityPref = (ListPreference) findPreference("thumbnailQualityPref");
        if (thumbnailQualityPref != null) {
            thumbnailQualityPref.setSummary((String) thumbnailQualityPref.getEntry());
        }

        ListPreference prioPref = (ListPreference) findPreference("prioPref");
        if (prioPref != null) {
            // Uses the label instead of the raw value, then appends the captured text.
            String val = (String) prioPref.getEntry();
            prioPref.setSummary(val + "\n" + prioSummary);
        }
        ListPreference modePref = (ListPreference) findPreference("modePref");
        if (modePref != null) {

            modePref.setSummary((String) modePref.getEntry());

        }

    }

    /**
     * Explicit intent, so reassigning AppConfig.folderPickerClass changes which activity opens.
     */
    public Intent createFolderPickerIntent() {
        return new Intent(this, AppConfig.folderPickerClass);

    }

    /**
     * Empty and never registered by this class; PrefChangeListener receives the changes instead.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
    }

    /**
     * Empty here. onCreate calls it after sharedPrefs is set and before the per-preference setup.
     */
    public void hookPreferences() {


    }

    /**
     * Static getters like this one ignore the context and return the second argument when the key
     * was never saved.
     */
    public static boolean isMultiNotif(Context context) {
        return sharedPrefs.getBoolean("multiNotifPref", AppConfig.multiNotifDefault);
    }

    public static int getPrioPref(Context context) {
        // Integer.parseInt turns "1" into 1 and throws NumberFormatException on non-numeric text.
        return Integer.parseInt(sharedPrefs.getString("prioPref", AppConfig.prioDefault));

    }

    public static boolean isShowDownloadProgress(Context context) {

        return sharedPrefs.getBoolean("showDownloadProgressPref", AppConfig.showDownloadProgressDefault);
    }

    public static boolean isForeground(Context context) {

        return sharedPrefs.getBoolean("foregroundPref", true);
    }

    public static boolean isStopService(Context context) {

        return sharedPrefs.getBoolean("stopServicePref", AppConfig.stopServiceDefault);
    }

    public static boolean isNotif(Context context) {

        return sharedPrefs.getBoolean("notifPref", true);
    }

    public static boolean isNotifStarted(Context context) {

        return sharedPrefs.getBoolean("notifStartedPref", AppConfig.notifStartedDefault);
    }

    public static boolean isNotifCompleted(Context context) {

        return sharedPrefs.getBoolean("notifCompletedPref", AppConfig.notifCompletedDefault);
    }

    public static boolean isNotifFailed(Context context) {

        return sharedPrefs.getBoolean("notifFailedPref", AppConfig.notifFailedDefault);
    }

    public static boolean isSoundNotif(Context context) {

        return sharedPrefs.getBoolean("soundNotifPref", false);
    }

    public static boolean isVibrationNotif(Context context) {

        return sharedPrefs.getBoolean("vibrationNotifPref", AppConfig.vibrationNotifDefault);
    }

    public static boolean isLightsNotif(Context context) {

        return sharedPrefs.getBoolean("lightsNotifPref", AppConfig.lightsNotifDefault);
    }

    public static int getBufferSizeBytes(Context context) {
        // Returns the parsed string; the fallback "32768" gives 32,768, which is 32 * 1024.
        return Integer.parseInt(sharedPrefs.getString("bufferSizePref", "32768"));

    }

    /**
     * Stores the int as text, so 4 becomes "4", the same form the list preference and getNumChunks
     * use. commit writes synchronously and fires any registered change listeners.
     */
    public static void setNumChunks(Context context, int value) {

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("numChunkPref", value + "");
        editor.commit();
    }

    public static int getNumChunks(Context context) {
        return Integer.parseInt(sharedPrefs.getString("numChunkPref", AppConfig.numChunksDefault));
    }

    public static int getNumDown(Context context) {
        return Integer.parseInt(sharedPrefs.getString("numDownPref", AppConfig.numDownDefault));
    }

    public static int getCompletionMode(Context context) {
        return Integer.parseInt(sharedPrefs.getString("completionPref", "1"));
    }

    public static int getIconSize(Context context) {
        return Integer.parseInt(sharedPrefs.getString("iconSizePref", AppConfig.iconSizeDefault));
    }

    public static int getSpeedMode(Context context) {
        return Integer.parseInt(sharedPrefs.getString("speedPref", "1"));
    }

    public static boolean isEnableThumbnails(Context context) {
        return sharedPrefs.getBoolean("enableThumbnailsPref", AppConfig.enableThumbnailsDefault);
    }


    public static boolean isEnableThumbnailsNotif(Context context) {
        return sharedPrefs.getBoolean("enableThumbnailsNotifPref", AppConfig.enableThumbnailsNotifDefault);
    }

    public static int getMode(Context context) {
        return Integer.parseInt(sharedPrefs.getString("modePref", "1"));
    }

    public static int getThumbnailQuality(Context context) {
        return Integer.parseInt(sharedPrefs.getString("thumbnailQualityPref", "1"));
    }

    public static void setLastDir(Context context, String value) {

        // Committed immediately, so getLastDir and the summary set in onActivityResult see the new
        // path.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("lastDir", value);
        editor.commit();
    }


    public static String getLastDir(Context context) {
        // Returns AppConfig.defaultDownloadDir until a folder has been chosen.
        return sharedPrefs.getString("lastDir", AppConfig.defaultDownloadDir);
    }


    public static int getConnTimeout(Context context) {

        return Integer.parseInt(sharedPrefs.getString("connTimeoutIntervalPref", "30000"));
    }

    public static boolean isConnModeDefault(Context context) {

        // The key comes from AppConfig.connModePrefKey rather than a literal, so both must agree
        // with the preference definition.
        return sharedPrefs.getBoolean(AppConfig.connModePrefKey, AppConfig.connModeDefault);
    }

    public void addPreferences() {

    }

    public void addDebugPreferences() {
        // addPreferencesFromResource appends, so these items follow whatever addPreferences added.
        addPreferencesFromResource(MiscIds.settings_debug);
    }

    public static boolean isScreenOn(Activity activity) {

        return sharedPrefs.getBoolean("screenOnPref", false);
    }

    public static boolean isPrompt(Activity activity) {

        return sharedPrefs.getBoolean("promptPref", true);
    }

    public static void setPrompt(Context context, boolean value) {

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("promptPref", value);
        editor.commit();
    }

    /**
     * Synchronized on the SettingsActivity class object, so concurrent calls run one at a time.
     * The raw string is logged before parsing, so a bad value appears in the log before the
     * exception.
     */
    synchronized public static int getOverwrite(Activity activity) {
        String overwritePrefString = sharedPrefs.getString("overwritePref", "1");
        Logger2.log("getOverwrite", "overwritePref: " + overwritePrefString);
        return Integer.parseInt(overwritePrefString);
    }

    public static int getExitMode(Activity activity) {

        return Integer.parseInt(sharedPrefs.getString("exitPref", "3"));
    }

    public static int getNotificationOpen(Context context) {

        return Integer.parseInt(sharedPrefs.getString("notificationOpenPref", AppConfig.notificationOpenDefault));
    }

    public static boolean isPauseEnabled(Activity activity) {


        return sharedPrefs.getBoolean("enablePausePref", AppConfig.enablePauseDefault);
    }

    public static boolean isFlashMsgEnabled(Context context) {


        return sharedPrefs.getBoolean("enableFlashMsgPref", AppConfig.flashMsgDefault);
    }

    public static boolean isTurboMode(Context context) {

        return sharedPrefs.getBoolean("enableTurboModePref", AppConfig.enableTurboModeDefault);
    }

    public static boolean isAutoRetryOnInterval(Context context) {
        // Fills the static from context when it is still null, so this getter works before any
        // settings screen has been created; context must then be non-null.
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("autoRetryOnIntervalPref", AppConfig.autoRetryOnIntervalDefault);
    }

    public static long getAutoRetryInterval(Context context) {

        // Returns the parsed int widened to long; the default "5" gives 5, which refreshSummaries
        // labels as minutes.
        return Integer.parseInt(sharedPrefs.getString("autoRetryIntervalPref", AppConfig.autoRetryIntervalDefault));
    }

    public static long getAutoRetryTrials(Context context) {

        // Same pattern as the interval: "10" by default, parsed and widened to long.
        return Integer.parseInt(sharedPrefs.getString("autoRetryTrialsPref", AppConfig.autoRetryTrialsDefault));
    }

    public static boolean isAutoRetryForceReconnectWifi(Context context) {
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("autoRetryForceReconnectWifiPref", AppConfig.autoRetryForceReconnectWifiDefault);
    }

    public static boolean isAutoRetryOnlyWifi(Context context) {
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("autoRetryOnlyWifiPref", AppConfig.autoRetryOnlyWifiDefault);
    }

    public static boolean isAutoRetryWhenInternetAvail(Context context) {
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("autoRetryWhenInternetAvailPref", AppConfig.autoRetryWhenInternetAvailDefault);
    }

    public static boolean isShowDownloaderSegmentsDetail(Context context) {
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("showDownloaderSegmentsDetailPref", AppConfig.showSegmentsDetailDefault);
    }

    public static boolean isAutoRetryIncludePausedAndQueued(Context context) {
        if (sharedPrefs == null) sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("autoRetryIncludePausedAndQueuedPref", AppConfig.autoRetryIncludePausedDefault);
    }


    public static boolean isAlwaysResolveInfo(Context context) {


        // Opens the default preferences from context on each call instead of using the static, so
        // it works while sharedPrefs is null but needs a non-null context.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("alwaysResolveInfoPref", AppConfig.alwaysResolveInfoDefault);
    }

    public static boolean isPreallocateFileSize(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("preallocateFileSizePref", AppConfig.preallocateFileSizeDefault);
    }

    public static boolean isOkHttpDownloads(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableOkHttpDownloadsPref", AppConfig.okHttpDownloadsDefault);
    }

    public static boolean isOkHttpUploads(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableOkHttpUploadsPref", AppConfig.okHttpUploadsDefault);
    }

    public static boolean isOkHttpAllConnections(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableOkHttpAllConnectionsPref", AppConfig.okHttpAllConnectionsDefault);
    }
    public static boolean isOkHttpOverrideBufferSize(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableOkHttpOverrideBufferSizePref", AppConfig.okHttpOverrideBufferSizeDefault);
    }
    public static int getOkHttpConnectionType(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored as text and parsed, so the fallback "1" yields 1.
        String connectionType = sharedPreferences.getString("enableOkHttpConnectionTypePref", AppConfig.okHttpConnectionTypeDefault);

        return Integer.parseInt(connectionType);
    }

    public static boolean isOkHttpAllAndroidVersions(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableOkHttpAllAndroidVersions", AppConfig.okHttpAllAndroidVersionsDefault);
    }

    public static boolean isChunkSplitting(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableChunkSplitingPref", AppConfig.chunkSplittingDefault);
    }

    public static boolean isKeepAlive(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("enableKeepAlivePref", AppConfig.enableKeepAliveDefault);
    }

    public static boolean isRated(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Reads the default preferences file, the same one setRated writes through the static.
        return sharedPreferences.getBoolean("rated", AppConfig.ratedDefault);
    }

    public static void setRated(Activity activity, boolean value) {

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("rated", value);
        editor.commit();
    }


    /**
     * Defaults to true, so FirstChunksClickListener treats the first click ever as first until
     * setFirstNumChunks stores false.
     */
    public static boolean isFirstNumChunks(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("firstNumChunks", true);
    }

    public static void setFirstNumChunks(Activity activity, boolean value) {

        // The activity argument is not used; the write goes through the static and is committed
        // immediately.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("firstNumChunks", value);
        editor.commit();
    }
}
