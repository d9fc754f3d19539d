/*
 * Acts on the pause confirmation's positive button. It sends a pause or cancel action for
 * DownloadActivity's static download through DownloadHelper, then asks the owning activity to
 * start its polling timer if it is not running.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.soltevo.android.td.lib.DownloadHelper;

/**
 * "Yes" button of the pause confirmation: pauses the running download when pausable, otherwise
 * cancels it. Polling is kept running so the paused or canceled state reaches the screen.
 */
class StopDownloadClickListener implements DialogInterface.OnClickListener {
    final DownloadActivity owner;
    private final boolean pausable;
    private final Activity activity;

    StopDownloadClickListener(DownloadActivity owner, boolean pausable, Activity activity) {
        this.owner = owner;
        this.pausable = pausable;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // pausable is fixed when the dialog is built; the click does not re-check the download's
        // state before choosing the action.
        if (pausable)
            DownloadHelper.sendPauseAction(activity, DownloadActivity.download);
        else
            DownloadHelper.sendCancelAction(activity, DownloadActivity.download);
        owner.startTimerIfNeeded();
    }
}
