/*
 * Body of the download's timer thread. It runs the download's timer loop, then blocks on timerLock
 * until timerStopped is set and wakes any other waiters before exiting. Each exit path, normal or
 * exceptional, ends with a final log line.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.Logger2;

class TimeListenerRunnable implements Runnable {
    final Download download;

    TimeListenerRunnable(Download download) {
        this.download = download;
    }

    @Override
    public void run() {
        try {
            Logger2.log(Download.LOG_TAG, "Download Time Listener Started...");
            download.runTimerLoop();
            synchronized (download.timerLock) {
                // Waiting inside a loop makes spurious wakeups or unrelated notifies go back to
                // sleep until timerStopped is really true. The setter must hold timerLock and call
                // notify for this wait to end.
                while (!download.timerStopped) {
                    download.timerLock.wait();
                }
                // Once stopped, this wakes every other thread waiting on the same lock so they can
                // see timerStopped as well.
                download.timerLock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.log(Download.LOG_TAG, "Download Time listener thread error: " + e.getMessage());
        }
        Logger2.log(Download.LOG_TAG, "Time listener thread exited...");
    }
}
