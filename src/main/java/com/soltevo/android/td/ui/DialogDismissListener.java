/*
 * Button listener that dismisses the dialog captured at construction whenever any button it is
 * attached to is clicked.
 */
package com.soltevo.android.td.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Button listener that dismisses the given dialog when clicked.
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
    private final AlertDialog dialog;

    DialogDismissListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A null dialog makes the click do nothing.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
