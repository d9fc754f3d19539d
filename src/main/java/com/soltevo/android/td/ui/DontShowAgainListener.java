/*
 * Writes the inverse of the check box into the prompt setting on every change, through
 * SettingsActivity.setPrompt with the dialog's activity as context, so unchecking turns the prompt
 * back on.
 */
package com.soltevo.android.td.ui;

import android.widget.CompoundButton;

import com.soltevo.android.td.prefs.SettingsActivity;

/**
 * A checked box turns the prompt off, so the next link starts at once (prepareDownload reads it
 * through isPrompt).
 */
class DontShowAgainListener implements CompoundButton.OnCheckedChangeListener {
    final DownloadDialog dialog;

    DontShowAgainListener(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsActivity.setPrompt(dialog.activity, !isChecked);
    }
}
