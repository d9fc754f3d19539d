/*
 * Cancel listener that holds one dialog, captured at construction, and dismisses it when cancel
 * fires. If that dialog is null, cancelling does nothing here.
 */
package com.soltevo.android.td.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Cancel listener that dismisses the given dialog when cancelled.
 */
class DialogCancelDismissListener implements DialogInterface.OnCancelListener {
    private final AlertDialog dialog;

    DialogCancelDismissListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The stored dialog is dismissed, not the dialogInterface passed in.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
