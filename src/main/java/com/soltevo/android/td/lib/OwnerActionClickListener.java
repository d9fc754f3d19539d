/*
 * Dialog button listener that hands the owning DownloadHelper the activity and the current
 * AppConfig.exitProcessOnExit value. The flag is read when the button is clicked, not when the
 * listener is built.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.DialogInterface;

import com.soltevo.android.td.prefs.AppConfig;

/**
 * On any button, passes AppConfig.exitProcessOnExit to owner.applyChoice; which button was pressed
 * is ignored.
 */
class OwnerActionClickListener implements DialogInterface.OnClickListener {
    final DownloadHelper owner;
    private final Activity activity;

    OwnerActionClickListener(DownloadHelper owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        owner.applyChoice(activity, AppConfig.exitProcessOnExit);
    }
}
