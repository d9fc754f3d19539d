/*
 * Finds the server-supplied file name on a worker thread started by
 * DownloadActivity2.checkContentDisposition. It fetches once, and fetches again at the redirect
 * URL when no name came back but a redirect did. A usable name replaces download.fileName, and
 * LocalPathUpdater is posted to the main looper because views may only be changed on that thread.
 * A failed fetch is printed and leaves the current name in place.
 */
package com.soltevo.android.td.ui;

import android.os.Handler;
import android.os.Looper;

import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.FileInfo;

class ContentDispositionTask implements Runnable {
    final DownloadActivity2 activity;

    ContentDispositionTask(DownloadActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        activity.contentName=null;
        try {
            FileInfo info= DownloadHelper.fetchContentDisposition(activity.activity,activity.download.urlPath);
            activity.contentName = baseName(info.fileName);
            if (info.length>0) activity.download.contentLength=info.length;
            if (activity.contentName == null && info.redirectUrl != null) {
                info= DownloadHelper.fetchContentDisposition(activity.activity,info.redirectUrl);
                activity.contentName = baseName(info.fileName);
                if (info.length>0) activity.download.contentLength=info.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (activity.contentName != null && !activity.contentName.equals("")) {
            activity.download.fileName = activity.contentName;

            new Handler(Looper.getMainLooper()).post(new LocalPathUpdater(this));
        }
    }

    /**
     * Keeps only the text after the last '/' or '\'; e.g. "a/b\c.zip" gives "c.zip", and a name
     * with neither separator is returned whole. "." and ".." become "", which run() treats as no
     * name.
     */
    private static String baseName(String name) {
        if (name == null) return null;
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) return "";
        return base;
    }
}
