/*
 * Subclasses the library settings screen and supplies its preference entries from the settings_tdb
 * XML resource; AppConfig registers this class as settingsActivityClass.
 */
package com.soltevo.android.tdbeta.config;

import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.turbodownloaderbeta.R;

/**
 * Activity for managing Turbo Downloader
 * application preferences.
 */
public class TDBSettingsManagerActivity extends com.soltevo.android.td.prefs.SettingsActivity {
    @SuppressWarnings("deprecation")
	@Override
    public void addPreferences(){
		addPreferencesFromResource(R.xml.settings_tdb);
    }
}
