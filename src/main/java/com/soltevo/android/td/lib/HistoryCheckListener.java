/*
 * Click handler for a history row's check box. It adds or removes the download's seqId in the
 * HistoryListAdapter's checkedItems table, then tints the row according to whether that id is now
 * present.
 */
package com.soltevo.android.td.lib;

import android.view.View;
import android.widget.CheckBox;

import com.soltevo.android.td.prefs.AppConfig;

class HistoryCheckListener implements View.OnClickListener {

    final HistoryListAdapter adapter;
    private final Download download;
    private final View view;

    HistoryCheckListener(HistoryListAdapter adapter, Download download, View view) {
        // Store the values in our class properties.
        this.adapter = adapter;
        this.download = download;
        this.view=view;
    }
    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;

        if(cb.isChecked())
            adapter.checkedItems.put(download.seqId, download.seqId);
        else
            adapter.checkedItems.remove(download.seqId);
        // Reads the table rather than the box, so the tint matches what getView shows for this
        // seqId.
        if(adapter.checkedItems.containsKey(download.seqId))
            view.setBackgroundColor(AppConfig.selectedRowColor);
        else
            view.setBackgroundColor(0x00000000);
    }

}
