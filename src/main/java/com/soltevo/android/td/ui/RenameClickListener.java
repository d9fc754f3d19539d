/*
 * Applies the name typed in the rename dialog. For a download that has already started, the file
 * on disk is renamed, the record is stored and the list is refreshed. Otherwise the name is set
 * and the download is started through the owner. Either path can then finish the activity. Any
 * failure is reported to the user instead of thrown.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.store.DownloadStore;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;

/**
 * Click listener for the rename dialog.
 */
class RenameClickListener implements DialogInterface.OnClickListener {
    final DownloadActivity owner;
    private final EditText input;
    private final boolean beforeStart;
    private final Download download;
    private final SimpleAdapter adapter;
    private final Handler handler;
    private final boolean finishAfter;
    private final Activity activity;

    RenameClickListener(DownloadActivity owner, EditText input, boolean beforeStart, Download download,
            SimpleAdapter adapter, Handler handler, boolean finishAfter, Activity activity) {
        this.owner = owner;
        this.input = input;
        this.beforeStart = beforeStart;
        this.download = download;
        this.adapter = adapter;
        this.handler = handler;
        this.finishAfter = finishAfter;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int n) {
        try {
            // Concatenation turns the Editable into a String. The name is used as typed, with no
            // trimming or validation.
            String newName = "" + this.input.getText();
            // When beforeStart is false, the existing file is moved and the stored record updated.
            // When beforeStart is true, only the name changes and the download is started again,
            // and only if a handler was given.
            if (!this.beforeStart) {
                // Both paths join saveDirectory and the name with '/'. For example, saveDirectory
                // /dl, fileName a.zip and new name b.zip give /dl/a.zip to /dl/b.zip. Renaming
                // first means a failure leaves fileName and the stored record unchanged.
                StreamUtils.renameFile(this.download.saveDirectory + "/" + this.download.fileName, this.download.saveDirectory + "/" + newName);
                this.download.fileName = newName;
                // The new name is persisted before the list is refreshed, and the refresh is
                // skipped when no adapter was given.
                DownloadStore.instance.update(this.download);
                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                }
            } else if (this.handler != null) {
                this.download.fileName = newName;
                // A paused download is restarted with true; any other status uses false.
                if (this.download.status == DownloadStatus.DOWNLOAD_PAUSED) {
                    this.owner.startDownload(true);
                } else {
                    this.owner.startDownload(false);
                }
            }
            // Reached only when no exception was thrown, so a failed rename keeps the activity
            // open.
            if (this.finishAfter) {
                this.activity.finish();
            }
        } catch (Exception e) {
            // Any failure, including from the store update or startDownload, is printed and shown
            // to the user with its message.
            e.printStackTrace();
            Logger2.showError(this.activity, "Could not rename: " + e.getMessage());
        }
    }
}
