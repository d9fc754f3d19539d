/*
 * Cancel listener that dismisses the stored dialog and, when moveToBack is set, sends the
 * activity's task to the background. The activity is not finished, and moveToBack is fixed at
 * construction.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissMoveToBackCancelListener implements DialogInterface.OnCancelListener {
    private final AlertDialog dialog;
    private final boolean moveToBack;
    private final Activity activity;

    DismissMoveToBackCancelListener(AlertDialog dialog, boolean moveToBack, Activity activity) {
        this.dialog = dialog;
        this.moveToBack = moveToBack;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (moveToBack) {
            // The argument false makes moveTaskToBack act only when this activity is the task's
            // root; otherwise the call does nothing.
            activity.moveTaskToBack(false);
        }
    }
}
