/*
 * For each entry of DownloadQueue.items whose seqId is checked in the adapter and whose status is
 * completed, paused, failed or canceled, calls updateItem with that queue index. It then posts
 * NotifyAdapterTask to the main looper so the adapter is notified on the UI thread.
 */
package com.soltevo.android.td.ui;

import android.os.Handler;
import android.os.Looper;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.queue.DownloadQueue;

import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_CANCELED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_COMPLETED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_FAILED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_PAUSED;
import static com.soltevo.android.td.ui.DownloadListActivity.adapter;
import static com.soltevo.android.td.ui.DownloadListActivity.updateItem;

class UpdateFinishedDownloadsTask implements Runnable {

    @Override
    public void run() {
        for (int i = 0; i < DownloadQueue.items.size(); i++) {
            Download dwc = (Download) DownloadQueue.items.get(i);
            if (adapter != null) {
                if (adapter.checkedItems.containsKey(dwc.seqId)) {
                    if (dwc.status == DOWNLOAD_COMPLETED
                        || dwc.status == DOWNLOAD_PAUSED
                        || dwc.status == DOWNLOAD_FAILED
                        || dwc.status == DOWNLOAD_CANCELED) {

                        // Queued, running and other statuses are skipped, as are all items while
                        // the adapter is null.
                        updateItem(i, false);
                    }
                }
            }
        }

        new Handler(Looper.getMainLooper()).post(new NotifyAdapterTask(this));

    }
}
