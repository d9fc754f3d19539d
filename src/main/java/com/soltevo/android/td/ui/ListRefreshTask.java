/*
 * Runnable that calls DownloadListActivity.refreshList on whatever thread runs it.
 */
package com.soltevo.android.td.ui;

import static com.soltevo.android.td.ui.DownloadListActivity.refreshList;

class ListRefreshTask implements Runnable {
    @Override
    public void run() {
        refreshList();
    }
}
