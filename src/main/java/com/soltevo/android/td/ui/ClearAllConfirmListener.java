package com.soltevo.android.td.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.soltevo.android.common.MenuAction;

/**
 * Confirms the clear-all action; in multi-select mode only the selection is cleared,
 * in the way chosen by the check box.
 */
class ClearAllConfirmListener implements DialogInterface.OnClickListener {
    private final MenuAction action;
    private final CheckBox checkBox;

    ClearAllConfirmListener(MenuAction action, CheckBox checkBox) {
        this.action = action;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other action is ignored, so a non-CLEARALL dialog can share this listener
        // harmlessly.
        if (action != MenuAction.CLEARALL) return;
        // The check box is read only in multi-select mode. Otherwise everything is cleared
        // whatever its state.
        if (DownloadListActivity.adapter.multiSelect) {
            DownloadListActivity.removeSelected(checkBox.isChecked());
        } else {
            DownloadListActivity.removeAll(false);
        }
    }
}
