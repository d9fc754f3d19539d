/*
 * Button listener that dismisses the stored AlertDialog on any button. A null dialog makes the
 * click a no-op.
 */
package com.soltevo.android.td.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {
    private final AlertDialog dialog;

    DismissOnClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
