/*
 * Runs the download queue inside an Android service. onStartCommand turns each action intent into
 * list operations, then always tries to start queued work and stops the service when nothing is
 * left. The static list, loaded once per process from DownloadStore, is shared by the service, the
 * broadcast receivers through hasPendingDownloads, and Download callbacks through schedule, which
 * re-enters startNext on the main thread whenever a download stops. startOrQueue and startNext
 * share the class lock, so the active-count check and the start happen together. A single
 * low-priority timer thread ticks every download while any timer runs.
 */
package com.soltevo.android.td.lib.queue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.store.DownloadStore;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download service and its queue. Screens send it intents (AppConfig.ACTION_*); it keeps the
 * list of downloads, runs at most SettingsActivity.getNumDown of them at once and starts the
 * queued ones as others stop. The list and the store are static so that screens in the same
 * process read the very objects the service runs.
 */
public class DownloadQueue extends Service {
    private static final String TAG = "DownloadQueue";
    /**
     * The downloads, newest first. items is the same list.
     */
    public static List downloads = null;
    public static List items = null;
    /**
     * The process-wide DownloadStore instance; every stored row read or written here goes through
     * it.
     */
    public static DownloadStore store = DownloadStore.instance;
    /**
     * Set by onCreate, onStartCommand and load; startNext and schedule do nothing while it is
     * null.
     */
    static Context appContext;
    /**
     * The live service instance, which stopIfIdle uses to stop it; null when no service is alive.
     */
    static DownloadQueue service;
    /**
     * Non-null while the shared timer thread runs; it is set and cleared only under the
     * DownloadQueue class lock.
     */
    private static Thread nativeTimerThread;
    /**
     * Queued downloads that were paused or failed before, so they resume when their turn comes.
     */
    private static final Set<Download> resumeWhenStarted = Collections.synchronizedSet(new HashSet<Download>());

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering the instance lets stopIfIdle stop it. The list outlives a service instance
        // within the process, so it is loaded only the first time.
        service = this;
        appContext = getApplicationContext();
        if (downloads == null) {
            load(appContext);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if it still points here, so it never drops a reference that
        // another instance set.
        if (service == this) {
            service = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();
        // Repeats onCreate's guard, so the action code below can rely on a loaded list.
        if (downloads == null) {
            load(appContext);
        }
        if (intent != null && intent.getAction() != null) {
            // A missing extras bundle becomes an empty one, so the getters below return null,
            // false or 0 instead of failing.
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String action = intent.getAction();
            Logger2.info(TAG, "onStartCommand " + action);
            if (action.equals(AppConfig.ACTION_URL)) {
                startUrl(extras);
            } else if (action.equals(AppConfig.ACTION_PAUSE)) {
                // find returns null for an unknown url and path pair, and pause, cancel and remove
                // all ignore null.
                pause(find(extras.getString("url"), extras.getString("localPath")));
            } else if (action.equals(AppConfig.ACTION_CANCEL)) {
                cancel(find(extras.getString("url"), extras.getString("localPath")));
            } else if (action.equals(AppConfig.ACTION_RESUME)) {
                Download d = find(extras.getString("url"), extras.getString("localPath"));
                // Resuming an already active download would start it twice, so only an idle one
                // goes through startOrQueue, which may still queue it when all slots are taken.
                if (d != null && !DownloadHelper.isDownloadActive(d)) {
                    startOrQueue(d, false);
                }
            } else if (action.equals(AppConfig.ACTION_REMOVE)) {
                remove(find(extras.getString("url"), extras.getString("localPath")), extras.getBoolean("deleteFromDisk"));
            } else if (action.equals(AppConfig.ACTION_PAUSE_ALL)) {
                // PAUSE_ALL and CANCEL_ALL reach every entry; pause and cancel themselves leave
                // alone the statuses they do not apply to.
                for (Object d : downloads) {
                    pause((Download) d);
                }
            } else if (action.equals(AppConfig.ACTION_CANCEL_ALL)) {
                for (Object d : downloads) {
                    cancel((Download) d);
                }
            } else if (action.equals(AppConfig.ACTION_START_QUEUE)) {
                // Missing auto and batch extras read as false. In that case startQueue starts
                // nothing itself, and only the startNext below picks up queued downloads.
                startQueue(this, extras.getBoolean("auto"), extras.getBoolean("batch"));
            }
        }
        // Runs after every action, with or without an intent. Freed slots go to queued downloads,
        // and the service stops itself when the setting allows it and nothing is active or queued.
        startNext();
        stopIfIdle();
        // START_NOT_STICKY: a killed service is not recreated until another intent arrives, and
        // load then brings previously running downloads back as paused.
        return START_NOT_STICKY;
    }

    /**
     * A new download, or the queue's own one for the same url and file found again: a paused or
     * failed one resumes, unless restart or overwrite asks to start it from zero.
     */
    private void startUrl(Bundle extras) {
        String url = extras.getString("url");
        String dir = extras.getString("localDir");
        String name = extras.getString("filebasename");
        boolean normalMode = extras.getBoolean("mode");
        // Either extra asks for a fresh start. With both false, an existing paused or failed
        // download keeps its bytes.
        boolean fromZero = extras.getBoolean("restart") || extras.getBoolean("overwrite");
        // The key is the url plus dir + "/" + name, matched against each download's getFilePath,
        // so the same url saved under another name is a separate download.
        Download d = find(url, dir + "/" + name);
        if (d == null) {
            // Arguments follow the constructor order used by DownloadStore.loadAll: seqId -1 means
            // not stored yet and progress is 0. Normal mode always uses one chunk, and the other
            // mode takes getNumChunks; for example, normalMode false with getNumChunks 4 gives 4
            // chunks.
            d = new Download(getApplicationContext(), dir, name, normalMode ? 1 : SettingsActivity.getNumChunks(this), url,
                    DownloadStatus.DOWNLOAD_PENDING, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), -1,
                    extras.getLong("contentLength"), 0, normalMode, AppConfig.enablePersistentState, extras.getString("fileID"),
                    extras.getBoolean("upload") ? "U" : "D");
            if (extras.getString("uploadUrlPath") != null) {
                d.uploadUrl = extras.getString("uploadUrlPath");
            }
            d.remoteFileName = extras.getString("remoteFileName");
            d.folderId = extras.getString("parentFolderID");
            d.folderName = extras.getString("parentFolderName");
            // Index 0 keeps the list newest first, matching the store's order, so startNext, which
            // walks from the end, reaches this download last.
            downloads.add(0, d);
        } else if (DownloadHelper.isDownloadActive(d)) {
            // An active download is left running and the request is dropped, queueOnly included.
            return;
        } else if (fromZero) {
            // the restart is asked once: a later resume of this download resumes
            d.overwrite = false;
            d.normalMode = normalMode;
            resumeWhenStarted.remove(d);
            // reset clears the old progress before the status returns to PENDING. Dropping the
            // resume mark stops a later start from resuming the old bytes.
            d.reset();
            d.status = DownloadStatus.DOWNLOAD_PENDING;
        }
        if (extras.getBoolean("queueOnly")) {
            // queueOnly only marks the download QUEUED; the startNext that follows in
            // onStartCommand still starts it at once if a slot is free.
            queue(d);
        } else {
            startOrQueue(d, false);
        }
    }

