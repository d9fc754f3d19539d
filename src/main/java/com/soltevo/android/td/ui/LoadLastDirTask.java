package com.soltevo.android.td.ui;

import android.os.Handler;
import android.os.Looper;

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
        // Cleared first so a failed lookup leaves null instead of a name from an earlier run.
        owner.pendingUrl = null;
        try {
            // Performs network lookups, so it must run off the main thread.
            FileInfo fi = DownloadHelper.fetchContentDisposition(owner.activity, DownloadActivity.download.urlPath);
            owner.pendingUrl = toFileName(fi.fileName);
            // Only one redirect is followed. A second redirect is not chased.
            if ((owner.pendingUrl == null) && (fi.redirectUrl != null)) {
                fi = DownloadHelper.fetchContentDisposition(owner.activity, fi.redirectUrl);
                owner.pendingUrl = toFileName(fi.fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty result keeps the download's current file name.
        if ((owner.pendingUrl != null) && (!owner.pendingUrl.equals(""))) {
            DownloadActivity.download.fileName = owner.pendingUrl;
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
