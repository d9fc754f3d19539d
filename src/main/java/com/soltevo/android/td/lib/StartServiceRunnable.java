/*
 * Runnable that sends the service a single ACTION_CANCEL_ALL intent built by
 * DownloadHelper.createServiceIntent, with no extras naming a download.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.Intent;

import com.soltevo.android.td.prefs.AppConfig;

class StartServiceRunnable implements Runnable {
    private final Activity activity;

    StartServiceRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent cancelIntent = DownloadHelper.createServiceIntent(activity, AppConfig.ACTION_CANCEL_ALL);
        activity.startService(cancelIntent);
    }
}
