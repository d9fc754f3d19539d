package com.soltevo.android.td.ui;

import android.os.Handler;
import android.os.Looper;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.FileInfo;

/**
 * Background task that looks up the file name for the current download URL,
 * following one redirect if needed, and then updates the local path field.
 */
class LoadLastDirTask implements Runnable {
    final DownloadActivity owner;

    LoadLastDirTask(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cleared, and the name found is kept here: it names this download's link only, so a link
        // typed meanwhile or next gets its own name.
        owner.pendingFileName = null;
        Download download = DownloadActivity.download;
        String name = null;
        try {
            // Performs network lookups, so it must run off the main thread.
            FileInfo fi = DownloadHelper.fetchContentDisposition(owner.activity, download.urlPath);
            name = toFileName(fi.fileName);
            // Only one redirect is followed. A second redirect is not chased.
            if ((name == null) && (fi.redirectUrl != null)) {
                fi = DownloadHelper.fetchContentDisposition(owner.activity, fi.redirectUrl);
                name = toFileName(fi.fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty result keeps the download's current file name.
        if ((name != null) && (!name.equals(""))) {
            download.fileName = name;
        }
        // View updates must run on the main thread, so the path refresh is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new SetPathTextTask(this));
    }

    /**
     * Slashes and colons become spaces, so "a/b:c" gives "a b c". "." and ".." give null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.replaceAll("/", " ").replaceAll(":", " ");
        if (n.equals(".") || n.equals("..")) {
            return null;
        }
        return n;
    }
}
