/*
 * Computes a file's MD5 off the main thread and then shows the validation dialog. AsyncTask runs
 * computeHash in the background and showHash on the UI thread afterwards. The hash field carries
 * the result from one to the other. The progress dialog must already be showing when the task
 * starts.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.soltevo.android.util.Md5Utils;

class Md5HashTask extends AsyncTask<Void, Void, Void> {
    private final Download download;
    private final ProgressDialog progressDialog;
    private final Activity activity;
    private final Handler handler;

    /**
     * Holds the error instead if hashing fails, so the result dialog shows it and matches no hash.
     */
    private String hash = "";

    Md5HashTask(Download download, ProgressDialog progressDialog, Activity activity, Handler handler) {
        this.download = download;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // Always returns null, so the result passed to onPostExecute carries no data.
        return computeHash(args);
    }

    @Override
    protected void onPostExecute(Void result) {
        showHash(result);
    }

    protected Void computeHash(Void... args) {
        try {
            // The hash is upper-cased so it compares the same way as the upper-cased text in the
            // MD5 watchers.
            hash = Md5Utils.md5OfFile(download.getFilePath()).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            // Every Exception is caught, so a missing file or read error still ends in the dialog,
            // not a crash.
            hash = "Error: " + e.getMessage();
        }
        return null;
    }

    protected void showHash(Void result) {
        try {
            // Failures while dismissing are swallowed, so the result dialog below still opens even
            // if the progress dialog is no longer attached.
            progressDialog.dismiss();
        } catch (Exception e) {}
        DownloadHelper.showMd5ValidateDialog(download, activity, handler, hash);
    }
}
