/*
 * Handles the dialog's OK button. validateAndStart does the work, and the dialog is dismissed only
 * when it returns true, so invalid input leaves the dialog open for correction.
 */
package com.soltevo.android.td.ui;

import android.view.View;

class OkClickListener implements View.OnClickListener {
    final DownloadDialog dialog;

    OkClickListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (!dialog.activity.validateAndStart()) return;
        if (dialog.activity.dialog != null) {
            dialog.activity.dialog.dismiss();
        }
    }
}
