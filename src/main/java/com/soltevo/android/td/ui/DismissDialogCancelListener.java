/*
 * Dismisses the AlertDialog given at construction when a cancel event arrives, regardless of which
 * dialog reports it; with a null dialog it does nothing.
 */
package com.soltevo.android.td.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissDialogCancelListener implements DialogInterface.OnCancelListener {
    private final AlertDialog dialog;

    DismissDialogCancelListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface d) {
        if (this.dialog != null)
            this.dialog.dismiss();
    }
}
