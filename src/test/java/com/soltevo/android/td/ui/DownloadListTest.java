package com.soltevo.android.td.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.testing.Host;
import com.soltevo.android.testing.TestServer;

import java.io.File;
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
import org.robolectric.shadows.ShadowEnvironment;

/** The download list, driven through its tabs, rows and menus against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    TestServer server;
    File dir;
    ActivityController<DownloadListActivity> controller;
    DownloadListActivity list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.soltevo.android.tdbeta.config.AppConfig.initialize(app);
        SettingsActivity.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.updateIntervalMs = 100L;
        DownloadQueue.downloads = null;
        DownloadQueue.items = null;
        server = new TestServer();
        dir = tmp.newFolder("dl");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        AppConfig.useWakeLock = false;
        AppConfig.allowDeleteFromDisk = false;
        Host.reset();
        server.close();
    }

    static byte[] body(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    void open() {
        controller = Robolectric.buildActivity(DownloadListActivity.class).setup();
        list = controller.get();
    }

    Download start(String path, String name) {
        Download d = new Download(app, dir.getPath(), name, 1, server.url(path), DownloadStatus.DOWNLOAD_PENDING,
                null, -1, 0L, 0, true, AppConfig.showTips, "", "D");
        DownloadHelper.startDownload(list, d, false);
        assertTrue(Host.runUntil(5000, () -> DownloadQueue.find(d) != null));
        return DownloadQueue.find(d);
    }

    boolean shows(String text) {
        return Host.texts(list).stream().anyMatch(t -> t.contains(text));
    }

    View row(ListView view, String name) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (((android.widget.TextView) child.findViewById(ViewIds.FILE_NAME)).getText().toString().equals(name))
                return child;
        }
        return null;
    }

    /** Taps the row, as a user would, and answers the titles of the menu that opens. */
    AlertDialog tapRow(ListView view, String name) {
        assertTrue(Host.runUntil(3000, () -> row(view, name) != null));
        View child = row(view, name);
        int position = view.getPositionForView(child);
        view.performItemClick(child, position, view.getItemIdAtPosition(position));
        Host.run(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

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

    void confirm(boolean deleteFiles) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox box = findCheckBox(dialog.getWindow().getDecorView());
        if (box != null) box.setChecked(deleteFiles);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(50);
    }

    static CheckBox findCheckBox(View v) {
        if (v instanceof CheckBox) return (CheckBox) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CheckBox c = findCheckBox(g.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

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
        server.put("/slow", body(3000000));
        server.throttle("/slow", 200000);
        server.put("/small", body(1000));
        SettingsActivity.sharedPrefs.edit().putString("numDownPref", "2").commit();
        open();
        Download slow = start("/slow", "slow.bin");
        Download small = start("/small", "small.bin");
        assertTrue(Host.runUntil(10000, () -> shows("slow.bin") && shows("small.bin")));
        assertTrue(Host.runUntil(10000, () -> slow.bytesRead > 0 && shows("/" + AppUtilsSize(slow))));
        String before = textOfSize(slow);
        assertTrue(Host.runUntil(10000, () -> !textOfSize(slow).equals(before)));
        assertTrue(Host.runUntil(10000, () -> small.status == DownloadStatus.DOWNLOAD_COMPLETED && shows("Complete")));

        View historyTab = list.slidingTabLayout.tabStrip.getChildAt(1);
        historyTab.performClick();
        Host.run(500);
        assertEquals(1, list.viewPager.getCurrentItem());
        assertNotNull(row(DownloadListActivity.historyListView, "small.bin"));
        assertEquals(null, row(DownloadListActivity.historyListView, "slow.bin"));
        assertEquals(DownloadStatus.DOWNLOAD_RUNNING, slow.status);

        swipe(list.viewPager, list.viewPager.getWidth() * 0.2f, list.viewPager.getWidth() * 0.9f);
        assertEquals(0, list.viewPager.getCurrentItem());
        assertTrue(list.slidingTabLayout.tabStrip.getChildAt(0).isSelected());
        swipe(list.viewPager, list.viewPager.getWidth() * 0.9f, list.viewPager.getWidth() * 0.1f);
        assertEquals(1, list.viewPager.getCurrentItem());
    }

    List<String> titles(AlertDialog menu) {
        List<String> titles = new java.util.ArrayList<>();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        menu.dismiss();
        return titles;
    }

    @Test
    public void runningRowPausesAndCancelsPausedRowResumes() throws Exception {
        server.put("/slow", body(3000000));
        server.throttle("/slow", 200000);
        open();
        Download d = start("/slow", "slow.bin");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_RUNNING && d.bytesRead > 0));
        List<String> running = titles(tapRow(DownloadListActivity.listView, "slow.bin"));
        assertTrue(running.contains("Pause") && running.contains("Cancel"));
        assertFalse(running.contains("Resume/Continue") || running.contains("Rename"));

        choose(tapRow(DownloadListActivity.listView, "slow.bin"), "Pause");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_PAUSED && shows("Paused")));
        long paused = d.bytesRead;
        assertTrue(titles(tapRow(DownloadListActivity.listView, "slow.bin")).contains("Rename"));

        choose(tapRow(DownloadListActivity.listView, "slow.bin"), "Resume/Continue");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_RUNNING && d.bytesRead > paused));

        choose(tapRow(DownloadListActivity.listView, "slow.bin"), "Cancel");
        assertTrue(Host.runUntil(10000, () -> d.status == DownloadStatus.DOWNLOAD_CANCELED && shows("Canceled")));
    }

    @Test
    public void settledRowsShowErrorChecksumRenameUpdateUrlAndDeleteFromDisk() throws Exception {
        AppConfig.useWakeLock = true;
        AppConfig.allowDeleteFromDisk = true;
        byte[] bytes = body(5000);
        server.put("/a", bytes);
        server.fail("/bad", 404, "Not Found");
        open();
        Download a = start("/a", "a.bin");
        Download bad = start("/bad", "bad.bin");
        assertTrue(Host.runUntil(10000, () -> a.status == DownloadStatus.DOWNLOAD_COMPLETED
                && bad.status == DownloadStatus.DOWNLOAD_FAILED));

        choose(tapRow(DownloadListActivity.listView, "bad.bin"), "Show Error");
        assertTrue(shows(bad.errorMessage));

        StringBuilder md5 = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02X", x));
        choose(tapRow(DownloadListActivity.listView, "a.bin"), "Check MD5 Hash");
        assertTrue(Host.runUntil(5000, () -> shows(md5.toString())));

        choose(tapRow(DownloadListActivity.listView, "a.bin"), "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(rename.getWindow().getDecorView()).setText("b.bin");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertTrue(new File(dir, "b.bin").exists());
        assertFalse(new File(dir, "a.bin").exists());
        assertTrue(Host.runUntil(3000, () -> row(DownloadListActivity.listView, "b.bin") != null));

        choose(tapRow(DownloadListActivity.listView, "b.bin"), "Update URL");
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(update.getWindow().getDecorView()).setText(server.url("/moved"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertEquals(server.url("/moved"), a.urlPath);

        choose(tapRow(DownloadListActivity.listView, "b.bin"), "Clear & Delete from Disk");
        assertTrue(Host.runUntil(5000, () -> !new File(dir, "b.bin").exists()
                && row(DownloadListActivity.listView, "b.bin") == null));
        assertNotNull(row(DownloadListActivity.listView, "bad.bin"));
    }

    static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    String AppUtilsSize(Download d) {
        return com.soltevo.android.base.FileNameParser.formatSize(d.contentLength);
    }

    String textOfSize(Download d) {
        View r = row(DownloadListActivity.listView, d.fileName);
        return r == null ? "" : ((android.widget.TextView) r.findViewById(ViewIds.FILE_SIZE)).getText().toString();
    }
}
