/*
 * Cancel listener that dismisses its stored dialog and then, if finishActivity was set at
 * construction, finishes the given activity. Dismissal is skipped when the dialog is null.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Cancel listener that dismisses a dialog and optionally finishes the activity.
 */
class DialogDismissCancelListener implements DialogInterface.OnCancelListener {
    final DownloadActivity owner;
    private final AlertDialog dialog;
    private final boolean finishActivity;
    private final Activity activity;

    DialogDismissCancelListener(DownloadActivity owner, AlertDialog dialog, boolean finishActivity, Activity activity) {
        this.owner = owner;
        this.dialog = dialog;
        this.finishActivity = finishActivity;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The stored dialog is dismissed, not the interface passed in.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        // The activity is not null-checked, so it must be given whenever finishActivity is true.
        // The dialog is dismissed before the activity finishes.
        if (this.finishActivity) {
            this.activity.finish();
        }
    }
}
