/*
 * Runnable that asks the service to cancel one download. It sends an ACTION_CANCEL intent whose
 * "url" and "localPath" extras identify the download, and reads both values from the Download at
 * run time.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.td.prefs.AppConfig;

class StartUrlServiceRunnable implements Runnable {
    private final Activity activity;
    private final Download download;

    StartUrlServiceRunnable(Activity activity, Download download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public void run() {
        Intent cancelIntent = DownloadHelper.createServiceIntent(activity, AppConfig.ACTION_CANCEL);
        Bundle extras = new Bundle();
        extras.putString("url", download.urlPath);
        extras.putString("localPath", download.getFilePath());
        cancelIntent.putExtras(extras);
        activity.startService(cancelIntent);
    }
}
