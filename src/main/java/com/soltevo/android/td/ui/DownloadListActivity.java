/*
 * Shows every download of the queue on one tab and the completed ones on another, and sends row
 * and bulk actions to the download service through DownloadHelper. All state is static: onCreate
 * records the activity, builds both adapters over the shared items and historyItems lists and
 * raises ready, and refreshList rebuilds both lists from DownloadQueue.items. While the screen is
 * resumed, timerRunning keeps a TimeListenerTask thread alive, and row redraws from other threads
 * go through the main-thread handler. Bulk actions work on a snapshot of the queue, and the
 * "Selected" ones end by starting an UpdateFinishedDownloadsTask thread.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.common.MenuAction;
import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.resources.ViewIds;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadComparator;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.DownloadListAdapter;
import com.soltevo.android.td.lib.HistoryListAdapter;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.soltevo.android.common.MenuAction.CANCELALL;
import static com.soltevo.android.common.MenuAction.CANCEL_SELECTED;
import static com.soltevo.android.common.MenuAction.CLEAR;
import static com.soltevo.android.common.MenuAction.CLEARALL;
import static com.soltevo.android.common.MenuAction.CLEAR_SELECTED;
import static com.soltevo.android.common.MenuAction.ENQUEUEALL;
import static com.soltevo.android.common.MenuAction.ENQUEUE_SELECTED;
import static com.soltevo.android.common.MenuAction.PAUSEALL;
import static com.soltevo.android.common.MenuAction.PAUSE_SELECTED;
import static com.soltevo.android.common.MenuAction.REMOVEALL;
import static com.soltevo.android.common.MenuAction.REMOVE_COMPLETED;
import static com.soltevo.android.common.MenuAction.STARTQUEUE;
import static com.soltevo.android.common.MenuAction.START_SELECTED;

/**
 * The download list: a Downloads page with every download of the queue and a History page with
 * the completed ones. Rows are rebuilt from the queue while the screen is shown, a tap or long
 * press opens a row's menu, and the options menu holds the bulk actions.
 */
public class DownloadListActivity extends TabbedActivity {

    /**
     * Latest created or resumed instance, static so the static bulk actions and showErrorMessage
     * have a Context; onDestroy clears it only while it still points at the dying instance, so a
     * newer one keeps its reference.
     */
    static Activity activity;
    static DownloadListAdapter adapter;
    static HistoryListAdapter historyAdapter;
    /**
     * Rows of the Downloads page, one ItemMap per queue entry in queue order, so row i matches
     * DownloadQueue.items entry i; the list is also the lock refreshList and updateItem hold while
     * changing rows.
     */
    static final ArrayList items = new ArrayList();
    /**
     * Rows of the History page: only completed downloads, re-sorted with DownloadComparator on
     * every rebuild.
     */
    static final ArrayList historyItems = new ArrayList();
    static ListView listView;
    static ListView historyListView;
    static String logTag = "DownloadListActivity";
    static boolean ready;
    static final Object updateLock = new Object();
    /**
     * Main-thread handler made in onCreate; redraws requested from worker threads are posted
     * through it.
     */
    static Handler handler;
    /**
     * Volatile because onResume and onPause write it on the main thread while the timer thread
     * reads it as its loop condition.
     */
    static volatile boolean timerRunning;
    /**
     * The one timer thread; onResume starts a new one only when none exists or the last one has
     * ended.
     */
    private static Thread timerThread;

    /**
     * Raised when a download was started or renamed elsewhere: the next onResume rebuilds the rows.
     */
    public static boolean refreshPending;
    /**
     * Raised when the settings screen was shown: the next onResume re-reads the icon settings.
     */
    public static boolean settingsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A launcher entry of its own: the app's settings and classes are set up here too.
        com.soltevo.android.tdbeta.config.AppConfig.initialize(this);
        super.onCreate(savedInstanceState);
        activity = this;
        handler = new DownloadMessageHandler();
        setContentView(LayoutIds.activity_main);

