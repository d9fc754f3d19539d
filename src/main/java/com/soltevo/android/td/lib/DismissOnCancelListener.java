/*
 * When the dialog is cancelled, dismisses the held AlertDialog if one was given, then finishes the
 * activity so the screen closes with it. The dialog may be null; the activity may not.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    private final AlertDialog dialog;
    private final Activity activity;

    DismissOnCancelListener(AlertDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.activity.finish();
    }
}
