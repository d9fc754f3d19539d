/*
 * Matches the broadcast's "url" and "localPath" extras against the queue's entries and makes the
 * match DownloadActivity's shared download, so the screen's polling follows the queue's own
 * instance.
 */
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
        // The started download is the queue's entry with the broadcast's url and file, else the
        // screen's own one.
        Download found = null;
        if (DownloadQueue.downloads != null) {
            // There is no break, so when several entries match, the last one in queue order wins.
            for (Object o : DownloadQueue.downloads) {
                Download d = (Download) o;
                if (d.urlPath != null && d.urlPath.equals(intent.getStringExtra("url"))
                        && d.getFilePath().equals(intent.getStringExtra("localPath")))
                    found = d;
            }
        }
        // Falls back to the queue's copy of the screen's current download; when neither exists the
        // broadcast is ignored and the screen is left as it was.
        if (found == null)
            found = DownloadQueue.find(DownloadActivity.download);
        if (found == null)
            return;
        DownloadActivity.download = found;
        owner.showStopState();
        owner.disableOpenButton();
        owner.startTimerIfNeeded();
    }
}
