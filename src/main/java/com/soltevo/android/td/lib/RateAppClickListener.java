/*
 * Keeps the Activity passed in and, on any button of the dialog, hands it to
 * ActivityActions.rateAppOnStore.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.DialogInterface;

import com.soltevo.android.base.ActivityActions;

/**
 * The rating prompt's "Rate" button: opens this app's page on the store.
 */
class RateAppClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    RateAppClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is ignored, so this listener acts the same on any button it is set
        // on.
        ActivityActions.rateAppOnStore(activity);
    }
}
