/*
 * Handles taps on download-list rows. In multi-select mode a tap toggles the row's download in the
 * adapter's checked set and redraws the list; otherwise it opens the row's context menu.
 */
package com.soltevo.android.td.ui;

import android.view.View;
import android.widget.AdapterView;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.Logger2;

/**
 * Toggles the item's selection in multi-select mode, otherwise opens its context menu.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows whose id is negative once cast to int are ignored.
        if ((int) id >= 0) {
            ItemMap row = (ItemMap) DownloadListActivity.adapter.getItem(position);
            Download download = (Download) row.get("download");
            if (DownloadListActivity.adapter.multiSelect) {
                // The download's seqId is both key and value, so its presence alone marks the row
                // selected. A second tap removes it.
                if (DownloadListActivity.adapter.checkedItems.containsKey(download.seqId)) {
                    DownloadListActivity.adapter.checkedItems.remove(Integer.valueOf(download.seqId));
                } else {
                    DownloadListActivity.adapter.checkedItems.put(Integer.valueOf(download.seqId), Integer.valueOf(download.seqId));
                }
                // The list is redrawn so the check state shows, and the return keeps a tap in
                // multi-select mode from opening the menu.
                DownloadListActivity.adapter.notifyDataSetChanged();
                return;
            }
            try {
                // The menu opens only when both the list activity and the tapped view are
                // non-null. Any failure is logged with its message and not rethrown.
                if (DownloadListActivity.activity != null && view != null) {
                    DownloadListActivity.activity.openContextMenu(view);
                }
            } catch (Exception e) {
                Logger2.log(DownloadListActivity.logTag, "Failed during open context: " + e.getMessage());
            }
        }
    }
}
