/*
 * Drives the settings screen and the folder picker through Robolectric, checking what each shows
 * and what the SettingsActivity getters return afterwards. setUp points the static
 * SettingsActivity.sharedPrefs at the app's default preferences, so rows on the screen and the
 * static getters use one store. Rows are clicked through ListView adapters, and the main looper is
 * idled after each click so dialogs, toasts and list refreshes exist before assertions. A picker
 * result reaches the settings screen by feeding the picker's result code and intent back with
 * receiveResult.
 */
package com.soltevo.android.td.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.tdbeta.config.TDBSettingsManagerActivity;
import com.soltevo.android.testing.Host;
import com.soltevo.android.turbodownloaderbeta.TDBFileManagerActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the folder picker, driven through their own screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Each test points the static field at the default preferences; otherwise the screen and
        // the getters could use different stores.
        SettingsActivity.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static void idle() {
        // Runs queued main-looper work so that what a click posted has happened before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TDBSettingsManagerActivity openSettings() {
        return Robolectric.buildActivity(TDBSettingsManagerActivity.class).setup().get();
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceActivity settings, String key) {
        // Matches the row by the identity of the Preference object the adapter holds, so a
        // preference not shown on the screen ends in fail.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference pref = settings.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row for " + key);
    }

    /** Taps a list preference and picks the entry with this value in its dialog. */
    private static void choose(PreferenceActivity settings, String key, String value) {
        tap(settings, key);
        // The index comes from the ListPreference's values, which line up with the entries its
        // dialog lists.
        int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private static String summary(PreferenceActivity settings, String key) {
        // String.valueOf turns a missing summary into the text null, so the assertion fails
        // instead of the helper throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void listSummariesShowTheValuesAndChangesReachTheGetters() {
        TDBSettingsManagerActivity settings = openSettings();
        // Summaries begin with the value and its unit followed by a newline; 1 and 32768 are the
        // values shown before anything is chosen.
        assertTrue(summary(settings, "numChunkPref").startsWith("1 Connection\n"));
        assertTrue(summary(settings, "bufferSizePref").startsWith("32768 Bytes\n"));
        assertEquals("Keep downloading in the background", summary(settings, "exitPref"));
        assertEquals("Auto Retry every 5 mins", summary(settings, "autoRetryIntervalPref"));

        choose(settings, "numChunkPref", "4");
        choose(settings, "bufferSizePref", "65536");
        choose(settings, "connTimeoutIntervalPref", "60000");
        choose(settings, "exitPref", "1");
        choose(settings, "overwritePref", "3");

        assertTrue(summary(settings, "numChunkPref").startsWith("4 Connections\n"));
        assertTrue(summary(settings, "bufferSizePref").startsWith("65536 Bytes\n"));
        assertEquals("Ask, then exit", summary(settings, "exitPref"));
        assertEquals("Rename automatically", summary(settings, "overwritePref"));
        // The getters must reflect the choices straight away, read from the same preferences the
        // screen wrote.
        assertEquals(4, SettingsActivity.getNumChunks(app));
        assertEquals(65536, SettingsActivity.getBufferSizeBytes(app));
        assertEquals(60000, SettingsActivity.getConnTimeout(app));
        assertEquals(1, SettingsActivity.getExitMode(settings));
        assertEquals(3, SettingsActivity.getOverwrite(settings));
    }

    /** A settings screen that holds the connection count but no buffer size. */
    public static class NoBufferSizeSettings extends TDBSettingsManagerActivity {
        @Override
        public void addPreferences() {
            super.addPreferences();
            // Removes the buffer-size row from the group holding numChunkPref, so the test checks
            // that the screen still opens and summarises without it.
            findPreference("numChunkPref").getParent().removePreference(findPreference("bufferSizePref"));
        }
    }

    @Test
    public void aScreenWithoutTheBufferSizeOpens() {
        NoBufferSizeSettings settings = Robolectric.buildActivity(NoBufferSizeSettings.class).setup().get();
        assertTrue(summary(settings, "numChunkPref").startsWith("1 Connection\n"));
    }

    /** Every getter answers the same before and after the screen stores its defaults. */
    @Test
    public void theScreenDefaultsEqualTheCodeDefaults() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The getter values are recorded before the screen ever opens, when nothing is stored yet.
        Map<String, Object> before = getters(host);
        assertTrue(SettingsActivity.isNotifStarted(host) && SettingsActivity.isNotifCompleted(host));
        openSettings();
        // Opening the screen stores its defaults, so this key now exists.
        assertTrue(SettingsActivity.sharedPrefs.contains("notifStartedPref"));
        assertEquals(before, getters(host));
    }

    private static Map<String, Object> getters(Activity host) throws Exception {
        // A TreeMap orders by method name, so the two maps compare equal whatever order reflection
        // returns the methods in.
        Map<String, Object> values = new TreeMap<>();
        for (Method m : SettingsActivity.class.getDeclaredMethods()) {
            // Only public static one-argument is/get methods are called, each with the activity as
            // its argument.
            if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 1 && m.getName().matches("(is|get).*")) {
                values.put(m.getName(), m.invoke(null, host));
            }
        }
        return values;
    }

    @Test
    public void downloadDirOpensThePickerAndTheChosenFolderBecomesLastDir() throws Exception {
        File start = tmp.newFolder("start");
        new File(start, "music").mkdir();
        // Storing the start folder first makes the screen show it as the summary.
        SettingsActivity.setLastDir(app, start.getPath());
        TDBSettingsManagerActivity settings = openSettings();
        assertEquals(start.getPath(), summary(settings, "showDownloadDir"));

        tap(settings, "showDownloadDir");
        // Tapping the row starts the picker for a result, and the same intent builds the picker so
        // it receives the same extras.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(TDBFileManagerActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(TDBFileManagerActivity.class, pick).setup().get();
        clickRow(picker, "music");
        picker.findViewById(ViewIds.selectDir).performClick();

        // Hands the picker's result back to the settings screen as the answer to the pick request.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String chosen = new File(start, "music").getPath();
        assertEquals(chosen, SettingsActivity.getLastDir(app));
        assertEquals(chosen, summary(settings, "showDownloadDir"));
    }

    @Test
    public void intervalAutoRetryOnSchedulesTheAlarmAndOffCancelsIt() {
        // A failed download is put in the queue before the screen opens; this is the case in which
        // turning on interval retry should schedule an alarm.
        DownloadQueue.load(app);
        Download failed = new Download();
        failed.status = DownloadStatus.DOWNLOAD_FAILED;
        DownloadQueue.downloads.add(failed);
        TDBSettingsManagerActivity settings = openSettings();
        AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        tap(settings, "autoRetryOnIntervalPref");
        assertTrue(SettingsActivity.isAutoRetryOnInterval(app));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        tap(settings, "autoRetryOnIntervalPref");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Empties the static queue so later tests don't see this download.
        DownloadQueue.clear();
    }

    @Test
    public void firstChangeOfTheConnectionCountShowsTheTipOnce() {
        TDBSettingsManagerActivity settings = openSettings();
        tap(settings, "numChunkPref");
        // The first tap shows the tip toast along with the dialog. After the dialog is dismissed
        // and the toasts are reset, a second tap shows only the dialog.
        assertTrue(ShadowToast.showedToast("Use Wisely"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowToast.reset();
        tap(settings, "numChunkPref");
        assertFalse(ShadowToast.showedToast("Use Wisely"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static Intent pickerIntent(String lastDir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TDBFileManagerActivity.class);
        // The picker starts in the folder named by this extra.
        intent.putExtra("lastDir", lastDir);
        return intent;
    }

    private static String currDir(Activity picker) {
        return ((TextView) picker.findViewById(ViewIds.currDir)).getText().toString();
    }

    private static void clickRow(Activity picker, String name) {
        // Idles first so the list has rows, then searches only the child views currently laid out.
        idle();
        ListView list = (ListView) picker.findViewById(ViewIds.dirList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (rowText(row).equals(name)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        fail("no row " + name);
    }

    private static String rowText(View row) {
        // A row is either a TextView itself or a layout holding one with the filename id.
        TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(ViewIds.filename);
        return text.getText().toString();
    }

    @Test
    public void pickerGoesIntoAFolderAndUpAndSelectReturnsTheFolder() throws Exception {
        File root = tmp.newFolder("root");
        new File(root, "b").mkdir();
        new File(root, "A").mkdir();
        new File(root, "song.mp3").createNewFile();
        Intent intent = pickerIntent(root.getPath());
        // These extras make the picker list files, open them on tap and look up their MIME type.
        intent.putExtra("fileShowing", true).putExtra("fileOpening", true).putExtra("enableMimeTypes", true);
        Activity picker = Robolectric.buildActivity(TDBFileManagerActivity.class, intent).setup().get();
        idle();
        assertEquals(root.getPath(), currDir(picker));
        java.util.List<String> texts = Host.texts(picker);
        // Expected order is .. first, then the folders A and b, then the file song.mp3.
        assertTrue(texts.indexOf("..") < texts.indexOf("A") && texts.indexOf("A") < texts.indexOf("b")
                && texts.indexOf("b") < texts.indexOf("song.mp3"));

        // Tapping a file starts an ACTION_VIEW intent typed from its extension, which for .mp3 is
        // audio/mpeg.
        clickRow(picker, "song.mp3");
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        clickRow(picker, "b");
        assertEquals(new File(root, "b").getPath(), currDir(picker));
        // An empty folder shows this text instead of rows.
        assertTrue(Host.texts(picker).contains("No folders here"));
        clickRow(picker, "..");
        assertEquals(root.getPath(), currDir(picker));
        clickRow(picker, "A");
        picker.findViewById(ViewIds.selectDir).performClick();

        // The chosen folder comes back in the currDir extra, with 10001 as the result code, and
        // the picker finishes.
        assertEquals(10001, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "A").getPath(), shadowOf(picker).getResultIntent().getStringExtra("currDir"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pickerBackReturnsNothingAndAMissingFolderStartsAtTheDefault() {
        Activity picker = Robolectric.buildActivity(TDBFileManagerActivity.class,
                pickerIntent(new File(tmp.getRoot(), "gone").getPath())).setup().get();
        // A start folder that doesn't exist falls back to AppConfig.defaultDownloadDir.
        assertEquals(AppConfig.defaultDownloadDir, currDir(picker));
        // Going back finishes the picker with RESULT_CANCELED and no result intent.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
