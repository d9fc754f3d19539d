/*
 * Runs the download list activity end to end under Robolectric against a loopback TestServer. Each
 * test serves bodies, some throttled and some failing, opens the list and queues downloads through
 * DownloadHelper. It then drives rows, option menus, confirmation dialogs, tabs and swipes as a
 * user would, and checks statuses, row texts and files on disk. The helpers share the fields set
 * in setUp and open: the temporary dir, the server, the controller and the activity. open must run
 * before start, tapRow, option or confirm, because all of them use list.
 */
package com.soltevo.android.td.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.base.FileNameParser;
import com.soltevo.android.base.ItemMap;
import com.soltevo.android.common.AppInfo;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadComparator;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.FileSizeComparator;
import com.soltevo.android.td.lib.FileTitleComparator;
import com.soltevo.android.td.lib.FilenameComparator;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.testing.Host;
import com.soltevo.android.testing.TestServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The download list, driven through its tabs, rows and menus against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    /**
     * Gives each test its own fresh folder, so files left by one test never satisfy the exists
     * checks of another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    TestServer server;
    File dir;
    /**
     * Stays null until open runs, which is how tearDown knows whether there is a lifecycle to wind
     * down.
     */
    ActivityController<DownloadListActivity> controller;
    DownloadListActivity list;

    /**
     * Host.start comes first. The shorter 250 ms update interval makes row texts refresh several
     * times inside each wait, so size and status changes show up within the limits the tests
     * allow.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        AppConfig.updateIntervalMs = 250L;
        server = new TestServer();
        dir = tmp.newFolder("dl");
    }

    @After
    public void tearDown() throws Exception {
        // Winds the activity down in lifecycle order, pause, then stop, then destroy. Tests that
        // never call open skip this.
        if (controller != null) controller.pause().stop().destroy();
        // AppConfig fields are static and outlive each test in the same run. They are set back to
        // fixed values here so flags turned on by one test do not change the next.
        AppConfig.allowUpdateUrl = false;
        AppConfig.allowDeleteFromDisk = true;
        AppConfig.updateIntervalMs = 1000L;
        Host.reset();
        server.close();
    }

    /**
     * Seeds Random with the size, so equal sizes always give equal bytes; body(1000) is the same
     * array in every test and every call.
     */
    static byte[] body(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    void open() {
        // Robolectric's setup drives the activity through create, start and resume, so its views
        // and adapters exist before any helper reads them.
        controller = Robolectric.buildActivity(DownloadListActivity.class).setup();
        list = controller.get();
    }

    Download start(String path, String name) {
        // Builds a pending download whose target is name inside the temporary dir and whose source
        // is the server URL for path.
        Download d = new Download(app, dir.getPath(), name, 1, server.url(path), DownloadStatus.DOWNLOAD_PENDING,
                null, -1, 0L, 0, true, AppConfig.enablePersistentState, "", "D");
        DownloadHelper.startDownload(list, d, false);
        // Waits until the queue holds the download, then returns the queue's own entry, so the
        // tests watch the status and bytesRead that the download itself updates.
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(d) != null));
        return DownloadQueue.find(d);
    }

    /**
     * Matches a substring in any text on screen, so "Complete" also matches a longer label that
     * contains it.
     */
    boolean shows(String text) {
        return Host.texts(list).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * Scans only the list's current children, so a row that is not laid out yields null; the file
     * name must match exactly.
     */
    View row(ListView view, String name) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (((TextView) child.findViewById(ViewIds.FILE_NAME)).getText().toString().equals(name))
                return child;
        }
        return null;
    }

    /** Taps the row, as a user would, and answers the titles of the menu that opens. */
    AlertDialog tapRow(ListView view, String name) {
        // The lambda's result is not kept, so after the wait succeeds the row is looked up again.
        assertTrue(Host.runUntil(3000, () -> row(view, name) != null));
        View child = row(view, name);
        int position = view.getPositionForView(child);
        // Passes the position and the adapter's id for that position, so the list's item click
        // handler gets the same values a real tap would give.
        view.performItemClick(child, position, view.getItemIdAtPosition(position));
        Host.run(50);
        // Takes the newest dialog Robolectric has seen after the short run. This assumes the tap
        // opened an AlertDialog and nothing opened after it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Compares each adapter item's MenuItem title exactly and clicks the first match through the
     * shadow. A missing title raises AssertionError instead of passing silently.
     */
    void choose(AlertDialog menu, String title) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()).equals(title)) {
                shadowOf(menu).clickOnItem(i);
                Host.run(50);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Builds a fresh RoboMenu on every call, so the items reflect the activity's current state,
     * such as selection mode. It then calls onOptionsItemSelected directly rather than going
     * through an action bar.
     */
    void option(String title) {
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                list.onOptionsItemSelected(menu.getItem(i));
                Host.run(50);
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    /**
     * Uses the first CheckBox in the dialog, if there is one; without a box, deleteFiles has no
     * effect and only the positive button is pressed.
     */
    void confirm(boolean deleteFiles) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox box = find(dialog.getWindow().getDecorView(), CheckBox.class);
        if (box != null) box.setChecked(deleteFiles);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(50);
    }

    /**
     * Depth-first, pre-order search that returns the root itself when it matches, otherwise the
     * first matching descendant, or null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sends a down event, ten moves 10 ms apart and an up event at 110 ms along the middle of the
     * pager. With fromX 200 and toX 900 the moves land at 270, 340, and so on up to 900. The final
     * run lets the pager settle on its page.
     */
    void swipe(View pager, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        Host.run(500);
    }

    @Test
    public void listShowsLiveProgressHistoryShowsFinishedAndTabsSwitchByTapAndSwipe() throws Exception {
        // The large body is throttled so slow.bin is still running while the history tab and the
        // swipes are checked.
        server.put("/slow", body(3000000));
        server.throttle("/slow", 50000);
        server.put("/small", body(1000));
        SettingsActivity.sharedPrefs.edit().putString("numDownPref", "2").commit();
        open();
        Download slow = start("/slow", "slow.bin");
        Download small = start("/small", "small.bin");
        assertTrue(Host.runUntil(10000, () -> shows("slow.bin") && shows("small.bin")));
        // The size text must end in a slash followed by the formatted total, which holds while
        // bytes read so far are shown in front of it.
        String total = "/" + FileNameParser.formatSize(3000000);
        assertTrue(Host.runUntil(10000, () -> sizeText(slow).endsWith(total) && shows(" Remaining")));
        // Takes a snapshot and then waits for the text to differ, which shows the row is refreshed
        // while the transfer runs, not only set once.
        String before = sizeText(slow);
        assertTrue(Host.runUntil(10000, () -> !sizeText(slow).equals(before)));
        assertTrue(Host.runUntil(10000, () -> small.status == DownloadStatus.DOWNLOAD_COMPLETED && shows("Complete")));

        // Child 1 of the tab strip is the second tab; clicking it must move the pager to page 1.
        View historyTab = list.slidingTabLayout.tabStrip.getChildAt(1);
        historyTab.performClick();
        Host.run(500);
        assertEquals(1, list.viewPager.getCurrentItem());
        // The history page holds the completed small.bin but not slow.bin, which is still running.
        assertNotNull(row(DownloadListActivity.historyListView, "small.bin"));
        assertEquals(null, row(DownloadListActivity.historyListView, "slow.bin"));
        assertEquals(DownloadStatus.DOWNLOAD_RUNNING, slow.status);

        // A drag from 20% to 90% of the width moves back to page 0 and marks tab 0 as selected;
        // the reverse drag returns to page 1.
        swipe(list.viewPager, list.viewPager.getWidth() * 0.2f, list.viewPager.getWidth() * 0.9f);
        assertEquals(0, list.viewPager.getCurrentItem());
        assertTrue(list.slidingTabLayout.tabStrip.getChildAt(0).isSelected());
        swipe(list.viewPager, list.viewPager.getWidth() * 0.9f, list.viewPager.getWidth() * 0.1f);
        assertEquals(1, list.viewPager.getCurrentItem());
    }

    /**
     * Dismisses the menu after reading it, so the next tapRow finds its own new dialog as the
     * latest one.
     */
    List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        menu.dismiss();
        return titles;
    }

    @Test
    public void runningRowPausesAndCancelsPausedRowResumes() throws Exception {
        server.put("/slow", body(3000000));
        server.throttle("/slow", 50000);
        open();
        Download d = start("/slow", "slow.bin");
        // Requiring bytes read as well as the running status makes sure the menu is read during an
        // actual transfer.
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_RUNNING && d.bytesRead > 0));
        List<String> running = titles(tapRow(DownloadListActivity.listView, "slow.bin"));
        assertTrue(running.contains("Pause") && running.contains("Cancel"));
        assertFalse(running.contains("Resume/Continue") || running.contains("Rename"));

        choose(tapRow(DownloadListActivity.listView, "slow.bin"), "Pause");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_PAUSED && shows("Paused")));
        // Saving the paused count lets the resume check require more bytes than this, proving the
        // transfer moved on after resume.
        long paused = d.bytesRead;
        assertTrue(titles(tapRow(DownloadListActivity.listView, "slow.bin")).contains("Rename"));

        choose(tapRow(DownloadListActivity.listView, "slow.bin"), "Resume/Continue");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_RUNNING && d.bytesRead > paused));

        choose(tapRow(DownloadListActivity.listView, "slow.bin"), "Cancel");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_CANCELED && shows("Canceled")));
    }

    @Test
    public void settledRowsShowErrorChecksumRenameUpdateUrlAndDeleteFromDisk() throws Exception {
        // Both flags are turned on so the row menu offers Update URL and deletion from disk;
        // tearDown sets them back.
        AppConfig.allowUpdateUrl = true;
        AppConfig.allowDeleteFromDisk = true;
        byte[] bytes = body(5000);
        server.put("/a", bytes);
        // The 404 makes bad.bin end as FAILED, which is what gives its row Show Error.
        server.fail("/bad", 404, "Not Found");
        open();
        Download a = start("/a", "a.bin");
        Download bad = start("/bad", "bad.bin");
        assertTrue(Host.runUntil(10000, () -> a.status == DownloadStatus.DOWNLOAD_COMPLETED
                && bad.status == DownloadStatus.DOWNLOAD_FAILED));

        choose(tapRow(DownloadListActivity.listView, "bad.bin"), "Show Error");
        assertTrue(shows(bad.errorMessage));
        // a download with no file on disk is renamed in its row and its stored record
        choose(tapRow(DownloadListActivity.listView, "bad.bin"), "Rename");
        AlertDialog renameBad = (AlertDialog) ShadowDialog.getLatestDialog();
        find(renameBad.getWindow().getDecorView(), EditText.class).setText("worse.bin");
        renameBad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(3000, () -> row(DownloadListActivity.listView, "worse.bin") != null));
        // Checks the persisted records from the store, not only the row, for the new name.
        assertTrue(DownloadQueue.store.loadAll(app).stream().anyMatch(s -> "worse.bin".equals(s.fileName)));

        StringBuilder md5 = new StringBuilder();
        // Formats each digest byte as two uppercase hex digits, so byte 0x0a becomes "0A"; the
        // screen text must contain the result.
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02X", x));
        choose(tapRow(DownloadListActivity.listView, "a.bin"), "Check MD5 Hash");
        assertTrue(Host.runUntil(5000, () -> shows(md5.toString())));

        choose(tapRow(DownloadListActivity.listView, "a.bin"), "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("b.bin");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(3000, () -> row(DownloadListActivity.listView, "b.bin") != null));
        // Renaming a completed download moves the file on disk: b.bin exists and a.bin is gone.
        assertTrue(new File(dir, "b.bin").exists());
        assertFalse(new File(dir, "a.bin").exists());

        choose(tapRow(DownloadListActivity.listView, "b.bin"), "Update URL");
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        find(update.getWindow().getDecorView(), EditText.class).setText(server.url("/moved"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a is the same object whose row now reads b.bin, so its urlPath must take the new URL.
        assertTrue(Host.runUntil(3000, () -> server.url("/moved").equals(a.urlPath)));

        choose(tapRow(DownloadListActivity.listView, "b.bin"), "Clear & Delete from Disk");
        // Deletion from disk removes both the file and the row, while the failed worse.bin row is
        // left in place.
        assertTrue(Host.runUntil(5000, () -> !new File(dir, "b.bin").exists()
                && row(DownloadListActivity.listView, "b.bin") == null));
        assertNotNull(row(DownloadListActivity.listView, "worse.bin"));
    }

    @Test
    public void bulkActionsActOnAllOrOnTheSelectionAndTheBoxDecidesDeletion() throws Exception {
        server.put("/p", body(3000000));
        server.put("/q", body(3000000));
        server.throttle("/p", 50000);
        server.throttle("/q", 50000);
        SettingsActivity.sharedPrefs.edit().putString("numDownPref", "2").commit();
        open();
        Download p = start("/p", "p.bin");
        Download q = start("/q", "q.bin");
        // Both downloads must be moving before the bulk actions, so a pause can be observed on
        // each one.
        assertTrue(Host.runUntil(10000, () -> p.bytesRead > 0 && q.bytesRead > 0));

        // A "Selected" action first turns selection mode on; a tap then ticks a row.
        option("Pause Selected");
        // The first Selected action only turns on selection mode, which makes each row's check box
        // visible.
        assertEquals(View.VISIBLE, row(DownloadListActivity.listView, "p.bin").findViewById(ViewIds.FILE_CHECK).getVisibility());
        View pRow = row(DownloadListActivity.listView, "p.bin");
        DownloadListActivity.listView.performItemClick(pRow, DownloadListActivity.listView.getPositionForView(pRow), 0);
        assertTrue(Host.runUntil(2000, () -> ((CheckBox) row(DownloadListActivity.listView, "p.bin").findViewById(ViewIds.FILE_CHECK)).isChecked()));
        // In selection mode Pause All acts only on the ticked p.bin. After a further 300 ms q.bin
        // must still be running.
        option("Pause All");
        confirm(false);
        assertTrue(Host.runUntil(10000, () -> p.status == DownloadStatus.DOWNLOAD_PAUSED));
        Host.run(300);
        assertEquals(DownloadStatus.DOWNLOAD_RUNNING, q.status);

        // Back leaves selection mode, so the next Pause All reaches q.bin as well.
        list.onBackPressed();
        option("Pause All");
        confirm(false);
        assertTrue(Host.runUntil(10000, () -> q.status == DownloadStatus.DOWNLOAD_PAUSED));

        // The first Remove Selected turns on selection mode, the tap ticks q.bin, and the second
        // Remove Selected acts on it; a ticked box also deletes its file.
        option("Remove Selected");
        View qRow = row(DownloadListActivity.listView, "q.bin");
        DownloadListActivity.listView.performItemClick(qRow, DownloadListActivity.listView.getPositionForView(qRow), 0);
        option("Remove Selected");
        confirm(true);
        assertTrue(Host.runUntil(5000, () -> row(DownloadListActivity.listView, "q.bin") == null));
        assertFalse(new File(dir, "q.bin").exists());
        assertNotNull(row(DownloadListActivity.listView, "p.bin"));

        list.onBackPressed();
        // Remove All outside selection mode with the box unticked drops the row but keeps p.bin on
        // disk.
        option("Remove All");
        confirm(false);
        assertTrue(Host.runUntil(5000, () -> row(DownloadListActivity.listView, "p.bin") == null));
        assertTrue(new File(dir, "p.bin").exists());
    }

    @Test
    public void clearByStatusAndClearAllDeleteFilesOnlyForASelection() throws Exception {
        server.put("/c1", body(1000));
        server.put("/c2", body(1000));
        server.fail("/f", 404, "Not Found");
        open();
        Download c1 = start("/c1", "c1.bin");
        Download c2 = start("/c2", "c2.bin");
        Download f = start("/f", "f.bin");
        // Two completed downloads and one failed one give the Clear dialog rows with different
        // statuses to tell apart.
        assertTrue(Host.runUntil(10000, () -> c1.status == DownloadStatus.DOWNLOAD_COMPLETED
                && c2.status == DownloadStatus.DOWNLOAD_COMPLETED && f.status == DownloadStatus.DOWNLOAD_FAILED));

        option("Clear...");
        // Item 1 of the Clear dialog must remove the failed row and leave the completed c1.bin.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(Host.runUntil(5000, () -> row(DownloadListActivity.listView, "f.bin") == null));
        assertNotNull(row(DownloadListActivity.listView, "c1.bin"));

        option("Remove Selected");
        View c1Row = row(DownloadListActivity.listView, "c1.bin");
        DownloadListActivity.listView.performItemClick(c1Row, DownloadListActivity.listView.getPositionForView(c1Row), 0);
        // With c1.bin ticked, Clear All clears only that row, and the ticked box deletes its file,
        // while c2.bin stays.
        option("Clear All");
        confirm(true);
        assertTrue(Host.runUntil(5000, () -> row(DownloadListActivity.listView, "c1.bin") == null));
        assertFalse(new File(dir, "c1.bin").exists());
        assertNotNull(row(DownloadListActivity.listView, "c2.bin"));

        // Outside selection mode Clear All clears every row and leaves the files, whatever the box says.
        list.onBackPressed();
        option("Clear All");
        confirm(true);
        // The adapter count reaching zero shows every row is gone; c2.bin still exists because
        // deletion is limited to a selection.
        assertTrue(Host.runUntil(5000, () -> DownloadListActivity.adapter.getCount() == 0));
        assertTrue(new File(dir, "c2.bin").exists());
    }

    @Test
    public void downloadStartedFromTheDialogShowsOnTheDownloadsPage() {
        // The preferences are committed before any activity starts, so the download dialog reads
        // lastDir as its save folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastDir", dir.getPath())
                .putBoolean(AppInfo.VERSION_KEY, true)
                .putBoolean("showDownloadProgressPref", true).commit();
        server.put("/n.bin", body(2000));
        open();
        // The list is left on page 1 and stopped, so the check after restart shows the list came
        // back to page 0.
        list.viewPager.setCurrentItem(1);
        controller.pause().stop();

        ActivityController<DownloadActivity2> dialog = Robolectric.buildActivity(DownloadActivity2.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/n.bin")))
                        .setClass(app, DownloadActivity2.class)).setup();
        Host.run(50);
        dialog.get().okButton.performClick();
        // The download must reach DownloadQueue.items before the list resumes, otherwise the row
        // count below would be read too early.
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.items != null && !DownloadQueue.items.isEmpty()));

        controller.restart().resume();
        assertEquals(0, list.viewPager.getCurrentItem());
        assertEquals(1, DownloadListActivity.adapter.getCount());
        assertTrue(Host.runUntil(5000, () -> shows("n.bin")));
        dialog.destroy();
    }

    @Test
    public void listOrdersAnswerOppositelyForTwoScanningDownloads() {
        // Builds two bare downloads named file0 and file1 with sizes 0 and 1, each wrapped in an
        // ItemMap under "download" and "filename" as the comparators read them.
        ItemMap[] rows = new ItemMap[2];
        for (int i = 0; i < 2; i++) {
            Download d = new Download();
            d.nativeTimer = true;
            d.fileName = d.date = "file" + i;
            d.contentLength = i;
            rows[i] = new ItemMap();
            rows[i].put("download", d);
            rows[i].put("filename", d.fileName);
        }
        for (Comparator c : new Comparator[] {new DownloadComparator(), new FileSizeComparator(),
                new FileTitleComparator(), new FilenameComparator()}) {
            int forth = c.compare(rows[0], rows[1]);
            // Each comparator must tell the rows apart and be antisymmetric: if compare(r0, r1) is
            // negative, compare(r1, r0) must be positive. The class name is the failure message.
            assertTrue(c.getClass().getSimpleName(), forth != 0 && Integer.signum(c.compare(rows[1], rows[0])) == -Integer.signum(forth));
        }
    }

    /**
     * Answers "" while the row is not shown, so the endsWith and equals checks inside the waits
     * simply retry.
     */
    String sizeText(Download d) {
        View r = row(DownloadListActivity.listView, d.fileName);
        return r == null ? "" : ((TextView) r.findViewById(ViewIds.FILE_SIZE)).getText().toString();
    }
}
