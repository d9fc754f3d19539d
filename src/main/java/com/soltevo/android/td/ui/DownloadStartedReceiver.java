package com.soltevo.android.td.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.queue.DownloadQueue;

/**
 * Receives AppConfig.ACTION_DOWNLOAD_STARTED: a download was started outside this screen. The
 * screen switches to the queue's instance, shows the stop state and starts polling.
 */
class DownloadStartedReceiver extends BroadcastReceiver {
    final DownloadActivity owner;

    DownloadStartedReceiver(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Download found = DownloadQueue.find(DownloadActivity.download);
        if (found == null && DownloadQueue.downloads != null && !DownloadQueue.downloads.isEmpty())
            found = (Download) DownloadQueue.downloads.get(0);
        if (found == null)
            return;
        DownloadActivity.download = found;
        owner.showStopState();
        owner.disableOpenButton();
        owner.startTimerIfNeeded();
    }
}
