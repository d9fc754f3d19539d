/*
 * Sets one downloader's quit flag, identified by its index into the download's downloaders array.
 * A missing array, an index past its end or an empty slot makes the task do nothing.
 */
package com.soltevo.android.td.lib;

/**
 * Tells one downloader to quit, for pause and cancel alike (the download status says which);
 * setQuit may block for seconds, so each runs on its own thread.
 */
class PauseTask implements Runnable {
    final Download download;
    final int index;

    PauseTask(Download download, int index) {
        this.download = download;
        this.index = index;
    }

    @Override
    public void run() {
        // The array is read once, so the checks and the setQuit call use the same array.
        Downloader[] downloaders = download.downloaders;
        if (downloaders != null && index < downloaders.length && downloaders[index] != null) {
            downloaders[index].setQuit(true);
        }
    }
}
