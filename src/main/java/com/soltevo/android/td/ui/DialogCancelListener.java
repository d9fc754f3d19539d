/*
 * Runs when the download dialog is cancelled. It dismisses the dialog it is given and finishes the
 * activity, the same end the cancel button reaches.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final DownloadDialog dialog;

    DialogCancelListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
        dialog.activity.quitApp();
    }
}