    private static void queue(Download d) {
        // Records a paused or failed download before its status is overwritten with QUEUED, since
        // afterwards only resumeWhenStarted tells startOrQueue to resume rather than start over.
        if (d.status == DownloadStatus.DOWNLOAD_PAUSED || d.status == DownloadStatus.DOWNLOAD_FAILED) {
            resumeWhenStarted.add(d);
        }
        d.setStatus(DownloadStatus.DOWNLOAD_QUEUED, true);
    }

    /**
     * Starts the download when fewer than getNumDown run, otherwise it waits as QUEUED.
     */
    private static synchronized void startOrQueue(Download d, boolean fromQueue) {
        // fromQueue means startNext has already checked the limit under this same lock, so the
        // check is skipped. Example: with getNumDown 2 and 2 active, a new request becomes QUEUED.
        if (!fromQueue && count() >= SettingsActivity.getNumDown(appContext)) {
            queue(d);
            return;
        }
        // remove is the first operand, so it always runs and the mark is cleared whichever branch
        // follows.
        boolean resume = resumeWhenStarted.remove(d) || d.status == DownloadStatus.DOWNLOAD_PAUSED
                || d.status == DownloadStatus.DOWNLOAD_FAILED;
        d.queued = false;
        // with no chunks saved (it failed before any byte came) there is nothing to resume from
        if (resume && (!d.persistent || store.loadChunks(d.seqId) != null)) {
            // restoreState sizes the downloaders from the saved chunks of a paused download
            d.status = DownloadStatus.DOWNLOAD_PAUSED;
            d.resume();
        } else {
            // A completed or cancelled download starts again from zero, so its old counters are
            // reset first.
            if (d.status == DownloadStatus.DOWNLOAD_COMPLETED || d.status == DownloadStatus.DOWNLOAD_CANCELED) {
                d.reset();
            }
            d.start();
        }
        // The broadcast goes out only when the download was started, not when it was queued above,
        // and carries the url and path keys that find matches on.
        Intent started = new Intent(AppConfig.ACTION_DOWNLOAD_STARTED);
        started.putExtra("url", d.urlPath);
        started.putExtra("localPath", d.getFilePath());
        appContext.sendBroadcast(started);
    }

