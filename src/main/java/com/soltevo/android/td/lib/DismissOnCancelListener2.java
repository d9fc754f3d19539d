package com.soltevo.android.td.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * On cancel, dismisses the stored dialog; a null dialog makes this a no-op.
 */
class DismissOnCancelListener2 implements DialogInterface.OnCancelListener {
    private final AlertDialog dialog;

    DismissOnCancelListener2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
