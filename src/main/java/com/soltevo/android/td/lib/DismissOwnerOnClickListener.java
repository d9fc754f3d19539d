/*
 * Button listener that dismisses the stored AlertDialog on any button, or does nothing if that
 * dialog is null.
 */
package com.soltevo.android.td.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissOwnerOnClickListener implements DialogInterface.OnClickListener {
    final DownloadHelper owner;
    private final AlertDialog dialog;

    DismissOwnerOnClickListener(DownloadHelper owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
