/*
 * Handles confirmation of the rename dialog in one of two modes. For an existing download, it
 * renames the file on disk, saves the new name through the queue store, and refreshes the list
 * adapter. Before a download starts, it only sets the new name and starts the download, optionally
 * opening the progress screen. Either mode can then finish the activity.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.ui.DownloadListActivity;
import com.soltevo.android.td.ui.TabbedActivity;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;

class RenameClickListener implements DialogInterface.OnClickListener {
    private final EditText text;
    private final boolean renameBeforeStart;
    private final Download download;
    private final SimpleAdapter adapter;
    private final Handler handler;
    private final Activity activity;
    private final boolean finishAfter;

    RenameClickListener(EditText text, boolean renameBeforeStart, Download download, SimpleAdapter adapter, Handler handler, Activity activity, boolean finishAfter) {
        this.text = text;
        this.renameBeforeStart = renameBeforeStart;
        this.download = download;
        this.adapter = adapter;
        this.handler = handler;
        this.activity = activity;
        this.finishAfter = finishAfter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Concatenating with "" turns the Editable into a String. The name is used as typed,
            // with no trimming or check here.
            String newFileName = text.getText() + "";
            if (!renameBeforeStart) {
                // The disk rename comes first, so if it throws, fileName and the stored record
                // keep the old name.
                StreamUtils.renameFile(download.saveDirectory + "/" + download.fileName,
                        download.saveDirectory + "/" + newFileName);
                download.fileName = newFileName;
                DownloadQueue.store.update(download);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (handler != null) {
                download.fileName = newFileName;
                DownloadHelper.startDownload(activity, download, false);
                // The pending flags are raised before openHelpActivity is called.
                if (SettingsActivity.isShowDownloadProgress(activity)) {
                    TabbedActivity.tabSetupPending = true;
                    DownloadListActivity.refreshPending = true;
                    DownloadHelper.openHelpActivity(activity);
                }
            }
            // Finishing sits inside the try, so any failure above skips finish() and leaves the
            // activity open with only the error toast shown.
            if (finishAfter) {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.showToast(activity, "Could not rename: " + e.getMessage());
        }
    }
}
