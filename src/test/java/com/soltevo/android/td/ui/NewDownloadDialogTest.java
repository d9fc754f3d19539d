/*
 * Drives the new-download dialog of DownloadActivity2 the way a link from another app reaches it.
 * Each test builds the activity from a VIEW or SEND intent, works its public fields (URL and path
 * fields, buttons, dialog), then checks files in a temporary folder, request counts on the
 * loopback TestServer, and the activities or services the shadow application recorded. Setup
 * points the remembered folder at the temporary folder and marks the version key, so the licence
 * dialog stays away unless a test removes that key. Downloads run in services that Host delivers
 * while the main looper runs in real time, so file checks poll with Host.runUntil instead of
 * asserting at once.
 */
package com.soltevo.android.td.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.tdbeta.config.TDBSettingsManagerActivity;
import com.soltevo.android.testing.Host;
import com.soltevo.android.testing.TestServer;
import com.soltevo.android.turbodownloaderbeta.R;
import com.soltevo.android.turbodownloaderbeta.TDBFileManagerActivity;
import com.soltevo.android.turbodownloaderbeta.TurboDownloaderBetaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-download dialog (DownloadActivity2) as a link from another app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class NewDownloadDialogTest {
    /**
     * JUnit makes and deletes these folders for each test, so a file written by one test never
     * meets another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private TestServer server;
    private File dir;
    /**
     * Holds the controller from the latest start call; the licence test needs it to hand a second
     * intent to the same activity with newIntent.
     */
    private ActivityController<DownloadActivity2> controller;
    /**
     * Fixed seeds make both bodies repeatable, and their sizes differ, so a file holding the wrong
     * body fails same().
     */
    private final byte[] bodyA = bytes(300_000, 1);
    private final byte[] bodyB = bytes(120_000, 2);

    @Before
    public void setUp() throws Exception {
        // Runs first because it resets the process-wide configuration, settings handle and
        // download queue that an earlier test left behind.
        Host.start();
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("dl");
        // lastDir makes the dialog propose the temporary folder, which is why expected paths read
        // dir + "/a.bin". commit writes synchronously, so the activity built next already sees
        // both values.
        prefs().edit().putString("lastDir", dir.getPath()).putBoolean(AppInfo.VERSION_KEY, true).commit();
        // The server binds a free loopback port; url() builds links with that port.
        server = new TestServer();
        server.put("/a.bin", bodyA);
        server.put("/b.bin", bodyB);
    }

    @After
    public void tearDown() throws Exception {
        // This flag is static, so clearing it here keeps the connections test from leaking into
        // later tests.
        AppConfig.lastFlag = false;
        // Host.reset comes before server.close, so downloads are paused and services destroyed
        // while the server still answers.
        Host.reset();
        server.close();
    }

    @Test
    public void viewLinkFillsDialogAndOkDownloadsThenOpensMainScreen() {
        // With progress shown, pressing OK is expected to open the main screen after the dialog
        // finishes.
        prefs().edit().putBoolean("showDownloadProgressPref", true).commit();
        DownloadActivity2 a = start(server.url("/a.bin"));
        assertEquals(server.url("/a.bin"), a.urlField.getText().toString());
        // The proposed path is the remembered folder plus the URL's last segment.
        assertEquals(dir + "/a.bin", a.localPathField.getText().toString());

        a.okButton.performClick();
        assertTrue(a.isFinishing());
        assertEquals(TurboDownloaderBetaActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The download runs on real threads inside a delivered service, so this polls for up to 30
        // s until the file matches bodyA byte for byte.
        assertTrue(Host.runUntil(30000, () -> same(new File(dir, "a.bin"), bodyA)));
    }

    @Test
    public void editedUrlAndPathDecideWhatAndWhere() throws Exception {
        DownloadActivity2 a = start(server.url("/a.bin"));
        a.urlField.setText(server.url("/b.bin"));
        // The name follows the URL, since the link named no file.
        assertEquals(dir + "/b.bin", a.localPathField.getText().toString());
        File other = tmp.newFolder("other");
        // An edited path overrides both the folder and the file name.
        a.localPathField.setText(other + "/c.bin");

        a.okButton.performClick();
        assertTrue(Host.runUntil(30000, () -> same(new File(other, "c.bin"), bodyB)));
        // Zero requests for a.bin show that only the edited URL was fetched, never the original
        // link.
        assertEquals(0, server.requests("/a.bin"));
        assertFalse(new File(dir, "b.bin").exists());
    }

    @Test
    public void linkThatNamesItsFileKeepsTheNameWhenUrlIsEdited() {
        // A SEND intent carries the link as text and the file name in the basename extra.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, server.url("/a.bin")).putExtra("basename", "my/na:me.bin");
        DownloadActivity2 a = start(send);
        // The '/' and ':' are dropped from the basename, so my/na:me.bin becomes myname.bin.
        assertEquals(dir + "/myname.bin", a.localPathField.getText().toString());
        a.urlField.setText(server.url("/b.bin"));
        // Because the link named its file, editing the URL leaves the name alone.
        assertEquals(dir + "/myname.bin", a.localPathField.getText().toString());
    }

    @Test
    public void browsePicksFolderAndSettingsOpensSettingsScreen() throws Exception {
        DownloadActivity2 a = start(server.url("/a.bin"));
        a.browseButton.performClick();
        Intent pick = nextActivity();
        assertEquals(TDBFileManagerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker receives the current folder under the same lastDir key.
        assertEquals(dir.getPath(), pick.getStringExtra("lastDir"));
        File other = tmp.newFolder("picked");
        // Feeds back the picker's answer carrying currDir. The dialog keeps the file name, swaps
        // in the folder and stores it as the last folder.
        shadowOf(a).receiveResult(pick, 10001, new Intent().putExtra("currDir", other.getPath()));
        assertEquals(other + "/a.bin", a.localPathField.getText().toString());
        assertEquals(other.getPath(), SettingsActivity.getLastDir(a));

        a.settingsButton.performClick();
        assertEquals(TDBSettingsManagerActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void connectionsButtonSetsCountAndImage() {
        // Set before start so the activity is built with the flag on; tearDown clears it.
        AppConfig.lastFlag = true;
        DownloadActivity2 a = start(server.url("/a.bin"));
        assertNotNull(a.connsButton);
        a.connsButton.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list offers one entry per allowed chunk count, maxChunks in all.
        assertEquals(AppConfig.maxChunks, list.getListView().getCount());
        // Index 2 is the third entry, so the stored chunk count becomes 3 and the button's
        // background is the num3 drawable.
        shadowOf(list).clickOnItem(2);
        assertEquals(3, SettingsActivity.getNumChunks(a));
        assertEquals(R.drawable.num3, shadowOf(a.connsButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void dontShowAgainThenNextLinkStartsAtOnce() {
        DownloadActivity2 a = start(server.url("/a.bin"));
        a.dontShowAgainCheckBox.performClick();
        // Ticking the box turns the prompt setting off at once, before the dialog is closed.
        assertFalse(SettingsActivity.isPrompt(a));
        a.cancelButton.performClick();

        DownloadActivity2 b = start(server.url("/b.bin"));
        // With the prompt off, the next link builds no dialog: the activity finishes itself and
        // the download starts directly.
        assertNull(b.dialog);
        assertTrue(b.isFinishing());
        assertTrue(Host.runUntil(30000, () -> same(new File(dir, "b.bin"), bodyB)));
    }

    @Test
    public void existingFileIsRenamedOrAskedAboutByOverwriteSetting() throws Exception {
        byte[] old = bytes(10, 3);
        Files.write(new File(dir, "a.bin").toPath(), old);
        // Under this pair of settings a clash must end in a numbered copy while the old file is
        // kept, as the checks below show.
        prefs().edit().putString("overwritePref", "3").putString("prioPref", "1").commit();
        start(server.url("/a.bin")).okButton.performClick();
        assertTrue(Host.runUntil(30000, () -> same(new File(dir, "a (001).bin"), bodyA)));
        assertArrayEquals(old, Files.readAllBytes(new File(dir, "a.bin").toPath()));

        // Under the second pair, the same clash must raise the overwrite question instead.
        prefs().edit().putString("overwritePref", "1").putString("prioPref", "3").commit();
        DownloadActivity2 b = start(server.url("/a.bin"));
        b.okButton.performClick();
        // texts walks every window, so the question is found in the dialog shown above the
        // activity.
        assertTrue(Host.texts(b).contains("File Exists! Overwrite?"));
    }

    @Test
    public void cancelAndBackCloseWithoutDownloading() {
        DownloadActivity2 a = start(server.url("/a.bin"));
        a.cancelButton.performClick();
        assertTrue(a.isFinishing());
        DownloadActivity2 b = start(server.url("/a.bin"));
        // Back is pressed on the dialog window; the activity must finish as it does with cancel.
        b.dialog.onBackPressed();
        assertTrue(b.isFinishing());
        // No queued service intent and no request together show that neither way of closing
        // started a download.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, server.requests("/a.bin"));
    }

    @Test
    public void httpsOffersInstallAndMalformedUrlShowsUsage() {
        DownloadActivity2 a = start(server.url("/a.bin"));
        a.urlField.setText("https://127.0.0.1/a.bin");
        a.okButton.performClick();
        assertTrue(Host.texts(a).contains("HTTPS links Not Supported"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper briefly before the started activity is read.
        Host.run(50);
        // The started activity's data string is the pro app link.
        assertEquals(AppConfig.proAppUrl, nextActivity().getDataString());

        a.urlField.setText("not a link");
        a.okButton.performClick();
        assertTrue(Host.texts(a).contains("URL is empty or invalid"));
        // An invalid URL leaves the dialog open and starts no service.
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void licenceShownOnceThenWaitingLinkReplayed() {
        // Without the version key, the first start shows the licence.
        prefs().edit().remove(AppInfo.VERSION_KEY).commit();
        DownloadActivity2 a = start(server.url("/a.bin"));
        // A frequency of exactly 1 checks that the licence is shown once, not stacked.
        assertEquals(1, Collections.frequency(Host.texts(a), "License Agreement"));
        // The download dialog waits until the licence is accepted.
        assertNull(a.dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertNotNull(a.dialog);
        assertEquals(server.url("/a.bin"), a.urlField.getText().toString());
        // Once accepted, a further link to the open screen is handled too.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/b.bin"))));
        assertEquals(server.url("/b.bin"), a.urlField.getText().toString());
        a.cancelButton.performClick();

        DownloadActivity2 b = start(server.url("/b.bin"));
        // Acceptance stored the key, so a fresh activity skips the licence and shows the dialog
        // directly.
        assertFalse(Host.texts(b).contains("License Agreement"));
        assertNotNull(b.dialog);
    }

    private DownloadActivity2 start(String url) {
        // A plain URL arrives as a VIEW intent with the link as its data.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private DownloadActivity2 start(Intent intent) {
        // The explicit class routes the intent to DownloadActivity2 whatever its action.
        intent.setClass(app, DownloadActivity2.class);
        // setup takes the activity through create, start and resume, so its dialog exists before
        // the test looks.
        controller = Robolectric.buildActivity(DownloadActivity2.class, intent).setup();
        DownloadActivity2 a = controller.get();
        // A short real-time run lets posted work and any first service intents happen before the
        // test checks.
        Host.run(50);
        return a;
    }

    private Intent nextActivity() {
        // Takes the oldest recorded started activity off the queue, so successive calls see later
        // activities in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static boolean same(File f, byte[] body) {
        try {
            // Comparing lengths first avoids reading a file that is still growing; a missing file
            // yields false through the catch, so polling simply goes on.
            return f.length() == body.length && java.util.Arrays.equals(Files.readAllBytes(f.toPath()), body);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] bytes(int n, long seed) {
        // The same n and seed always give the same bytes.
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }
}
