/*
 * Reacts to preference edits while the settings screen is resumed. Changing either auto-retry key
 * schedules the retry alarm when interval retry is on and cancels it when off. Turning on the
 * include-paused key schedules it again only if interval retry is also on. Every change, whatever
 * the key, ends with a refresh of the screen's summaries.
 */
package com.soltevo.android.td.prefs;

import android.content.SharedPreferences;

import com.soltevo.android.td.lib.DownloadHelper;

class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final SettingsActivity owner;

    PrefChangeListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("autoRetryOnIntervalPref") || key.equals("autoRetryIntervalPref")) {
            if (SettingsActivity.isAutoRetryOnInterval(owner.hostActivity)) {
                DownloadHelper.scheduleRetryAlarm(owner.hostActivity);
            } else {
                DownloadHelper.cancelRetryAlarm(owner.hostActivity);
            }
        }
        if ((key.equals("autoRetryIncludePausedAndQueuedPref")) &&
                (SettingsActivity.isAutoRetryOnInterval(owner.hostActivity)) && (SettingsActivity.isAutoRetryIncludePausedAndQueued(owner.hostActivity))) {
            DownloadHelper.scheduleRetryAlarm(owner.hostActivity);
        }

        owner.refreshSummaries();
    }
}
