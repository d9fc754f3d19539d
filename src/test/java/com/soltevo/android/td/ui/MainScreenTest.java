/*
 * Drives the launcher screen, TurboDownloaderBetaActivity, through a single download against a
 * loopback TestServer. It covers a typed or handed-in link, start and stop on the middle button,
 * pause, resume, restart, renaming on a name clash, opening the saved file, and the checksum, help
 * and exit menus. setUp clears the static DownloadActivity.download and stores a fresh temporary
 * dir as lastDir. The helpers chain: start builds the screen, runningScreen serves a throttled
 * body and waits for bytes to flow, and pause confirms the stop dialog and waits for "Paused".
 * Saved files are read back and compared byte for byte with the served body.
 */
package com.soltevo.android.td.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.common.MenuAction;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.SegmentedDownloadProgressBar;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.testing.Host;
import com.soltevo.android.tdbeta.config.TDBSettingsManagerActivity;
import com.soltevo.android.testing.TestServer;
import com.soltevo.android.turbodownloaderbeta.TDBFileManagerActivity;
import com.soltevo.android.turbodownloaderbeta.TurboDownloaderBetaActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher: one download typed or handed in, run, paused, resumed and opened. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private TestServer server;
    private File dir;
    /**
     * 400,000 bytes of a repeating a..z cycle, so index 27 holds 'b'. The same array backs every
     * path the tests serve.
     */
    private final byte[] body = bytes(400_000);

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Cleared because running() and the status checks read this static; a download left by an
        // earlier test would satisfy them too early.
        DownloadActivity.download = null;
        dir = tmp.newFolder("dl");
        // lastDir decides the default save folder, which is why the path checks expect dir
        // followed by "/file.txt".
        prefs().edit().putString("lastDir", dir.getPath()).putBoolean(AppInfo.VERSION_KEY, true).commit();
        server = new TestServer();
        // Served unthrottled unless a test throttles this path itself.
        server.put("/file.txt", body);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
        server.close();
    }

    @Test
    public void typedUrlDownloadsAndOpensWithMimeType() throws Exception {
        // Throttled so the speed and size labels can be seen mid-transfer before "Complete"
        // replaces them.
        server.throttle("/file.txt", 200_000);
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        a.urlText.setText(server.url("/file.txt"));
        // The save path is filled from the URL as soon as the text is set, before any button is
        // pressed.
        assertEquals(dir + "/file.txt", a.localPathEdit.getText().toString());
        assertFalse(a.openButton.isEnabled());

        a.downloadMiddleButton.performClick();
        // While it runs: speed and size move, the bar shows the bytes read so far.
        assertTrue(Host.runUntil(10000, () -> a.speedText.getText().toString().contains("/sec")
                && a.sizeText.getText().toString().contains(" / ")));
        // Reads the progress bar's private segments list by reflection; it must hold entries while
        // bytes arrive.
        assertFalse(segments(a).isEmpty());
        assertTrue(Host.runUntil(30000, () -> "Complete".equals(a.speedText.getText().toString())));
        assertArrayEquals(body, read(new File(dir, "file.txt")));
        assertTrue(a.timeText.getText().toString().startsWith("Time: "));
        assertTrue(a.openButton.isEnabled());

        // The open intent must be a view of the saved file with the text/plain type.
        a.openButton.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        assertEquals(new File(dir, "file.txt").getPath(), open.getData().getPath());
    }

    @Test
    public void stopButtonPausesAndDownloadAgainResumes() {
        server.throttle("/file.txt", 60_000);
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        a.urlText.setText(server.url("/file.txt"));
        a.downloadMiddleButton.performClick();
        assertTrue(Host.runUntil(10000, () -> running()));

        // Pressing the button again while the download runs asks before stopping; the positive
        // button pauses.
        a.downloadMiddleButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes, Pause", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(10000, () -> "Paused".equals(a.speedText.getText().toString())));
        assertEquals(DownloadStatus.DOWNLOAD_PAUSED, DownloadActivity.download.status);
        // The URL field is editable again once the download is paused.
        assertTrue(a.urlText.isEnabled());

        // The throttle is set to 0 before resuming, so the rest of the body arrives within the
        // wait below.
        server.throttle("/file.txt", 0);
        a.downloadMiddleButton.performClick();
        // The prompt shows the file's base name, a newline, then the question. Its negative button
        // resumes.
        assertTrue(Host.texts(a).contains(new File(DownloadActivity.download.fileName).getName()
                + "\nFound previous download, Restart or Resume?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(30000, () -> "Complete".equals(a.speedText.getText().toString())));
        assertArrayEquals(body, read(new File(dir, "file.txt")));
    }

    @Test
    public void restartStartsAgainAndCancelStopsWhenPauseIsOff() {
        server.throttle("/file.txt", 60_000);
        // Set before the screen starts so the activity reads it. With this value the positive
        // answer below restarts the download.
        prefs().edit().putString("overwritePref", "2").commit();
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        a.urlText.setText(server.url("/file.txt"));
        a.downloadMiddleButton.performClick();
        assertTrue(Host.runUntil(10000, () -> running()));
        pause(a);

        a.downloadMiddleButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(10000, () -> running()));

        // With pausing turned off, the stop dialog offers "Yes, Cancel" and the download ends
        // CANCELED instead of PAUSED.
        prefs().edit().putBoolean("enablePausePref", false).commit();
        a.downloadMiddleButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes, Cancel", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(10000, () -> "Canceled".equals(a.speedText.getText().toString())));
        assertEquals(DownloadStatus.DOWNLOAD_CANCELED, DownloadActivity.download.status);
    }

    @Test
    public void restartUnderANewNameFetchesTheFileFromTheStart() {
        TurboDownloaderBetaActivity a = runningScreen("/file.txt");
        pause(a);

        server.throttle("/file.txt", 0);
        a.downloadMiddleButton.performClick();
        // Restarting with the partial file.txt already on disk brings up the overwrite dialog,
        // which lets the download go to a new name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(10000, () -> Host.texts(a).contains("File Exists! Overwrite?")));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("fresh.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(30000, () -> "Complete".equals(a.speedText.getText().toString())));
        assertArrayEquals(body, read(new File(dir, "fresh.txt")));
    }

    @Test
    public void existingFileAsksForNewNameAndDownloadsToIt() throws Exception {
        // The old contents must survive: the download goes to the chosen new name, and file.txt is
        // checked for "old" at the end.
        Files.write(new File(dir, "file.txt").toPath(), "old".getBytes());
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        a.urlText.setText(server.url("/file.txt"));
        a.downloadMiddleButton.performClick();

        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File Exists! Overwrite?", shadowOf(rename).getTitle().toString());
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("file.txt", name.getText().toString());
        name.setText("mine.txt");
        // Editing the proposed name changes the dialog title from the overwrite question to "New
        // File Name".
        assertEquals("New File Name", shadowOf(rename).getTitle().toString());
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Host.runUntil(30000, () -> "Complete".equals(a.speedText.getText().toString())));
        assertArrayEquals(body, read(new File(dir, "mine.txt")));
        assertArrayEquals("old".getBytes(), read(new File(dir, "file.txt")));
    }

    @Test
    public void linksFromOtherAppsFillTheScreen() {
        ActivityController<TurboDownloaderBetaActivity> c = start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/file.txt"))));
        TurboDownloaderBetaActivity a = c.get();
        assertEquals(server.url("/file.txt"), a.urlText.getText().toString());
        assertEquals(dir + "/file.txt", a.localPathEdit.getText().toString());

        // An https link is refused with a toast and leaves the URL already on screen in place.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/x.bin")));
        Host.run(100);
        assertEquals("HTTPS protocol not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(server.url("/file.txt"), a.urlText.getText().toString());

        // With "always resolve" on, the server's file name fills the path.
        prefs().edit().putBoolean("alwaysResolveInfoPref", true).commit();
        // Serves other.bin with a Content-Disposition header naming real.bin, which the resolve
        // setting turns into the save path.
        server.put("/other.bin", body, "attachment; filename=\"real.bin\"", true);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("/other.bin"));
        c.newIntent(send);
        assertEquals(server.url("/other.bin"), a.urlText.getText().toString());
        assertTrue(Host.runUntil(10000, () -> (dir + "/real.bin").equals(a.localPathEdit.getText().toString())));
        // That name is the link's own: a link typed next is named after itself.
        a.urlText.setText(server.url("/a.bin"));
        assertEquals(dir + "/a.bin", a.localPathEdit.getText().toString());
        c.newIntent(send);
        assertTrue(Host.runUntil(10000, () -> (dir + "/real.bin").equals(a.localPathEdit.getText().toString())));

        // A link while a download is paused asks first; OK takes the new link.
        server.throttle("/other.bin", 60_000);
        a.downloadMiddleButton.performClick();
        assertTrue(Host.runUntil(10000, () -> running()));
        pause(a);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/file.txt"))));
        Host.run(100);
        // The paused prompt names real.bin, and the URL stays unchanged until OK is pressed.
        assertTrue(Host.texts(a).contains("real.bin\nFound previous download paused, do you want to ignore?"));
        assertEquals(server.url("/other.bin"), a.urlText.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(server.url("/file.txt"), a.urlText.getText().toString());
    }

    @Test
    public void browseFillsPathAndSettingsOpenSettings() throws Exception {
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        a.urlText.setText(server.url("/file.txt"));
        a.browseButton.performClick();
        // Browse starts the folder picker for a result and hands it the current lastDir.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TDBFileManagerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(dir.getPath(), picker.intent.getStringExtra("lastDir"));
        File other = tmp.newFolder("other");
        // The answer carries currDir set to a new folder. The file name is kept and only the
        // folder part of the path changes.
        shadowOf(a).receiveResult(picker.intent, 10001, new Intent().putExtra("currDir", other.getPath()));
        assertEquals(other + "/file.txt", a.localPathEdit.getText().toString());

        a.settingsButton.performClick();
        assertEquals(TDBSettingsManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        RoboMenu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(MenuAction.SETTINGS.ordinal()).getTitle().toString());
        shadowOf(a).clickMenuItem(MenuAction.SETTINGS.ordinal());
        assertEquals(TDBSettingsManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksumAndHelpFromTheMenu() throws Exception {
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        // The help dialog is dismissed so the checksum dialog is the latest one later on.
        shadowOf(a).clickMenuItem(MenuAction.HELP.ordinal());
        assertTrue(Host.texts(a).contains("Instructions"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        RoboMenu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        // The checksum item is absent until a download has completed.
        assertEquals(null, menu.findItem(MenuAction.CHECK_MD5_HASH.ordinal()));
        a.urlText.setText(server.url("/file.txt"));
        a.downloadMiddleButton.performClick();
        assertTrue(Host.runUntil(30000, () -> "Complete".equals(a.speedText.getText().toString())));
        menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        assertEquals("Checksum", menu.findItem(MenuAction.CHECK_MD5_HASH.ordinal()).getTitle().toString());

        shadowOf(a).clickMenuItem(MenuAction.CHECK_MD5_HASH.ordinal());
        assertTrue(Host.runUntil(10000, () -> Host.texts(a).contains("Validate MD5 Hash")));
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        // BigInteger drops leading zero bytes, and %032X pads the hex back to 32 uppercase digits,
        // so a digest starting with byte 00 still gives "00…".
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        assertTrue(Host.texts(a).contains(md5));
        ((EditText) check.findViewById(1023)).setText("0123");
        assertTrue(Host.texts(a).contains("MD5 hash does not match"));
        ((EditText) check.findViewById(1023)).setText(md5.toLowerCase());
        assertTrue(Host.texts(a).contains("MD5 hash matches"));
    }

    @Test
    public void exitAndBackFollowTheExitSetting() {
        // Keep running in the background (the default): Back only hides the screen.
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        // With the default exit setting, Back only moves the task to the back.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());

        // Ask, then exit: Exit while a download runs asks first; Yes pauses it and leaves.
        prefs().edit().putString("exitPref", "1").commit();
        TurboDownloaderBetaActivity b = runningScreen("/file.txt");
        // With exitPref "1", Quit during a download asks first, and the task stays in front until
        // Yes is pressed; Yes pauses the download and leaves.
        shadowOf(b).clickMenuItem(MenuAction.QUIT.ordinal());
        assertTrue(Host.texts(b).contains("Exit?"));
        assertFalse(shadowOf(b).isTaskMovedToBack());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(10000, () -> shadowOf(b).isTaskMovedToBack()));
        assertTrue(Host.runUntil(10000, () -> DownloadActivity.download.status == DownloadStatus.DOWNLOAD_PAUSED));

        // Pause all and exit: Back while a download runs pauses it without asking, then leaves.
        prefs().edit().putString("exitPref", "2").commit();
        TurboDownloaderBetaActivity c = runningScreen("/other.bin");
        // With exitPref "2", Back pauses the running download without a dialog and then moves the
        // task to the back.
        c.onBackPressed();
        assertTrue(Host.runUntil(10000, () -> shadowOf(c).isTaskMovedToBack()));
        assertEquals(DownloadStatus.DOWNLOAD_PAUSED, DownloadActivity.download.status);
    }

    /** Stop, then "Yes, Pause". */
    private static void pause(TurboDownloaderBetaActivity a) {
        a.downloadMiddleButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(10000, () -> "Paused".equals(a.speedText.getText().toString())));
    }

    /**
     * Also serves path itself, which is how "/other.bin" exists in the exit test; the throttle
     * keeps the download running while the test acts on it.
     */
    private TurboDownloaderBetaActivity runningScreen(String path) {
        server.put(path, body);
        server.throttle(path, 60_000);
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        a.urlText.setText(server.url(path));
        a.downloadMiddleButton.performClick();
        assertTrue(Host.runUntil(10000, () -> running()));
        return a;
    }

    @Test
    public void reopenedScreenShowsTheRunningDownload() {
        TurboDownloaderBetaActivity a = runningScreen("/file.txt");
        String url = a.urlText.getText().toString();
        // The download lives in a static, so a new screen shows its URL locked and lets it run to
        // completion.
        a.finish();
        TurboDownloaderBetaActivity b = start(new Intent()).get();
        assertEquals(url, b.urlText.getText().toString());
        assertFalse(b.urlText.isEnabled());
        assertEquals(DownloadStatus.DOWNLOAD_RUNNING, DownloadActivity.download.status);
        assertTrue(Host.runUntil(30000, () -> "Complete".equals(b.speedText.getText().toString())));
        assertArrayEquals(body, read(new File(dir, "file.txt")));
    }

    @Test
    public void closedScreensTakeNoBroadcastAndALateFailureMessage() {
        // After destroy the screen must have no receiver left for ACTION_DOWNLOAD_STARTED.
        start(new Intent()).pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AppConfig.ACTION_DOWNLOAD_STARTED)));

        // The download list closed: a failure message that comes after it is taken without a crash.
        Robolectric.buildActivity(DownloadListActivity.class).setup().pause().stop().destroy();
        // A message built by hand is passed straight to the list's handler after the list is
        // destroyed; the test passes as long as nothing throws.
        Message failed = new Message();
        failed.getData().putInt("message_type", 1021);
        failed.getData().putString("errStr", "Not Found");
        DownloadListActivity.handler.handleMessage(failed);
    }

    @Test
    public void rotationShowsTheButtonOfEachOrientation() {
        ActivityController<TurboDownloaderBetaActivity> c = start(new Intent());
        TurboDownloaderBetaActivity a = c.get();
        assertEquals(View.VISIBLE, a.downloadMiddleButton.getVisibility());
        assertEquals(View.GONE, a.downloadRightButton.getVisibility());
        // Changing qualifiers and then calling configurationChange keeps the same instance, so the
        // activity applies the new orientation itself: landscape shows the right button, portrait
        // the middle one.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(a == c.get());
        assertEquals(View.GONE, a.downloadMiddleButton.getVisibility());
        assertEquals(View.VISIBLE, a.downloadRightButton.getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(View.VISIBLE, a.downloadMiddleButton.getVisibility());
        assertEquals(View.GONE, a.downloadRightButton.getVisibility());
    }

    @Test
    public void emptyOrWrongInputGivesTheMessages() {
        TurboDownloaderBetaActivity a = start(new Intent()).get();
        // An empty URL and an ftp URL both give the invalid dialog; https gets its own dialog.
        a.downloadMiddleButton.performClick();
        assertTrue(Host.texts(a).contains("URL is empty or invalid"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        a.urlText.setText("ftp://127.0.0.1/file.txt");
        a.downloadMiddleButton.performClick();
        assertTrue(Host.texts(a).contains("URL is empty or invalid"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        a.urlText.setText("https://127.0.0.1/file.txt");
        a.downloadMiddleButton.performClick();
        assertTrue(Host.texts(a).contains("HTTPS links Not Supported"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        a.urlText.setText(server.url("/file.txt"));
        // An empty save path gives a toast, and no request ever reaches the server.
        a.localPathEdit.setText("");
        a.downloadMiddleButton.performClick();
        Host.run(100);
        assertEquals("Please Choose/Enter a Save Path", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("/file.txt"));
    }

    @Test
    public void serverErrorShowsFailureAndLinkWhileRunningIsRefused() {
        server.fail("/gone.bin", 404, "Not Found");
        ActivityController<TurboDownloaderBetaActivity> c = start(new Intent());
        TurboDownloaderBetaActivity a = c.get();
        a.urlText.setText(server.url("/gone.bin"));
        a.downloadMiddleButton.performClick();
        // A 404 ends as "Failed", with the open button disabled and the URL editable again.
        assertTrue(Host.runUntil(15000, () -> "Failed".equals(a.speedText.getText().toString())));
        assertTrue(Host.texts(a).contains("Download failed"));
        assertFalse(a.openButton.isEnabled());
        assertTrue(a.urlText.isEnabled());

        server.throttle("/file.txt", 60_000);
        a.urlText.setText(server.url("/file.txt"));
        a.downloadMiddleButton.performClick();
        assertTrue(Host.runUntil(10000, () -> running()));
        // A link arriving while another download runs is refused with a toast, and the URL stays
        // unchanged.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/other.bin"))));
        Host.run(100);
        assertEquals("Another Download is in Progress!", ShadowToast.getTextOfLatestToast());
        assertEquals(server.url("/file.txt"), a.urlText.getText().toString());
    }

    /**
     * Requires bytesRead above zero as well, so the running status alone does not pass before the
     * first bytes arrive.
     */
    private static boolean running() {
        Download d = DownloadActivity.download;
        return d != null && d.status == DownloadStatus.DOWNLOAD_RUNNING && d.bytesRead > 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> segments(DownloadActivity a) throws Exception {
        // Reads the private field by reflection, so the test depends on the field keeping the name
        // "segments".
        Field f = SegmentedDownloadProgressBar.class.getDeclaredField("segments");
        f.setAccessible(true);
        return (List<Object>) f.get(a.progressBar);
    }

    private ActivityController<TurboDownloaderBetaActivity> start(Intent intent) {
        // Setting the class makes VIEW and SEND intents start this activity; the short run
        // afterwards lets the startup work finish.
        intent.setClass(app, TurboDownloaderBetaActivity.class);
        ActivityController<TurboDownloaderBetaActivity> c = Robolectric.buildActivity(TurboDownloaderBetaActivity.class, intent).setup();
        Host.run(100);
        return c;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) ('a' + i % 26);
        return b;
    }

    /**
     * Answers null when the file is missing or cannot be read, so assertArrayEquals fails instead
     * of throwing an IOException.
     */
    private static byte[] read(File f) {
        try {
            return f.exists() ? Files.readAllBytes(f.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
