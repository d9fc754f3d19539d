/*
 * Runnable that shows a "Queueing Download" toast naming the download's file. It uses the
 * application context, so it does not depend on the activity's window, and it reads the file name
 * when it runs.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;

import com.soltevo.android.base.Logger2;

class QueueToastRunnable implements Runnable {
    private final Activity activity;
    private final Download download;

    QueueToastRunnable(Activity activity, Download download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public void run() {
        Logger2.showToast(activity.getApplicationContext(), "Queueing Download: " + download.fileName);
    }
}
