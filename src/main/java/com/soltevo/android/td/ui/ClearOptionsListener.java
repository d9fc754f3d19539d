package com.soltevo.android.td.ui;

import android.content.DialogInterface;

/**
 * Runs the clear action chosen by list position, then closes the dialog.
 */
class ClearOptionsListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions must match the list order: completed, failed, paused, queued. Any other
        // position clears nothing.
        switch (which) {
            case 0: DownloadListActivity.removeCompleted(); break;
            case 1: DownloadListActivity.clearFailed(); break;
            case 2: DownloadListActivity.clearPaused(); break;
            case 3: DownloadListActivity.clearQueued(); break;
        }
        // cancel closes the dialog and also fires any cancel listener set on it.
        dialog.cancel();
    }
}