    /**
     * Starts queued downloads, oldest first, while fewer than getNumDown run.
     */
    static synchronized void startNext() {
        if (downloads == null || appContext == null) {
            return;
        }
        // Walks from the end because the list is newest first, so the oldest queued download gets
        // a slot first. count() is read again for each entry, so any download this loop has made
        // active counts against the limit before the next one.
        for (int i = downloads.size() - 1; i >= 0; i--) {
            Download d = (Download) downloads.get(i);
            if (d.status == DownloadStatus.DOWNLOAD_QUEUED && count() < SettingsActivity.getNumDown(appContext)) {
                startOrQueue(d, true);
            }
        }
    }

    private static void stopIfIdle() {
        // Stops only when isStopService allows it and no download is active or QUEUED; a paused or
        // failed download does not keep the service alive.
        if (service != null && SettingsActivity.isStopService(appContext) && count() == 0 && !hasQueued()) {
            Logger2.info(TAG, "Nothing active, stopping the service");
            service.stopSelf();
        }
    }

    private static boolean hasQueued() {
        for (Object o : downloads) {
            if (((Download) o).status == DownloadStatus.DOWNLOAD_QUEUED) {
                return true;
            }
        }
        return false;
    }

    private static void pause(Download d) {
        if (d == null) {
            return;
        }
        // Dropping the mark keeps the set from holding a download that is no longer queued.
        resumeWhenStarted.remove(d);
        if (d.status == DownloadStatus.DOWNLOAD_RUNNING) {
            d.pause();
        } else if (d.status == DownloadStatus.DOWNLOAD_QUEUED || d.status == DownloadStatus.DOWNLOAD_PENDING) {
            d.setStatus(DownloadStatus.DOWNLOAD_PAUSED, true);
        }
    }

    private static void cancel(Download d) {
        if (d == null) {
            return;
        }
        resumeWhenStarted.remove(d);
        if (d.status == DownloadStatus.DOWNLOAD_RUNNING || d.status == DownloadStatus.DOWNLOAD_PAUSING) {
            // For a running or pausing download with downloaders, Download.cancel stops them and
            // finishes the cancel. Without downloaders, the code falls through to the direct path
            // below.
            if (d.downloaders != null) {
                d.cancel();
                return;
            }
        }
        if (d.status != DownloadStatus.DOWNLOAD_CANCELED && d.status != DownloadStatus.DOWNLOAD_COMPLETED
                && d.status != DownloadStatus.DOWNLOAD_CANCELING) {
            // a download that is not running: the same end as Download's CANCELING step
            d.setStatus(DownloadStatus.DOWNLOAD_CANCELED, true);
            // The partial file is deleted before reset, so a later start of the same entry finds
            // no old file at its path.
            StreamUtils.deleteFile(d.getFilePath());
            d.reset();
        }
    }

