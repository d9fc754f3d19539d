package com.soltevo.android.td.ui;

import android.content.DialogInterface;

/**
 * Cancelling the dialog always finishes the activity.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {
    final DownloadDialog dialog;

    DialogCancelListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog1) {
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        dialog.activity.quitApp();
    }
}
