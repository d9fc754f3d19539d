/*
 * An IOException subtype, so a broad IOException handler also catches it unless this type is
 * caught first.
 */
package com.soltevo.android.td.lib;

import java.io.IOException;

/**
 * Quietly abandons one chunk: its range is already covered by another downloader.
 */
public class DownloadAbortedException extends IOException {
    public DownloadAbortedException(String message) {
        super(message);
    }
}
