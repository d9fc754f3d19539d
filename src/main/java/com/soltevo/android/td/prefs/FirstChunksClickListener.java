/*
 * On the first click recorded in shared preferences, clears the firstNumChunks flag and flashes a
 * short message. Later clicks do nothing extra. Returning false leaves the click unconsumed for
 * the framework's normal handling.
 */
package com.soltevo.android.td.prefs;

import android.preference.Preference;

import com.soltevo.android.base.Logger2;

class FirstChunksClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity owner;

    FirstChunksClickListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (SettingsActivity.isFirstNumChunks(owner)) {
            SettingsActivity.setFirstNumChunks(owner, false);
            Logger2.flashMessage(owner.hostActivity, "Use Wisely");
        }

        return false;
    }
}
