/*
 * Handles the dialog's cancel button: it dismisses the activity's current download dialog, if
 * there is one, and then finishes the activity through quitApp.
 */
package com.soltevo.android.td.ui;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final DownloadDialog dialog;

    CancelClickListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.activity.dialog != null) {
            dialog.activity.dialog.dismiss();
        }
        dialog.activity.quitApp();
    }
}