        // The saved queue is loaded once per process; a later onCreate reuses the lists already in
        // memory.
        if (DownloadQueue.items == null)
            DownloadQueue.load(this);
        // Made before the adapters because both constructors are handed this loader.
        DownloadHelper.imageLoader = DownloadHelper.createImageLoader(this);
        DownloadHelper.updateImageLoader(this);

        LayoutInflater inflater = getLayoutInflater();
        // Pages are inflated without a parent; setupTabs places them in the pager.
        View downloadsPage = inflater.inflate(LayoutIds.pager_downloads_item, null);
        View historyPage = inflater.inflate(LayoutIds.pager_history_item, null);
        listView = (ListView) downloadsPage.findViewById(ViewIds.list);
        historyListView = (ListView) historyPage.findViewById(ViewIds.history_list);

        // Both adapters wrap the static row lists, so refreshList and updateItem change what they
        // show without building a new adapter.
        adapter = new DownloadListAdapter(this, items, DownloadHelper.getQueueRowLayout(this),
                new String[]{}, new int[]{}, 0, DownloadHelper.imageLoader);
        historyAdapter = new HistoryListAdapter(this, historyItems, DownloadHelper.getHistoryRowLayout(this),
                new String[]{}, new int[]{}, 0, DownloadHelper.imageLoader);
        // Needs both adapters, so it must follow their construction.
        applyIconSize();
        listView.setAdapter(adapter);
        historyListView.setAdapter(historyAdapter);
        listView.setOnItemClickListener(new ListItemClickListener());
        listView.setOnCreateContextMenuListener(new DownloadContextMenuListener());
        // A tap on a History row opens the same menu a long press does.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContextMenu(view);
            }
        });
        historyListView.setOnCreateContextMenuListener(new ContextMenuBuilder());

        // Page order sets the index: 0 is Downloads, which onOptionsItemSelected switches to for
        // selection mode.
        setupTabs(new String[]{"Downloads", "History"}, new View[]{downloadsPage, historyPage});
        refreshList();
        // ready is raised only once the views, adapters and first rows exist; notifyAll wakes any
        // thread blocked in updateLock.wait.
        synchronized (updateLock) {
            ready = true;
            updateLock.notifyAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-recorded because another instance may have replaced the static reference while this
        // one was hidden.
        activity = this;
        // Icon settings are re-read only once after each visit to settings, and the flag is
        // lowered first so a second resume skips it.
        if (settingsShown) {
            settingsShown = false;
            DownloadHelper.updateImageLoader(this);
            applyIconSize();
        }
        if (refreshPending) {
            refreshPending = false;
            refreshList();
        }
        // Raised before the thread check, so a thread paused and resumed within one sleep keeps
        // looping and no second thread is started.
        timerRunning = true;
        if (timerThread == null || !timerThread.isAlive()) {
            timerThread = new Thread(new TimeListenerTask());
            timerThread.setPriority(Thread.MIN_PRIORITY);
            timerThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer thread ends at its next loop check, after at most one more update pass and
        // sleep.
        timerRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerRunning = false;
        if (activity == this)
            activity = null;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then closes the screen.
        if (adapter.multiSelect) {
            adapter.multiSelect = false;
            // Checked seqIds are dropped so the next selection mode starts empty.
            adapter.checkedItems.clear();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Applies the thumbnail size from settings to both pages; runs in onCreate and after a return
     * from settings.
     */
    private void applyIconSize() {
        int size = DownloadHelper.getThumbnailSize(this);
        adapter.setIconSize(size);
        historyAdapter.setIconSize(size);
    }

    /**
     * Rebuilds the rows from the queue, in queue order; History keeps the completed downloads,
     * newest first. Runs on the main thread.
     */
    static void refreshList() {
        // Nothing to rebuild before onCreate has made the adapters.
        if (adapter == null) return;
        // Holding items keeps updateItem on another thread from touching a row while both lists
        // are cleared and refilled.
        synchronized (items) {
            items.clear();
            historyItems.clear();
            List queue = DownloadQueue.items;
            if (queue != null) {
                // Iterates an array copy of the queue, so entries the service adds or removes
                // meanwhile do not disturb the loop.
                for (Object o : queue.toArray()) {
                    Download download = (Download) o;
                    items.add(newRow(download));
                    // A completed download gets a second, separate row map for History, so the two
                    // pages never share an ItemMap.
                    if (download.status == DownloadStatus.DOWNLOAD_COMPLETED)
                        historyItems.add(newRow(download));
                }
            }
            Collections.sort(historyItems, new DownloadComparator());
        }
        // Adapters are notified after the lock is released.
        adapter.notifyDataSetChanged();
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * "download" holds the Download that adapters and menus read; "filename" is its file name when
     * the row was built.
     */
    private static ItemMap newRow(Download download) {
        ItemMap row = new ItemMap();
        row.put("download", download);
        row.put("filename", download.fileName);
        return row;
    }

    /**
     * Points the row at the queue's download in the same position. Safe off the main thread.
     */
    static void updateItem(int position, boolean notify) {
        synchronized (items) {
            List queue = DownloadQueue.items;
            // Positions outside either list are skipped: with 5 rows and 4 queue entries, position
            // 4 returns with no change.
            if (queue == null || position < 0 || position >= items.size() || position >= queue.size())
                return;
            // Row i is re-pointed at queue entry i, which holds only while the queue keeps the
            // order refreshList used.
            Download download = (Download) queue.get(position);
            ItemMap row = (ItemMap) items.get(position);
            row.put("download", download);
            row.put("filename", download.fileName);
        }
        // The redraw is posted to the main-thread handler because this may run on a worker thread;
        // nothing is posted before onCreate has set handler.
        if (notify && handler != null)
            handler.post(new ListRefreshTask());
    }

    /**
     * Runs on the TimeListenerTask thread while the screen is shown: every update interval the rows
     * are refreshed from the queue and redrawn with the downloads' progress.
     */
    static void updateTimeLoop() {
        while (timerRunning) {
            // notify is false so each row does not post its own redraw; one ListRefreshTask is
            // posted per pass below.
            for (int i = 0; i < items.size(); i++)
                updateItem(i, false);
            // Read once into a local so the null check and the post use the same handler.
            Handler h = handler;
            if (h != null)
                h.post(new ListRefreshTask());
            try {
                // The pause between passes comes from AppConfig.updateIntervalMs; an interrupt
                // here ends the loop at once instead of waiting for timerRunning to drop.
                Thread.sleep(AppConfig.updateIntervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void saveDownloadList() {
        DownloadQueue.save(false);
    }

    /**
     * The message's content is not read; any download message rebuilds every row.
     */
    static void onDownloadMessage(Message msg) {
        refreshList();
    }

    static void showErrorMessage(String error) {
        Logger2.showErrorToast(activity, error);
    }

    static void addInfoItems(ContextMenu menu, boolean settled, Download download) {
        menu.add(0, MenuAction.PROPERTIES.ordinal(), 0, "Properties");
    }

    /**
     * Adds Share Link only when no SHARE item exists yet, so calling it twice leaves one entry.
     */
    static void addCopyItems(ContextMenu menu, boolean settled, Download download) {
        if (menu.findItem(MenuAction.SHARE.ordinal()) == null)
            menu.add(0, MenuAction.SHARE.ordinal(), 0, "Share Link");
    }

    static void addThreadItems(ContextMenu menu, boolean settled, Download download) {
        menu.add(0, MenuAction.RESTART.ordinal(), 0, "Restart Download");
    }

    // ---- bulk actions (ActionConfirmListener, ClearAllConfirmListener, ClearOptionsListener) ----

    private static List<Download> downloads() {
        // A fresh list from a copy of the queue, so callers can send actions that change the queue
        // while looping over it; empty when the queue is not loaded.
        List<Download> list = new ArrayList<Download>();
        List queue = DownloadQueue.items;
        if (queue != null)
            for (Object o : queue.toArray())
                list.add((Download) o);
        return list;
    }

    private static List<Download> selected() {
        // checkedItems is keyed by seqId, so the selection follows each download rather than its
        // row position.
        List<Download> list = new ArrayList<Download>();
        for (Download download : downloads())
            if (adapter.checkedItems.containsKey(download.seqId))
                list.add(download);
        return list;
    }

    private static List<Download> withStatus(DownloadStatus status) {
        List<Download> list = new ArrayList<Download>();
        for (Download download : downloads())
            if (download.status == status)
                list.add(download);
        return list;
    }

    private static void afterSelectionAction() {
        // Each "Selected" action ends by running UpdateFinishedDownloadsTask on its own thread,
        // off the main thread.
        new Thread(new UpdateFinishedDownloadsTask()).start();
    }

    static void startQueue(boolean auto, boolean batch) {
        DownloadHelper.startAutoBatchService(activity, auto, batch);
    }

    static void startSelected() {
        for (Download download : selected()) {
            // Paused or failed downloads are resumed, any other that is not active is started from
            // scratch, and active ones are left alone.
            if (download.status == DownloadStatus.DOWNLOAD_PAUSED || download.status == DownloadStatus.DOWNLOAD_FAILED)
                DownloadHelper.resumeDownload(activity, download, false);
            else if (!DownloadHelper.isDownloadActive(download))
                DownloadHelper.startDownload(activity, download, false);
        }
        afterSelectionAction();
    }

    /**
     * Hands each download that is not running back to the service as queue-only ("queueOnly" is
     * sent from Download.queueOnly), so it waits as QUEUED for its turn.
     */
    private static void enqueue(List<Download> list) {
        for (Download download : list) {
            if (DownloadHelper.isDownloadActive(download)) continue;
            // The flag is raised only around this one call and cleared straight after, so later
            // starts of the same download are not queue-only.
            download.queueOnly = true;
            DownloadHelper.startDownload(activity, download, false);
            download.queueOnly = false;
        }
        // ResetDownloadsTask runs on a new thread after every enqueue, for all as well as
        // selected.
        new Thread(new ResetDownloadsTask()).start();
    }

    static void enqueueAll() {
        enqueue(downloads());
    }

    static void enqueueSelected() {
        enqueue(selected());
        afterSelectionAction();
    }

    static void cancelAll() {
        // One cancel-all action goes to the service instead of one per download.
        DownloadHelper.sendCancelAllAction(activity);
    }

    static void cancelSelected() {
        for (Download download : selected())
            DownloadHelper.sendCancelAction(activity, download);
        afterSelectionAction();
    }

    static void pauseAll() {
        DownloadHelper.sendPauseAllAction(activity);
    }

    static void pauseSelected() {
        for (Download download : selected())
            DownloadHelper.sendPauseAction(activity, download);
        afterSelectionAction();
    }

    private static void remove(List<Download> list, boolean deleteFiles) {
        // One remove action per download, each with the same deleteFiles choice.
        for (Download download : list)
            DownloadHelper.sendRemoveAction(activity, download, deleteFiles);
    }

    static void removeAll(boolean deleteFiles) {
        remove(downloads(), deleteFiles);
    }

    static void removeSelected(boolean deleteFiles) {
        remove(selected(), deleteFiles);
        // The removed downloads' seqIds are cleared so none of them stays checked.
        adapter.checkedItems.clear();
    }

    static void removeCompleted() {
        // Remove Completed and the four Clear choices always keep files; only Remove All and
        // Remove Selected pass the dialog's check box.
        remove(withStatus(DownloadStatus.DOWNLOAD_COMPLETED), false);
    }

    static void clearFailed() {
        remove(withStatus(DownloadStatus.DOWNLOAD_FAILED), false);
    }

    static void clearPaused() {
        remove(withStatus(DownloadStatus.DOWNLOAD_PAUSED), false);
    }

    static void clearQueued() {
        remove(withStatus(DownloadStatus.DOWNLOAD_QUEUED), false);
    }

    /**
     * Hands the download to the service again; overwrite (set by RestartDownloadListener)
     * makes it start over instead of resuming.
     */
    static void restartDownload(Download download) {
        DownloadHelper.startDownload(activity, download, false);
        // The next onResume rebuilds the rows.
        refreshPending = true;
    }

    // ---- options menu ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item id is a MenuAction ordinal, which onOptionsItemSelected maps back with
        // MenuAction.values().
        menu.add(0, STARTQUEUE.ordinal(), 0, "Start Queue");
        menu.add(0, START_SELECTED.ordinal(), 0, "Start Selected");
        menu.add(0, PAUSEALL.ordinal(), 0, "Pause All");
        menu.add(0, PAUSE_SELECTED.ordinal(), 0, "Pause Selected");
        menu.add(0, CANCELALL.ordinal(), 0, "Cancel All");
        menu.add(0, CANCEL_SELECTED.ordinal(), 0, "Cancel Selected");
        menu.add(0, ENQUEUEALL.ordinal(), 0, "Enqueue All");
        menu.add(0, ENQUEUE_SELECTED.ordinal(), 0, "Enqueue Selected");
        menu.add(0, REMOVEALL.ordinal(), 0, "Remove All");
        menu.add(0, CLEAR_SELECTED.ordinal(), 0, "Remove Selected");
        menu.add(0, REMOVE_COMPLETED.ordinal(), 0, "Remove Completed");
        menu.add(0, CLEARALL.ordinal(), 0, "Clear All");
        menu.add(0, CLEAR.ordinal(), 0, "Clear...");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuAction action = MenuAction.values()[item.getItemId()];
        // Clear opens a list of status choices, handled by ClearOptionsListener, instead of a
        // confirmation.
        if (action == CLEAR) {
            new AlertDialog.Builder(this).setTitle("Clear")
                    .setItems(new String[]{"Completed", "Failed", "Paused", "Queued"}, new ClearOptionsListener())
                    .show();
            return true;
        }
        boolean selectionAction = action == START_SELECTED || action == PAUSE_SELECTED
                || action == CANCEL_SELECTED || action == ENQUEUE_SELECTED || action == CLEAR_SELECTED;
        if (selectionAction && !adapter.multiSelect) {
            // The first choice of a "Selected" action turns selection mode on: rows get check
            // boxes and a tap toggles them. Choosing it again acts on the selection.
            adapter.multiSelect = true;
            adapter.checkedItems.clear();
            adapter.notifyDataSetChanged();
            // Selection mode shows its check boxes on the Downloads page, page 0.
            viewPager.setCurrentItem(toPageIndex(0));
            Logger2.showToast(this, "Select downloads, then choose " + item.getTitle() + " again");
            return true;
        }
        // Every other action, and a "Selected" action chosen while selection mode is on, needs
        // confirmation first.
        confirm(action, item.getTitle().toString());
        return true;
    }

    private void confirm(MenuAction action, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        CheckBox deleteFiles = null;
        // Only the three remove-type actions offer to delete files; the check box itself, not its
        // state at this moment, goes to the listener.
        if (action == REMOVEALL || action == CLEAR_SELECTED || action == CLEARALL) {
            deleteFiles = new CheckBox(this);
            deleteFiles.setText("Delete files from disk");
            builder.setView(deleteFiles);
        } else {
            builder.setMessage(title + "?");
        }
        DialogInterface.OnClickListener listener;
        // Clear All has its own listener; all other actions share ActionConfirmListener, which
        // gets a null box when no check box was shown.
        if (action == CLEARALL)
            listener = new ClearAllConfirmListener(action, deleteFiles);
        else
            listener = new ActionConfirmListener(action, deleteFiles);
        builder.setPositiveButton("OK", listener);
        // A null listener only closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    // ---- row menus (DownloadContextMenuListener on Downloads, ContextMenuBuilder on History) ----

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Only menus built for adapter rows carry this info; anything else gets the default
        // handling.
        if (info == null) return super.onContextItemSelected(item);
        // The menu came from History when the pressed row's parent is historyListView; the
        // position then indexes historyItems, not items.
        boolean history = info.targetView != null && info.targetView.getParent() == historyListView;
        SimpleAdapter rowAdapter = history ? historyAdapter : adapter;
        // Rows may have been rebuilt since the menu opened, so an out-of-range position does
        // nothing but still consumes the item.
        if (info.position < 0 || info.position >= rowAdapter.getCount()) return true;
        Download download = (Download) ((ItemMap) rowAdapter.getItem(info.position)).get("download");
        MenuAction action = MenuAction.values()[item.getItemId()];
        switch (action) {
            case OPEN:
            case PLAY:
                StreamUtils.openFile(this, download.getFilePath());
                break;
            case OPENWITH:
            case PLAY_WITH:
                openWith(download);
                break;
            case PAUSE:
                DownloadHelper.sendPauseAction(this, download);
                break;
            case CANCEL:
                DownloadHelper.sendCancelAction(this, download);
                break;
            case RESUME:
                DownloadHelper.startDownloadAction(this, download, false);
                break;
            case SHOW_ERROR:
                // The stored error text is shown with the HTML suggestions appended.
                Logger2.showAlert("Error", download.errorMessage + AppConfig.errorSuggestionsHtml, this);
                break;
            case REMOVE:
            case CLEAR:
                DownloadHelper.sendRemoveAction(this, download, false);
                break;
            case REMOVE_AND_DELETE:
            case CLEAR_AND_DELETE:
                DownloadHelper.sendRemoveAction(this, download, true);
                break;
            case ENQUEUE:
                // Restart and Resume each get a listener bound to this download; Cancel only
                // closes the dialog.
                new AlertDialog.Builder(this).setTitle("Reset/Enqueue")
                        .setMessage(download.fileName)
                        .setPositiveButton("Restart", new RestartDownloadListener(download))
                        .setNeutralButton("Resume", new ResumeDownloadListener(download))
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
            case RESTART:
            case UPLOAD:
                new AlertDialog.Builder(this).setTitle(item.getTitle())
                        .setMessage(download.fileName)
                        .setPositiveButton("OK", new RestartDownloadListener(download))
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
            case UPDATE_URL:
                DownloadHelper.showUpdateUrlDialog(download, this, adapter, handler);
                break;
            case RENAME:
                DownloadHelper.showRenameDialog(download, this, rowAdapter, false, false, handler, false);
                break;
            case CHECK_MD5_HASH:
                DownloadHelper.calculateMd5(download, this, handler);
                break;
            case OPEN_FOLDER:
                StreamUtils.openLocation(this, download.saveDirectory);
                break;
            case PROPERTIES:
            case DEBUG_PROPERTIES:
                // Properties are looked up by position in whichever page the menu came from.
                if (history)
                    DownloadHelper.showHistoryProperties(this, historyAdapter, info.position);
                else
                    DownloadHelper.showQueueProperties(this, adapter, info.position);
                break;
            case SHARE:
                share(download);
                break;
            default:
                // Unhandled ids go to the base class, and no row update is started for them.
                return super.onContextItemSelected(item);
        }
        // After an action on a Downloads row, UpdateItemTask updates that row on a worker thread;
        // History rows get no such update.
        if (!history)
            new Thread(new UpdateItemTask(info)).start();
        return true;
    }

    private Intent viewIntent(Download download) {
        String type = StreamUtils.getMimeType(download.getFilePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(download.getFilePath())), type == null ? "*/*" : type);
        return intent;
    }

    private void openWith(Download download) {
        try {
            startActivity(Intent.createChooser(viewIntent(download), "Open With"));
        } catch (ActivityNotFoundException e) {
            Logger2.showErrorToast(this, "No application can open " + download.fileName);
        }
    }

    /**
     * A completed download shares its file; any other shares its link.
     */
    private void share(Download download) {
        if (download.status != DownloadStatus.DOWNLOAD_COMPLETED) {
            StreamUtils.shareText(this, download.urlPath, download.fileName);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // viewIntent is reused only for its MIME type.
        intent.setType(viewIntent(download).getType());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(download.getFilePath())));
        intent.putExtra(Intent.EXTRA_SUBJECT, download.fileName);
        try {
            startActivity(Intent.createChooser(intent, "Share"));
        } catch (ActivityNotFoundException e) {
            Logger2.showErrorToast(this, "No application can share " + download.fileName);
        }
    }
}