    private static void remove(Download d, boolean deleteFromDisk) {
        if (d == null) {
            return;
        }
        // An active download is cancelled first, so it is stopped before the entry leaves the list
        // and the store.
        if (DownloadHelper.isDownloadActive(d)) {
            cancel(d);
        }
        resumeWhenStarted.remove(d);
        downloads.remove(d);
        store.delete(d);
        // deleteFromDisk also removes a completed file; without it, only the entry and its stored
        // rows go.
        if (deleteFromDisk) {
            StreamUtils.deleteFile(d.getFilePath());
        }
    }

    /**
     * auto: a retry (alarm or network) of the downloads due one. batch: every download that is
     * not running or done. Otherwise only the queued ones.
     */
    static void startQueue(Context context, boolean auto, boolean batch) {
        // Each start goes through startOrQueue with fromQueue false, so once getNumDown downloads
        // are active, the rest become QUEUED. With neither flag set, this loop starts nothing.
        for (Object o : downloads) {
            Download d = (Download) o;
            if (auto && isDue(context, d, true)) {
                d.autoRetry = true;
                startOrQueue(d, false);
            } else if (!auto && batch && (d.status == DownloadStatus.DOWNLOAD_PAUSED || d.status == DownloadStatus.DOWNLOAD_FAILED
                    || d.status == DownloadStatus.DOWNLOAD_PENDING)) {
                startOrQueue(d, false);
            }
        }
    }

    /**
     * A failed download, or a paused or queued one when the settings include them, that has trials
     * left (when checkTrials).
     */
    private static boolean isDue(Context context, Download d, boolean checkTrials) {
        // && binds tighter than ||, so a FAILED download is always due, and a PAUSED or QUEUED one
        // only when the setting includes them. Example: with getAutoRetryTrials 3, trial counts 1
        // to 3 are due and 4 is not; checkTrials false ignores the count.
        boolean due = d.status == DownloadStatus.DOWNLOAD_FAILED
                || (d.status == DownloadStatus.DOWNLOAD_PAUSED || d.status == DownloadStatus.DOWNLOAD_QUEUED)
                && SettingsActivity.isAutoRetryIncludePausedAndQueued(context);
        // autoRetryTrials counts the failures, the first one included: setting N allows N retries
        return due && (!checkTrials || d.autoRetryTrials <= SettingsActivity.getAutoRetryTrials(context));
    }

    /**
     * Reads the stored downloads into the list. A download that was running when the process
     * ended comes back paused.
     */
    public static synchronized void load(Context context) {
        // Keeps the application context, not the caller's receiver or activity context, in the
        // static field.
        appContext = context.getApplicationContext();
        store.init(appContext);
        // The store's list is copied into a CopyOnWriteArrayList, so it can be iterated while the
        // service and other threads change it.
        List list = new CopyOnWriteArrayList(store.loadAll(appContext));
        for (Object o : list) {
            Download d = (Download) o;
            // No downloader survives the process. A download stored as active, resumed or
            // finalizing is therefore turned into PAUSED, both in memory and in the store, and
            // startOrQueue later resumes it from its saved chunks.
            if (DownloadHelper.isDownloadActive(d) || d.status == DownloadStatus.DOWNLOAD_RESUMED
                    || d.status == DownloadStatus.DOWNLOAD_FINALIZE) {
                d.status = DownloadStatus.DOWNLOAD_PAUSED;
                store.updateStatus(d, d.status.ordinal());
            }
        }
        // Both fields are assigned the same list only after the statuses are fixed, so readers
        // never see the raw stored statuses.
        downloads = list;
        items = list;
    }

    /**
     * Stores every download, or only the active ones when onlyActive.
     */
    public static void save(boolean onlyActive) {
        if (downloads == null) {
            return;
        }
        for (Object o : downloads) {
            Download d = (Download) o;
            // store.save inserts a persistent download that has no row yet, and otherwise writes
            // every column except status.
            if (!onlyActive || DownloadHelper.isDownloadActive(d)) {
                store.save(d);
            }
        }
    }

    /**
     * The queue's own instance of the same download (same url and file), or null.
     */
    public static Download find(Download download) {
        if (download == null) {
            return null;
        }
        // Matches by url and file path, so an equal but separate Download object maps to the
        // instance the queue runs.
        return find(download.urlPath, download.getFilePath());
    }

