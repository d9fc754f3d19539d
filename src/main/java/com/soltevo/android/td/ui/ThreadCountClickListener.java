/*
 * Applies a choice from the threads list: the zero-based index becomes a count, e.g. index 2 gives
 * 3 threads. The count is stored and drawn on the button, and the list is closed.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;

import com.soltevo.android.td.prefs.SettingsActivity;

class ThreadCountClickListener implements DialogInterface.OnClickListener {
    final DownloadDialog dialog;

    ThreadCountClickListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface threadsDialog, int which) {
        SettingsActivity.setNumChunks(dialog.activity.activity, which + 1);
        dialog.activity.showThreadCount(which + 1);
        threadsDialog.cancel();
    }
}
