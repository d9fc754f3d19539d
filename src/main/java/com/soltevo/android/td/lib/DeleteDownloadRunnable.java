/*
 * Asks the download service to remove one download. run packs an ACTION_REMOVE intent with the
 * download's URL, its local file path and whether to delete the file from disk, then starts the
 * service with it.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.td.prefs.AppConfig;

class DeleteDownloadRunnable implements Runnable {
    private final Context context;
    private final Download download;
    private final boolean deleteFromDisk;

    DeleteDownloadRunnable(Context context, Download download, boolean deleteFromDisk) {
        this.context = context;
        this.download = download;
        this.deleteFromDisk = deleteFromDisk;
    }

    @Override
    public void run() {
        Intent delIntent = DownloadHelper.createServiceIntent(this.context, AppConfig.ACTION_REMOVE);
        Bundle bunDel = new Bundle();
        bunDel.putString("url", this.download.urlPath);
        bunDel.putString("localPath", this.download.getFilePath());
        bunDel.putBoolean("deleteFromDisk", this.deleteFromDisk);
        delIntent.putExtras(bunDel);
        this.context.startService(delIntent);
    }
}
