/*
 * Dismisses the AlertDialog given at construction when any button click is reported, ignoring the
 * button id and the reporting dialog; with a null dialog it does nothing.
 */
package com.soltevo.android.td.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
    private final AlertDialog dialog;

    DismissDialogClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int id) {
        if (this.dialog != null)
            this.dialog.dismiss();
    }
}
