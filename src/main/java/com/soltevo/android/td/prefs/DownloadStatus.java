/*
 * Names the states a download can be in; the list screen compares Download.status against them to
 * fill History and to pick which downloads resume, start or clear.
 */
package com.soltevo.android.td.prefs;

/**
 * State of a download. The store keeps the ordinal, so the order of the constants is the stored
 * format and must not change.
 */
public enum DownloadStatus {
    DOWNLOAD_PENDING,
    DOWNLOAD_QUEUED,
    DOWNLOAD_RUNNING,
    DOWNLOAD_RESUMED,
    DOWNLOAD_PAUSING,
    DOWNLOAD_PAUSED,
    DOWNLOAD_CANCELING,
    DOWNLOAD_CANCELED,
    DOWNLOAD_FAILING,
    DOWNLOAD_FAILED,
    DOWNLOAD_FINALIZE,
    DOWNLOAD_COMPLETED,
    DOWNLOAD_NULL
}
