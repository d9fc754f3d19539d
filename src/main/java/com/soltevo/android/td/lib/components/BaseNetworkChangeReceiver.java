/*
 * Reacts to connectivity broadcasts by retrying due downloads. It runs the setupLib hook and gives
 * up unless there is a connected active network and auto-retry on reconnect is enabled. When the
 * Wi-Fi-only setting is on, any other network type is rejected. Otherwise it starts the auto-batch
 * service, the same call the retry alarm makes, but only if DownloadQueue reports a download still
 * due a retry.
 */
package com.soltevo.android.td.lib.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.SettingsActivity;

/**
 * On a connectivity change: when the network is back and the auto-retry settings allow it (any
 * network, or Wi-Fi only), starts the queue again for the downloads that are due a retry.
 */
public class BaseNetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Sets up the app's shared config before anything else runs in this process.
     */
    public void setupLib(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setupLib(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, so both end in the
        // early return below.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || !SettingsActivity.isAutoRetryWhenInternetAvail(context)) {
            return;
        }
        // With Wi-Fi only set, mobile or any other non-Wi-Fi type returns here even though the
        // device is connected.
        if (SettingsActivity.isAutoRetryOnlyWifi(context) && info.getType() != ConnectivityManager.TYPE_WIFI) {
            Logger2.info("BaseNetworkChangeReceiver", "Not on Wi-Fi, no retry");
            return;
        }
        if (DownloadQueue.hasPendingDownloads(context, true)) {
            Logger2.info("BaseNetworkChangeReceiver", "Network is back, retrying pending downloads");
            DownloadHelper.startAutoBatchService(context, true, false);
        }
    }
}
