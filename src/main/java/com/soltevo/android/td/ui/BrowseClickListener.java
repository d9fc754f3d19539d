/*
 * Handles the download dialog's browse button. It asks the activity to open the folder picker, and
 * the chosen directory comes back through DownloadActivity2.onActivityResult.
 */
package com.soltevo.android.td.ui;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.soltevo.android.base.Logger2;

class BrowseClickListener implements View.OnClickListener {
    final DownloadDialog dialog;

    BrowseClickListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = dialog.activity.createFolderPickerIntent();
        dialog.activity.openFileManager(dialog.activity, intent);
        // The SD card hint appears only on KITKAT and older platform levels, after the picker has
        // been requested.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Logger2.showInfo(dialog.activity.activity, "Downloading to an External SD Card directory can increase your download speeds.");
        }
    }
}