    /**
     * Null url or path matches only a stored null, through same. The first match in list order,
     * which is the newest, wins.
     */
    static Download find(String url, String localPath) {
        if (downloads == null) {
            return null;
        }
        for (Object o : downloads) {
            Download d = (Download) o;
            if (same(d.urlPath, url) && same(d.getFilePath(), localPath)) {
                return d;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Empties the list in memory; the store keeps its rows.
     */
    public static void clear() {
        // downloads stays a non-null empty list, so onStartCommand does not reload it from the
        // store.
        if (downloads != null) {
            downloads.clear();
        }
    }

    /**
     * The number of active downloads (running, pausing, canceling or failing).
     */
    public static int count() {
        int n = 0;
        if (downloads != null) {
            // Recounted over the whole list on each call; with no list loaded the count is 0.
            for (Object o : downloads) {
                if (DownloadHelper.isDownloadActive((Download) o)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Pauses every download, so that each can resume later.
     */
    public static void stopAll(boolean onDestroy) {
        if (downloads == null) {
            return;
        }
        // Each entry goes through pause, so running downloads are paused, queued or pending ones
        // become PAUSED, and every resume mark is cleared.
        for (Object o : downloads) {
            pause((Download) o);
        }
    }

    public static boolean hasPendingDownloads(Context context, boolean checkTrials) {
        // A receiver may run in a process where no service has loaded the list, so it is read from
        // the store here.
        if (downloads == null) {
            load(context);
        }
        for (Object o : downloads) {
            if (isDue(context, (Download) o, checkTrials)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on every stopped or stopping status: a failed download with autoRetry and trials
     * left goes back to the queue, and queued downloads start as others stop. Runs on the main
     * thread.
     */
    public static void schedule(final Download download, final boolean autoRetry) {
        // Download callbacks come from worker threads; posting to the main looper makes the queue
        // changes run on the same thread as onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (downloads == null || appContext == null) {
                    return;
                }
                // contains keeps a removed download from coming back. Example: with
                // getAutoRetryTrials 2 and autoRetryTrials 3, the download stays FAILED.
                if (autoRetry && download.status == DownloadStatus.DOWNLOAD_FAILED && downloads.contains(download)
                        && download.autoRetryTrials <= SettingsActivity.getAutoRetryTrials(appContext)) {
                    Logger2.info(TAG, "Retrying " + download.fileName + ", trial " + download.autoRetryTrials);
                    queue(download);
                }
                // Runs whether or not a retry was queued, so every stop frees a slot for the next
                // QUEUED download.
                startNext();
                stopIfIdle();
            }
        });
    }

    /**
     * One shared timer thread that ticks every download whose timer runs, instead of one thread
     * per download.
     */
    public static synchronized void startNativeTimer() {
        // Only one timer thread exists at a time; a call while it runs returns at once.
        if (nativeTimerThread != null) {
            return;
        }
        nativeTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // ticking records whether any download still had a running timer in this pass;
                    // a pass with none ends the thread.
                    boolean ticking = false;
                    if (downloads != null) {
                        for (Object o : downloads) {
                            Download d = (Download) o;
                            if (!d.timerStopped) {
                                ticking = true;
                                d.tick();
                            }
                        }
                    }
                    // The field is cleared under the class lock, the same lock startNativeTimer
                    // holds, so a later startNativeTimer call sees null and starts a fresh thread.
                    synchronized (DownloadQueue.class) {
                        if (!ticking) {
                            nativeTimerThread = null;
                            return;
                        }
                    }
                    try {
                        // One pass per AppConfig.updateIntervalMs; an interrupt only cuts the
                        // sleep short, and the loop goes on.
                        Thread.sleep(AppConfig.updateIntervalMs);
                    } catch (InterruptedException e) {
                        Logger2.info(TAG, "Native timer interrupted");
                    }
                }
            }
        }, "NativeTimer");
        // Minimum priority, so the ticking thread yields to the other threads in the process.
        nativeTimerThread.setPriority(Thread.MIN_PRIORITY);
        nativeTimerThread.start();
    }
}
