/*
 * Cancel listener that dismisses the stored dialog and can also close the activity. The dialog is
 * skipped when null. The finish flag is fixed at construction, and when it is true the activity
 * must be non-null.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissFinishCancelListener implements DialogInterface.OnCancelListener {
    private final AlertDialog dialog;
    private final boolean finishActivity;
    private final Activity activity;

    DismissFinishCancelListener(AlertDialog dialog, boolean finishActivity, Activity activity) {
        this.dialog = dialog;
        this.finishActivity = finishActivity;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The dismiss runs first, so the dialog is already gone before finish() tears down its
        // activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (finishActivity) {
            activity.finish();
        }
    }
}
