package com.soltevo.android.td.lib;

/**
 * Tells one downloader to quit while the download is CANCELING, so the downloader marks itself
 * cancelling.
 */
class CancelTask implements Runnable {
    final Download download;
    final int index;

    CancelTask(Download download, int index) {
        this.download = download;
        this.index = index;
    }

    @Override
    public void run() {
        Downloader[] downloaders = download.downloaders;
        if (downloaders != null && index < downloaders.length && downloaders[index] != null) {
            downloaders[index].setQuit(true);
        }
    }
}
