/*
 * Logs the start and calls updateTimeLoop, and only after it returns blocks on updateLock until
 * DownloadListActivity.ready is true. The loop re-checks ready after each wake-up, and the final
 * notifyAll wakes other threads waiting on the same lock; any exception, including an interrupt,
 * is logged and ends the task.
 */
package com.soltevo.android.td.ui;

import com.soltevo.android.base.Logger2;

import static com.soltevo.android.td.ui.DownloadListActivity.logTag;
import static com.soltevo.android.td.ui.DownloadListActivity.ready;
import static com.soltevo.android.td.ui.DownloadListActivity.updateLock;
import static com.soltevo.android.td.ui.DownloadListActivity.updateTimeLoop;

// Starts the UI time listener, then waits until the list is ready
class TimeListenerTask implements Runnable {
    @Override
    public void run() {
        try {
            Logger2.log(logTag, "UI Time Listener Started...");
            updateTimeLoop();
            synchronized (updateLock) {
                while (!ready) {
                    updateLock.wait();
                }
                updateLock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.log(logTag, "Time listener thread error: " + e.getMessage());
        }
    }
}
