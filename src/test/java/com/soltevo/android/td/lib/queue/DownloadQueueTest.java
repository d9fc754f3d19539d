/*
 * End-to-end Robolectric tests that start downloads through DownloadHelper, as the screens do,
 * against the loopback server of QueueTestBase. Host.runUntil then polls each download for
 * progress or a final status. Server throttling keeps a download running long enough to observe
 * progress, pause or cancel it part-way. Comparing saved(d) with the served body shows that no
 * byte was lost or written twice. Preferences are changed with set before each download starts.
 * The tests cover split ranges and turbo splitting, pause and resume across a simulated restart,
 * cancel and remove, preallocation, thumbnails and the limit on concurrent downloads.
 */
package com.soltevo.android.td.lib.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.testing.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads sent to the real service the way the screens send them, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest extends QueueTestBase {

    @Test
    public void oneAndSeveralConnectionsSaveTheServedBytesWhileShowingProgress() throws Exception {
        byte[] body = body(300000);
        server.put("/f", body);
        // Throttling keeps the transfer in progress across several polls, so a partial bytesRead
        // can be caught.
        server.throttle("/f", 100000);
        // The same checks run with one connection and with four.
        for (String chunks : new String[]{"1", "4"}) {
            set("numChunkPref", chunks);
            Download d = start("/f", "f" + chunks + ".bin");
            // Waits up to 10 s for a moment in mid-transfer after the size text has been set.
            assertTrue(Host.runUntil(10000, () -> d.bytesRead > 0 && d.bytesRead < body.length && d.sizeText != null));
            assertTrue(d.sizeText.contains("/"));
            // Right after the start, the speed text may still be the waiting text instead of a
            // rate.
            assertTrue(d.speedText, d.speedText.contains("/sec") || d.speedText.startsWith("Please Wait"));
            assertTrue(await(d, DownloadStatus.DOWNLOAD_COMPLETED));
            assertArrayEquals(body, saved(d));
            assertEquals(body.length, d.contentLength);
            assertEquals(100, d.progressPercent);
        }
        // the status notification carries the progress row
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must use the download_notif_row layout for its content
        // view.
        assertTrue(Host.runUntil(3000, () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId() == LayoutIds.download_notif_row));
    }

    @Test
    public void splitRangesAndTurboSplitKeepEveryByte() throws Exception {
        // reads of 3333 bytes end exactly where a range ends; the next range starts one byte later
        byte[] body = body(40000);
        server.put("/r", body);
        server.throttle("/r", 33330);
        set("numChunkPref", "4");
        set(AppConfig.connModePrefKey, false);
        // false selects the split-range mode; the sequential mode is switched on further down.
        Download d = start("/r", "r.bin");
        assertTrue(await(d, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(d));

        // sequential mode with turbo: a finished chunk takes over half of a running one
        set(AppConfig.connModePrefKey, true);
        set("enableTurboModePref", true);
        set("bufferSizeBytesPref", "4096");
        // A 100-byte maximum chunk forces chunks to be split many times, which shows up as more
        // than four downloaders. It is static, so it is restored in finally.
        long max = AppConfig.maxChunkBytes;
        AppConfig.maxChunkBytes = 100;
        try {
            byte[] big = body(120000);
            server.put("/t", big);
            server.throttle("/t", 60000);
            Download t = start("/t", "t.bin");
            assertTrue(await(t, DownloadStatus.DOWNLOAD_COMPLETED));
            assertTrue(t.downloaders.length > 4);
            assertArrayEquals(big, saved(t));
        } finally {
            AppConfig.maxChunkBytes = max;
        }
    }

    @Test
    public void pauseResumeCancelAndRemove() throws Exception {
        byte[] body = body(200000);
        server.put("/p", body);
        server.throttle("/p", 100000);
        set("numChunkPref", "2");
        // startPaused returns a download already paused part-way, with some bytes saved.
        Download d = startPaused("/p", "p.bin");
        long kept = d.bytesRead;
        assertTrue(kept > 0 && kept < body.length);

        // Resuming uses the same start action as a new download.
        DownloadHelper.startDownloadAction(activity, d, false);
        assertTrue(await(d, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(d));
        // the resumed first range asked for the bytes after the ones already saved
        assertTrue(d.downloaders[0].byteStart > 0);

        Download c = start("/p", "c.bin");
        assertTrue(Host.runUntil(10000, () -> c.bytesRead > 0));
        DownloadHelper.sendCancelAction(activity, c);
        assertTrue(await(c, DownloadStatus.DOWNLOAD_CANCELED));
        // the partial file is deleted just after the status is set
        assertTrue(Host.runUntil(5000, () -> !new File(c.getFilePath()).exists()));

        // false removes d from the queue but keeps its file, while true for e below deletes the
        // file as well.
        DownloadHelper.sendRemoveAction(app, d, false);
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(d) == null));
        assertTrue(new File(d.getFilePath()).exists());
        Download e = start("/p", "e.bin");
        assertTrue(await(e, DownloadStatus.DOWNLOAD_COMPLETED));
        DownloadHelper.sendRemoveAction(app, e, true);
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(e) == null));
        assertFalse(new File(e.getFilePath()).exists());
        // Reloading from storage shows the removal was stored, while the canceled c stays listed.
        DownloadQueue.load(app);
        assertNull(DownloadQueue.find(d));
        assertNotNull(DownloadQueue.find(c));
    }

    @Test
    public void aPausedDownloadSurvivesARestartAndResumes() throws Exception {
        byte[] body = body(200000);
        server.put("/s", body);
        server.throttle("/s", 100000);
        set("numChunkPref", "3");
        // Paused part-way with three ranges; the second download then runs alongside it to
        // completion.
        Download d = startPaused("/s", "s.bin");
        Download done = start("/s", "done.bin");
        server.throttle("/s", 0);
        assertTrue(await(done, DownloadStatus.DOWNLOAD_COMPLETED));
        // awaitStored waits until the status has been written, so the reload below reads it.
        assertTrue(awaitStored(done, DownloadStatus.DOWNLOAD_COMPLETED));

        // a new process: the service is gone and the list comes back from the database
        Host.reset();
        // Clearing the static list makes find return freshly loaded objects, which the identity
        // check below confirms.
        DownloadQueue.downloads = null;
        DownloadQueue.load(app);
        Download again = DownloadQueue.find(d);
        assertTrue(again != d);
        assertEquals(DownloadStatus.DOWNLOAD_PAUSED, again.status);
        assertEquals(DownloadStatus.DOWNLOAD_COMPLETED, DownloadQueue.find(done).status);
        // the list shows the progress it showed before: the bytes read and the time taken
        assertTrue(again.bytesRead >= d.bytesRead);
        assertEquals(body.length, DownloadQueue.find(done).bytesRead);
        assertEquals(done.elapsedTimeText, DownloadQueue.find(done).elapsedTimeText);
        // Chunk records were stored for the paused download, so the resume can continue each
        // range.
        assertNotNull(DownloadQueue.store.loadChunks(again.seqId));
        DownloadHelper.startDownloadAction(app, again, false);
        assertTrue(await(again, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(again));
        // byteStart above 0 shows the first range continued from its saved bytes instead of
        // starting over.
        assertTrue(again.downloaders[0].byteStart > 0);
    }

    @Test
    public void preallocationMakesTheFullLengthFileBeforeTheLastByte() throws Exception {
        byte[] body = body(300000);
        server.put("/a", body);
        server.throttle("/a", 100000);
        set("preallocateFileSizePref", true);
        Download d = start("/a", "a.bin");
        File file = new File(d.getFilePath());
        // The full length on disk while bytesRead is still short means the file was sized before
        // the data arrived.
        assertTrue(Host.runUntil(10000, () -> file.length() == body.length && d.bytesRead < body.length));
        assertTrue(await(d, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(d));
    }

    @Test
    public void anImageDownloadPostsItsThumbnailWhenItEnds() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 60 × 30 PNG, whose 2:1 shape is what isThumbnail checks for.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        server.put("/pic.png", png.toByteArray());
        set("enableThumbnailsNotifPref", true);
        Download d = start("/pic.png", "pic.png");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(10000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "Download Finished: pic.png".equals(n.extras.getString(Notification.EXTRA_TEXT)) && isThumbnail(n))));
        assertTrue(awaitStored(d, DownloadStatus.DOWNLOAD_COMPLETED));
    }

    /** The notification's icon is the 2:1 picture, at the sample size the thumbnail quality gives. */
    private boolean isThumbnail(Notification n) {
        // Inflates the notification's RemoteViews so the icon drawable can be read.
        Drawable icon = ((ImageView) n.contentView.apply(app, null).findViewById(ViewIds.FILE_ICON)).getDrawable();
        // Only the aspect ratio is compared, so the check holds at any sample size.
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 2 * ((BitmapDrawable) icon).getBitmap().getHeight();
    }

    @Test
    public void theQueueRunsNumDownAtOnceAndActsOnAll() throws Exception {
        byte[] body = body(100000);
        server.put("/q", body);
        server.throttle("/q", 50000);
        set("numDownPref", "1");
        // With one download allowed at a time, the second waits queued until the first completes.
        Download a = start("/q", "a.bin");
        Download b = start("/q", "b.bin");
        // Checked right after the start, while a is still running.
        assertEquals(DownloadStatus.DOWNLOAD_QUEUED, b.status);
        assertTrue(await(a, DownloadStatus.DOWNLOAD_COMPLETED));
        assertTrue(await(b, DownloadStatus.DOWNLOAD_COMPLETED));
        assertArrayEquals(body, saved(b));

        set("numDownPref", "2");
        server.put("/q2", body(400000));
        server.throttle("/q2", 20000);
        Download x = start("/q2", "x.bin");
        Download y = start("/q2", "y.bin");
        assertTrue(Host.runUntil(10000, () -> x.bytesRead > 0 && y.bytesRead > 0));
        // Pause-all reaches both running downloads.
        DownloadHelper.sendPauseAllAction(activity);
        assertTrue(Host.runUntil(20000, () -> x.status == DownloadStatus.DOWNLOAD_PAUSED && y.status == DownloadStatus.DOWNLOAD_PAUSED));
        long xPaused = x.bytesRead, yPaused = y.bytesRead;
        // Both paused downloads are restarted through the batch service rather than one by one.
        DownloadHelper.startAutoBatchService(app, false, true);
        // cancelled once both read again, not while they are still starting
        assertTrue(Host.runUntil(10000, () -> x.status == DownloadStatus.DOWNLOAD_RUNNING && y.status == DownloadStatus.DOWNLOAD_RUNNING
                && x.bytesRead > xPaused && y.bytesRead > yPaused));
        DownloadHelper.sendCancelAllAction(activity);
        assertTrue(Host.runUntil(20000, () -> x.status == DownloadStatus.DOWNLOAD_CANCELED && y.status == DownloadStatus.DOWNLOAD_CANCELED));
    }
}
