/*
 * Calls updateItem(i, false) for each adapter row, then saves the download list once after the
 * loop and shows a toast; an empty adapter still gets the save and toast.
 */
package com.soltevo.android.td.ui;

import com.soltevo.android.base.Logger2;

import static com.soltevo.android.td.ui.DownloadListActivity.adapter;
import static com.soltevo.android.td.ui.DownloadListActivity.saveDownloadList;
import static com.soltevo.android.td.ui.DownloadListActivity.updateItem;

class ResetDownloadsTask implements Runnable {
    @Override
    public void run() {
        for (int i = 0; i < adapter.getCount(); i++) {
            updateItem(i, false);
        }
        saveDownloadList();
        Logger2.showToast(DownloadListActivity.activity, "Downloads are reset");
    }
}
