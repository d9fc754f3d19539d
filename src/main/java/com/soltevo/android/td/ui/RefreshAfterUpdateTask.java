/*
 * Posted to the main looper by UpdateItemTask after one row is updated; calls refreshList, then
 * tells the shared adapter its data changed, both on the UI thread.
 */
package com.soltevo.android.td.ui;

import static com.soltevo.android.td.ui.DownloadListActivity.adapter;
import static com.soltevo.android.td.ui.DownloadListActivity.refreshList;

class RefreshAfterUpdateTask implements Runnable {
    final UpdateItemTask task;

    RefreshAfterUpdateTask(UpdateItemTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        refreshList();
        adapter.notifyDataSetChanged();
    }
}
