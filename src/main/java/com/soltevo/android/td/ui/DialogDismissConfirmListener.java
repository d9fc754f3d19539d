/*
 * Button listener that dismisses its stored dialog and then finishes the given activity if
 * finishActivity was set. The button index is ignored, so every button it is attached to behaves
 * the same.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Click listener that dismisses a dialog and optionally finishes the activity.
 */
class DialogDismissConfirmListener implements DialogInterface.OnClickListener {
    final DownloadActivity owner;
    private final AlertDialog dialog;
    private final boolean finishActivity;
    private final Activity activity;

    DialogDismissConfirmListener(DownloadActivity owner, AlertDialog dialog, boolean finishActivity, Activity activity) {
        this.owner = owner;
        this.dialog = dialog;
        this.finishActivity = finishActivity;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A null dialog skips the dismiss but still allows the finish below.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        // The activity is not null-checked, so it must be given whenever finishActivity is true.
        if (this.finishActivity) {
            this.activity.finish();
        }
    }
}
