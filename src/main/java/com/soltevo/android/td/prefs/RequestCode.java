/*
 * Holds the int codes the settings screen passes when starting activities and returning results,
 * kept together as constants so callers share one value each.
 */
package com.soltevo.android.td.prefs;

/**
 * Request and result codes of the settings screen. None of them equals 10001, the folder picker's
 * result code, which every onActivityResult reads as "folder chosen".
 */
public final class RequestCode {
    public static final int SETTINGS = 1;
    public static final int REQUEST_FOLDER_PICKER = 2;
    public static final int settingsResult = 3;
}
