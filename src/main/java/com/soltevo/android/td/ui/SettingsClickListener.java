/*
 * Opens the settings screen from the dialog's settings button through
 * DownloadActivity2.showSettings.
 */
package com.soltevo.android.td.ui;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {
    final DownloadDialog dialog;

    SettingsClickListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.activity.showSettings();
    }
}
