/*
 * Runnable that sets the download's autoRetry flag and then asks the service to resume it. It
 * sends a resume intent carrying the download's URL and local file path as the "url" and
 * "localPath" extras.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.td.prefs.AppConfig;

class SetAutoStartServiceRunnable implements Runnable {
    private final Download download;
    private final boolean autoStart;
    private final Context context;

    SetAutoStartServiceRunnable(Download download, boolean autoStart, Context context) {
        this.download = download;
        this.autoStart = autoStart;
        this.context = context;
    }

    @Override
    public void run() {
        // autoRetry is assigned before the intent is sent, so the flag is already set when the
        // service receives the resume request.
        download.autoRetry = autoStart;
        Intent resumeIntent = DownloadHelper.createServiceIntent(context, AppConfig.ACTION_RESUME);
        Bundle extras = new Bundle();
        extras.putString("url", download.urlPath);
        extras.putString("localPath", download.getFilePath());
        resumeIntent.putExtras(extras);
        context.startService(resumeIntent);
    }
}
