/*
 * Runnable that asks the service to pause one download. It sends an ACTION_PAUSE intent whose
 * "url" and "localPath" extras identify the download, and reads both values from the Download at
 * run time.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.td.prefs.AppConfig;

class StartUrlAltServiceRunnable implements Runnable {
    private final Activity activity;
    private final Download download;

    StartUrlAltServiceRunnable(Activity activity, Download download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public void run() {
        Intent pauseIntent = DownloadHelper.createServiceIntent(activity, AppConfig.ACTION_PAUSE);
        Bundle extras = new Bundle();
        extras.putString("url", download.urlPath);
        extras.putString("localPath", download.getFilePath());
        pauseIntent.putExtras(extras);
        activity.startService(pauseIntent);
    }
}
