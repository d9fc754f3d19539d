/*
 * Handles the retry alarm's broadcast. It first runs the setupLib hook, which subclasses override.
 * It then asks DownloadQueue whether any download is still due a retry, and either starts the
 * auto-batch service or cancels the alarm.
 */
package com.soltevo.android.td.lib.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.queue.DownloadQueue;

/**
 * The retry alarm (DownloadHelper.scheduleRetryAlarm): starts the queue again for the downloads
 * that are due a retry, and drops the alarm when none are left.
 */
public class BaseAlarmReceiver extends BroadcastReceiver {

    /**
     * Sets up the app's shared config before anything else runs in this process.
     */
    public void setupLib(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setupLib(context);
        // With checkTrials true, downloads that have used all their trials no longer count, so the
        // alarm is cancelled once every remaining failure is out of trials.
        if (DownloadQueue.hasPendingDownloads(context, true)) {
            Logger2.info("BaseAlarmReceiver", "Retrying pending downloads");
            DownloadHelper.startAutoBatchService(context, true, false);
        } else {
            DownloadHelper.cancelRetryAlarm(context);
        }
    }
}
