/*
 * Selects the adapter's last row, index getCount() − 1, so with 12 rows the list moves to row 11.
 */
package com.soltevo.android.td.ui;

import static com.soltevo.android.td.ui.DownloadListActivity.adapter;
import static com.soltevo.android.td.ui.DownloadListActivity.listView;

class ScrollToBottomTask implements Runnable {
    @Override
    public void run() {
        listView.setSelection(adapter.getCount() - 1);
    }
}
