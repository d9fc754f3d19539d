/*
 * Handles taps on download rows: in the adapter's selection mode a tap toggles the row's checked
 * state, otherwise it opens the row's context menu.
 */
package com.soltevo.android.td.ui;

import android.view.View;
import android.widget.AdapterView;

import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.Download;

import static com.soltevo.android.td.ui.DownloadListActivity.activity;
import static com.soltevo.android.td.ui.DownloadListActivity.adapter;
import static com.soltevo.android.td.ui.DownloadListActivity.items;

class ListItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Rows reporting a negative id are ignored; position then indexes the same static items
        // list the context menu reads.
        if ((int) id >= 0) {
            Download dwc = (Download) ((ItemMap) items.get(position)).get("download");
            if (adapter.multiSelect) {
                // In selection mode a tap toggles the row's seqId in checkedItems, stored as both
                // key and value, then redraws.
                if (adapter.checkedItems.containsKey(dwc.seqId))
                    adapter.checkedItems.remove(dwc.seqId);
                else
                    adapter.checkedItems.put(dwc.seqId, dwc.seqId);
                adapter.notifyDataSetChanged();
            } else {
                // A failure while opening the menu is logged under DownloadListActivity.logTag and
                // swallowed, so the tap never throws; with no activity or view nothing opens.
                try {
                    if (activity != null && view != null) {
                        activity.openContextMenu(view);
                    }
                } catch (Exception e) {
                    Logger2.log(DownloadListActivity.logTag,
                            "Failed during open context: " + e.getMessage());
                }
            }
        }
    }
}
