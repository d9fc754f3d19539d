package com.soltevo.android.td.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.AdapterView;

import static com.soltevo.android.td.ui.DownloadListActivity.updateItem;

// Updates the download at the context menu position, then refreshes the list on the main thread
class UpdateItemTask implements Runnable {
    private final AdapterView.AdapterContextMenuInfo menuInfo;

    UpdateItemTask(AdapterView.AdapterContextMenuInfo menuInfo) {
        this.menuInfo = menuInfo;
    }

    @Override
    public void run() {
        // The position was captured when the menu opened. If rows changed since then, it may point
        // at a different download.
        updateItem(menuInfo.position, false);
        // The refresh is posted to the main looper because list views may only be touched on the
        // UI thread.
        new Handler(Looper.getMainLooper()).post(new RefreshAfterUpdateTask(this));
    }
}
