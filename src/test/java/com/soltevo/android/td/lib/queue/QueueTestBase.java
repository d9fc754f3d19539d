/*
 * Runs downloads through the real queue service against a loopback TestServer, so subclasses can
 * check saved bytes, statuses and requests. setUp starts Host, shortens
 * AppConfig.updateIntervalMs, builds a plain Activity to send from, starts the server and makes a
 * temporary download folder. Subclasses start downloads with start, resumeStored or startPaused,
 * then poll with Host.runUntil through await and awaitStored. tearDown nulls the static
 * DownloadQueue lists and restores the interval, because those statics outlive a single test.
 */
package com.soltevo.android.td.lib.queue;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.testing.Host;
import com.soltevo.android.testing.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sends downloads to the real service the way the screens send them, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public abstract class QueueTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    Activity activity;
    TestServer server;
    File dir;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Set to 100 ms for the test and put back to 1000 ms in tearDown, since the value is
        // static and shared by every test.
        AppConfig.updateIntervalMs = 100L;
        // Downloads are sent from this activity, the way a screen would send them.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new TestServer();
        dir = tmp.newFolder("dl");
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
        server.close();
        // The queue lists are static, so nulling them keeps this test's downloads out of the next
        // test's load.
        DownloadQueue.downloads = null;
        DownloadQueue.items = null;
        AppConfig.updateIntervalMs = 1000L;
    }

    /**
     * Seeding with the size makes equal sizes give equal bytes, so a test can call body(100000)
     * twice and compare the results.
     */
    static byte[] body(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    void set(String key, String value) {
        SettingsActivity.sharedPrefs.edit().putString(key, value).commit();
    }

    void set(String key, boolean value) {
        SettingsActivity.sharedPrefs.edit().putBoolean(key, value).commit();
    }

    /** Creates the download as the main screen does and sends it to the service. */
    Download start(String path, String name) {
        // The connection count comes from the current settings, so a test that sets numChunkPref
        // first changes what this builds.
        Download d = new Download(app, dir.getPath(), name, SettingsActivity.getNumChunks(app), server.url(path),
                DownloadStatus.DOWNLOAD_PENDING, null, -1, 0L, 0, false, AppConfig.enablePersistentState, "", "D");
        DownloadHelper.startDownload(activity, d, false);
        // Sending to the service is asynchronous, so this waits up to 5 s for the queue to hold
        // the download. It then returns the queue's instance, which is the one tests watch.
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(d) != null));
        return DownloadQueue.find(d);
    }

    /** Stores the download, loads the list as a new process does, and resumes it from there. */
    Download resumeStored(Download d) {
        // The first load prepares the queue before the save. The second load rebuilds the list
        // from the store, so the download that resumes is the one read back.
        DownloadQueue.load(app);
        DownloadQueue.store.save(d);
        DownloadQueue.load(app);
        Download stored = DownloadQueue.find(d);
        DownloadHelper.startDownloadAction(app, stored, false);
        return stored;
    }

    /** Starts the download and pauses it once some bytes are in. */
    Download startPaused(String path, String name) {
        Download d = start(path, name);
        // Waiting for more than 20000 bytes makes the pause land mid-transfer rather than before
        // any data.
        assertTrue(Host.runUntil(10000, () -> d.bytesRead > 20000));
        DownloadHelper.sendPauseAction(activity, d);
        assertTrue(await(d, DownloadStatus.DOWNLOAD_PAUSED));
        return d;
    }

    boolean await(Download d, DownloadStatus status) {
        // Returns false after 20 s instead of throwing, so the caller's assertTrue reports the
        // timeout.
        return Host.runUntil(20000, () -> d.status == status);
    }

    /** Waits for the store to hold this status for the download: it is stored just after it is set. */
    boolean awaitStored(Download d, DownloadStatus status) {
        // Reads the whole store on every poll and matches by seqId, because the stored record is a
        // separate object from d.
        return Host.runUntil(5000, () -> DownloadQueue.store.loadAll(app).stream()
                .anyMatch(s -> s.seqId == d.seqId && s.status == status));
    }

    byte[] saved(Download d) throws Exception {
        return Files.readAllBytes(new File(d.getFilePath()).toPath());
    }
}
