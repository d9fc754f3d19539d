/*
 * Posted to the main looper by UpdateFinishedDownloadsTask so the shared adapter is told its data
 * changed on the UI thread.
 */
package com.soltevo.android.td.ui;

import static com.soltevo.android.td.ui.DownloadListActivity.adapter;

class NotifyAdapterTask implements Runnable {
    final UpdateFinishedDownloadsTask task;

    NotifyAdapterTask(UpdateFinishedDownloadsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
