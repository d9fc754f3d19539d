/*
 * An IOException subtype, caught by any IOException handler that does not catch it first.
 */
package com.soltevo.android.td.lib;

import java.io.IOException;

/**
 * The server answered with an error status (400 or above).
 */
public class DownloadStoppedException extends IOException {
    public DownloadStoppedException(String message) {
        super(message);
    }
}
