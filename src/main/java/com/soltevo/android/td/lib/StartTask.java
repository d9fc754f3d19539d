/*
 * Runnable that calls setConnectionMode on its Download, on whichever thread executes it.
 */
package com.soltevo.android.td.lib;

/**
 * The rest of Download.start on its own thread: connection mode, size probe, downloaders.
 */
class StartTask implements Runnable {
    final Download download;

    StartTask(Download download) {
        this.download = download;
    }

    @Override
    public void run() {
        download.setConnectionMode();
    }
}
