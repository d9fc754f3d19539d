/*
 * Dialog button listener that restarts one download with overwrite set to false. It clears the
 * account token, sets uploadUrl to the string "EMPTY_URL", then calls
 * DownloadListActivity.restartDownload.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;

import com.soltevo.android.td.lib.Download;

class ResumeDownloadListener implements DialogInterface.OnClickListener {
    private final Download download;

    ResumeDownloadListener(Download download) {
        this.download = download;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Differs from RestartDownloadListener only by setting overwrite to false.
        download.overwrite = false;
        // These fields are reset before restartDownload runs, so it reads the new values.
        download.accountToken = null;
        download.uploadUrl = "EMPTY_URL";
        DownloadListActivity.restartDownload(download);
    }
}
