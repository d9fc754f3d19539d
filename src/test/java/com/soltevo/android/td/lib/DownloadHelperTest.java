package com.soltevo.android.td.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.testing.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules DownloadHelper's dialogs and service commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private void setExitMode(String mode) {
        SettingsActivity.sharedPrefs.edit().putString("exitPref", mode).commit();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void exitModeOneAsksFirstAndYesExits() {
        setExitMode("1");
        new DownloadHelper().handleExit(activity, false, "Cancel Download and Exit?", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(activity).contains("Cancel Download and Exit?"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        new DownloadHelper().handleExit(activity, false, "Cancel Download and Exit?", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void exitModeTwoPausesAllThenExits() throws Exception {
        setExitMode("2");
        new DownloadHelper().handleExit(activity, false, "Pause", false);
        Intent sent = null;
        for (int i = 0; i < 300 && (sent = nextService()) == null; i++) Thread.sleep(10);
        assertEquals(AppConfig.ACTION_PAUSE_ALL, sent.getAction());
        assertTrue(Host.runUntil(5000, () -> shadowOf(activity).isTaskMovedToBack()));
    }

    @Test
    public void exitModeThreeKeepsRunningInTheBackground() {
        setExitMode("3");
        new DownloadHelper().handleExit(activity, false, "Cancel Download and Exit?", false);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextService());
    }

    @Test
    public void onlyHttpLinksAreSupported() {
        assertTrue(DownloadHelper.checkUrlSupported(activity, "http://127.0.0.1/a.bin"));
        assertFalse(DownloadHelper.checkUrlSupported(activity, "https://127.0.0.1/a.bin"));
        assertEquals("HTTPS (secure) links not supported", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadHelper.checkUrlSupported(activity, "127.0.0.1/a.bin"));
        assertEquals("Not a Valid URL: \"127.0.0.1/a.bin\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameDialogAutoRenamesAnExistingFileAndStartsUnderTheNewName() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "name.ext").createNewFile();
        Download download = new Download();
        download.urlPath = "http://127.0.0.1/name.ext";
        download.saveDirectory = dir.getPath();
        download.fileName = download.displayName = "name.ext";

        DownloadHelper.showRenameDialog(download, activity, null, false, true, new Handler(Looper.getMainLooper()), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(1022);
        CheckBox autoRename = dialog.findViewById(1023);
        assertEquals("File Exists! Overwrite?", shadowOf(dialog).getTitle().toString());
        autoRename.performClick();
        assertEquals("name (001).ext", name.getText().toString());
        assertEquals("New File Name", shadowOf(dialog).getTitle().toString());

        new File(dir, "name (001).ext").createNewFile();
        autoRename.performClick();
        assertEquals("name.ext", name.getText().toString());
        autoRename.performClick();
        assertEquals("name (002).ext", name.getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = nextService();
        assertEquals(AppConfig.ACTION_URL, sent.getAction());
        assertEquals("name (002).ext", sent.getStringExtra("filebasename"));
        assertEquals(dir.getPath(), sent.getStringExtra("localDir"));
        assertEquals(download.urlPath, sent.getStringExtra("url"));
    }

    @Test
    public void checksumDialogComparesTheFileHashWithTheTypedOne() throws Exception {
        File dir = tmp.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "data.bin"))) {
            out.write("hello".getBytes(StandardCharsets.US_ASCII));
        }
        Download download = new Download();
        download.saveDirectory = dir.getPath();
        download.fileName = download.displayName = "data.bin";

        DownloadHelper.calculateMd5(download, activity, new Handler(Looper.getMainLooper()));
        assertTrue(Host.runUntil(5000, () -> Host.texts(activity).contains("5D41402ABC4B2A76B9719D911017C592")));
        EditText typed = ShadowAlertDialog.getLatestAlertDialog().findViewById(1023);
        typed.setText(" 5d41402abc4b2a76b9719d911017c592 ");
        assertTrue(Host.texts(activity).contains("MD5 hash matches"));
        typed.setText("5D41402ABC4B2A76B9719D911017C593");
        assertTrue(Host.texts(activity).contains("MD5 hash does not match"));
    }

    @Test
    public void retryAlarmRepeatsAtTheIntervalWhileADownloadIsDue() {
        SettingsActivity.sharedPrefs.edit().putBoolean("autoRetryOnIntervalPref", true)
                .putString("autoRetryIntervalPref", "15").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        DownloadHelper.scheduleRetryAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());

        Download failed = new Download();
        failed.urlPath = "http://127.0.0.1/x.bin";
        failed.status = DownloadStatus.DOWNLOAD_FAILED;
        DownloadQueue.downloads.add(failed);
        DownloadHelper.scheduleRetryAlarm(app);
        DownloadHelper.scheduleRetryAlarm(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(com.soltevo.android.tdb.service.TDBServiceAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        DownloadHelper.cancelRetryAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
