/*
 * Click handler for the download-folder preference. It delegates to
 * SettingsActivity.launchFolderPicker, whose true result marks the click as handled.
 */
package com.soltevo.android.td.prefs;

import android.preference.Preference;

class DownloadDirClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity owner;

    DownloadDirClickListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return owner.launchFolderPicker();
    }
}
