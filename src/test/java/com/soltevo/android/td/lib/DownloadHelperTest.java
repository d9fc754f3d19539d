/*
 * Robolectric tests of DownloadHelper covering two things. The first is the rename dialog's
 * auto-rename checkbox and the service intent its OK button sends. The second is the retry alarm,
 * which is scheduled only while DownloadQueue holds a download to retry. Each test runs on the
 * shared static state between Host.start and Host.reset, and reads started services and alarms
 * back from the Robolectric shadows.
 */
package com.soltevo.android.td.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        // A bare Activity is enough as the dialog's context; started services are recorded on the
        // application.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private void setExitMode(String mode) {
        SettingsActivity.sharedPrefs.edit().putString("exitPref", mode).commit();
    }

    /**
     * Returns the oldest startService intent not yet taken, removing it.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void renameDialogAutoRenamesAnExistingFileAndStartsUnderTheNewName() throws Exception {
        File dir = tmp.newFolder();
        // A file already there under the download's name makes the dialog open asking to
        // overwrite.
        new File(dir, "name.ext").createNewFile();
        Download download = new Download();
        download.urlPath = "http://127.0.0.1/name.ext";
        download.saveDirectory = dir.getPath();
        download.fileName = download.displayName = "name.ext";

        // Shown with a Handler on the main looper, as from the UI thread.
        DownloadHelper.showRenameDialog(download, activity, null, false, true, new Handler(Looper.getMainLooper()), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(1022);
        CheckBox autoRename = dialog.findViewById(1023);
        assertEquals("File Exists! Overwrite?", shadowOf(dialog).getTitle().toString());
        // Checking auto-rename fills in the first free numbered name and switches the title away
        // from the overwrite question.
        autoRename.performClick();
        assertEquals("name (001).ext", name.getText().toString());
        assertEquals("New File Name", shadowOf(dialog).getTitle().toString());

        new File(dir, "name (001).ext").createNewFile();
        // Unchecking restores the original name. Checking again skips the now-taken 001 and gives
        // 002, so a free name is searched anew on every check.
        autoRename.performClick();
        assertEquals("name.ext", name.getText().toString());
        autoRename.performClick();
        assertEquals("name (002).ext", name.getText().toString());

        // OK starts the service under the chosen name; idling lets the posted start run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = nextService();
        assertEquals(AppConfig.ACTION_URL, sent.getAction());
        // The service receives the name, the directory and the URL as separate extras.
        assertEquals("name (002).ext", sent.getStringExtra("filebasename"));
        assertEquals(dir.getPath(), sent.getStringExtra("localDir"));
        assertEquals(download.urlPath, sent.getStringExtra("url"));
    }

    @Test
    public void retryAlarmRepeatsAtTheIntervalWhileADownloadIsDue() {
        // The interval pref is in minutes, as the check below shows: 15 gives 15 × 60 × 1000 =
        // 900000 ms.
        SettingsActivity.sharedPrefs.edit().putBoolean("autoRetryOnIntervalPref", true)
                .putString("autoRetryIntervalPref", "15").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        DownloadHelper.scheduleRetryAlarm(app);
        // With no download due in the queue, nothing is scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        Download failed = new Download();
        failed.urlPath = "http://127.0.0.1/x.bin";
        failed.status = DownloadStatus.DOWNLOAD_FAILED;
        DownloadQueue.downloads.add(failed);
        // Scheduling twice replaces the alarm rather than adding another, so one alarm remains.
        DownloadHelper.scheduleRetryAlarm(app);
        DownloadHelper.scheduleRetryAlarm(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Elapsed-realtime wake-up, so wall-clock changes do not shift it and it can wake the
        // device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent targets TDBServiceAlarmReceiver.
        assertEquals(com.soltevo.android.tdb.service.TDBServiceAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Cancel removes the alarm even though the failed download is still in the queue.
        DownloadHelper.cancelRetryAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
