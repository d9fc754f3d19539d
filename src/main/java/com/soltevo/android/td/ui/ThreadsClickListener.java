/*
 * Opens the thread-count list from the dialog's threads button. While the first-num-chunks setting
 * is still set, a click also clears it and shows a tip, so the tip appears once.
 */
package com.soltevo.android.td.ui;

import android.view.View;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.prefs.SettingsActivity;

class ThreadsClickListener implements View.OnClickListener {
    final DownloadDialog dialog;

    ThreadsClickListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (SettingsActivity.isFirstNumChunks(dialog.activity)) {
            SettingsActivity.setFirstNumChunks(dialog.activity, false);
            Logger2.showTip(dialog.activity.activity, "Use Wisely");
        }
        dialog.showThreadsDialog();
    }
}
