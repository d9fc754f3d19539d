/*
 * Checks edge cases of the download queue against the loopback server: an unnamed served body, a
 * server-given file name, form-data POSTs, HTTP errors with their retries, and uploads. Each test
 * sets server routes with put, fail or throttle and changes settings through set. It then starts
 * work with the base-class helpers and asserts on the saved bytes, the server's request counts and
 * the bodies it received.
 */
package com.soltevo.android.td.lib.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.tdb.service.TDBNetworkChangeReceiver;
import com.soltevo.android.tdb.service.TDBServiceAlarmReceiver;
import com.soltevo.android.testing.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Servers without length or with a name, errors and their retries, the OkHttp path, uploads. */
@RunWith(RobolectricTestRunner.class)
public class RetryAndUploadTest extends QueueTestBase {

    @Test
    public void noLengthANamedFileAndTheOkHttpPath() throws Exception {
        byte[] body = body(150000);
        // Served with no disposition name. After completion, contentLength must still equal the
        // 150000 bytes actually read.
        server.put("/n", body, null, false);
        set("numChunkPref", "4");
        Download d = start("/n", "n.bin");
        assertTrue(await(d, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(d));
        assertEquals(body.length, d.contentLength);
        set(AppConfig.connModePrefKey, false);
        Download m = start("/n", "m.bin");
        assertTrue(await(m, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(m));
        set(AppConfig.connModePrefKey, true);

        // connection type 2: OkHttp's own request path, which also takes the name the server gives
        set("enableOkHttpConnectionTypePref", "2");
        server.put("/named", body, "attachment; filename=\"served.bin\"", true);
        // Throttling keeps the transfer slow enough that a partial byte count can be seen before
        // it completes.
        server.throttle("/named", 100000);
        Download o = start("/named", "asked.bin");
        assertTrue(Host.runUntil(10000, () -> o.bytesRead > 0 && o.bytesRead < body.length));
        assertTrue(await(o, DownloadStatus.DOWNLOAD_COMPLETED));
        // The name the server sends replaces the requested asked.bin, both in fileName and in the
        // file written to dir.
        assertEquals("served.bin", o.fileName);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "served.bin").toPath()));
    }

    /** A stored download with form data, resumed from the list: its request is a POST of those fields. */
    @Test
    public void aStoredDownloadWithFormDataPostsItOnBothStacks() throws Exception {
        // The same stored download runs on connection types 1 and 2. Each uses its own path and
        // file so that lastPost and the saved bytes don't mix between stacks.
        for (String stack : new String[]{"1", "2"}) {
            set("enableOkHttpConnectionTypePref", stack);
            Download d = new Download(app, dir.getPath(), "form" + stack + ".txt", 1, server.url("/form" + stack),
                    DownloadStatus.DOWNLOAD_PAUSED, null, -1, 0L, 0, false, true, "", "D");
            // The quoted, comma-separated fields come out as a=1&b=é: quotes removed, fields
            // joined with &, and é sent as its UTF-8 bytes.
            d.extraInfo = "\"a=1\",\"b=é\"";
            Download q = resumeStored(d);
            assertTrue(await(q, DownloadStatus.DOWNLOAD_COMPLETED));
            assertEquals("a=1&b=é", new String(server.lastPost("/form" + stack), StandardCharsets.UTF_8));
            assertTrue(server.lastPostType("/form" + stack).startsWith("application/x-www-form-urlencoded"));
            // The server answers the POST with the body OK, which becomes the saved file.
            assertEquals("OK", new String(saved(q), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aServerErrorFailsWithItsMessageAndIsRetriedUpToTheTrialsSetting() throws Exception {
        // Every request to /e gets 404 with this reason, and the error message must carry both.
        server.fail("/e", 404, "Not There");
        set("autoRetryTrialsPref", "3");
        set("autoRetryOnIntervalPref", true);
        Download d = start("/e", "e.bin");
        assertTrue(await(d, DownloadStatus.DOWNLOAD_FAILED));
        assertTrue(d.errorMessage, d.errorMessage.contains("404") && d.errorMessage.contains("Not There"));
        // The first failure makes only one request; retries wait for the alarm.
        assertEquals(1, server.requests("/e"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With interval retry on, a failed download leads to an alarm being scheduled.
        assertTrue(Host.runUntil(5000, () -> shadowOf(am).getNextScheduledAlarm() != null));

        // the alarm fires: the queue retries until the 3 trials are used up, then stops
        new TDBServiceAlarmReceiver().onReceive(app, new Intent());
        // With 3 trials the count goes 1 initial attempt + 3 retries = 4, ending failed. The
        // server count of 4 below confirms it.
        assertTrue(Host.runUntil(20000, () -> d.autoRetryTrials == 4 && d.status == DownloadStatus.DOWNLOAD_FAILED));
        // Running one more second shows that no fifth request follows once the trials are used up.
        Host.run(1000);
        assertEquals(4, server.requests("/e"));
        assertFalse(DownloadQueue.hasPendingDownloads(app, true));
        // A later alarm does nothing, because no download is pending any more.
        new TDBServiceAlarmReceiver().onReceive(app, new Intent());
        Host.run(500);
        assertEquals(4, server.requests("/e"));
    }

    @Test
    public void theNetworkComingBackRetriesOnlyAsTheSettingsAllow() throws Exception {
        server.fail("/w", 500, "Busy");
        set("autoRetryTrialsPref", "5");
        set("autoRetryWhenInternetAvailPref", true);
        Download d = start("/w", "w.bin");
        assertTrue(await(d, DownloadStatus.DOWNLOAD_FAILED));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When a mobile connection is reported, the receiver makes no new request, and the count
        // stays at 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new TDBNetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(500);
        assertEquals(1, server.requests("/w"));

        // The route now serves data, so a retry on Wi-Fi can complete.
        server.put("/w", body(100000));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new TDBNetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(d, DownloadStatus.DOWNLOAD_COMPLETED));
        // The same seeded size regenerates the same bytes the server was given.
        assertArrayEquals(body(100000), saved(d));
    }

    @Test
    public void anUploadPostsTheFileAsMultipartAndCompletes() throws Exception {
        byte[] content = body(70000);
        File local = new File(dir, "up.bin");
        Files.write(local.toPath(), content);
        // The boolean passed as true here is what makes the queued copy report isUpload.
        Download u = new Download(app, dir.getPath(), "up.bin", 1, server.url("/up"), DownloadStatus.DOWNLOAD_PENDING,
                null, -1, 0L, 0, true, AppConfig.enablePersistentState, "", "U");
        u.uploadUrl = server.url("/up");
        DownloadHelper.startDownload(activity, u, false);
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(u) != null));
        Download q = DownloadQueue.find(u);
        assertTrue(q.isUpload);
        assertTrue(await(q, DownloadStatus.DOWNLOAD_COMPLETED));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected body has one part: the boundary line, a disposition whose filename is the
        // full local path, a blank line, the raw file bytes and the closing boundary.
        expected.write(("--*****++++++************++++++++++++\r\nContent-Disposition: form-data; name=\"file\";filename=\""
                + local.getPath() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        expected.write(content);
        expected.write("\r\n--*****++++++************++++++++++++--".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), server.lastPost("/up"));
        assertTrue(q.responseBody.startsWith("OK"));

        // two connections side by side: the first posts only its half, though it is no whole number of buffers
        set("numChunkPref", "2");
        set(AppConfig.connModePrefKey, false);
        Download two = new Download(app, dir.getPath(), "up.bin", 2, server.url("/up2"), DownloadStatus.DOWNLOAD_PENDING,
                null, -1, 0L, 0, false, AppConfig.enablePersistentState, "", "U");
        two.uploadUrl = server.url("/up2");
        DownloadHelper.startDownload(activity, two, false);
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(two) != null));
        assertTrue(await(DownloadQueue.find(two), DownloadStatus.DOWNLOAD_COMPLETED));
        assertEquals(2, server.requests("/up2"));

        // stored with form data and resumed from the list: the fields go ahead of the file
        Download s = new Download(app, dir.getPath(), "up.bin", 1, server.url("/up3"), DownloadStatus.DOWNLOAD_PAUSED,
                null, -1, 0L, 0, false, true, "", "U");
        s.uploadUrl = server.url("/up3");
        // A single form field is given, so one field part is expected ahead of the file part.
        s.extraInfo = "\"a=1\"";
        Download r = resumeStored(s);
        assertTrue(await(r, DownloadStatus.DOWNLOAD_COMPLETED));
        String fields = "--*****++++++************++++++++++++\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n";
        // ISO-8859-1 maps each byte to one char and back, so random file bytes compare exactly
        // where UTF-8 would alter them.
        assertEquals(fields + new String(expected.toByteArray(), StandardCharsets.ISO_8859_1),
                new String(server.lastPost("/up3"), StandardCharsets.ISO_8859_1));
    }
}
