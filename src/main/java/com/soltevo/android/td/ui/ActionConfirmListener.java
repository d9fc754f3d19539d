/*
 * Runs the bulk download action that a confirmation dialog was opened for, by dispatching on the
 * stored MenuAction to static operations of DownloadListActivity when the dialog button is
 * clicked. The shared adapter's multiSelect flag narrows each "all" action to the checked rows,
 * and the stored checkbox supplies the flag for the remove actions.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.soltevo.android.common.MenuAction;

import static com.soltevo.android.common.MenuAction.CANCELALL;
import static com.soltevo.android.common.MenuAction.CANCEL_SELECTED;
import static com.soltevo.android.common.MenuAction.CLEAR_SELECTED;
import static com.soltevo.android.common.MenuAction.ENQUEUEALL;
import static com.soltevo.android.common.MenuAction.ENQUEUE_SELECTED;
import static com.soltevo.android.common.MenuAction.PAUSEALL;
import static com.soltevo.android.common.MenuAction.PAUSE_SELECTED;
import static com.soltevo.android.common.MenuAction.REMOVEALL;
import static com.soltevo.android.common.MenuAction.REMOVE_COMPLETED;
import static com.soltevo.android.common.MenuAction.STARTQUEUE;
import static com.soltevo.android.common.MenuAction.START_SELECTED;
import static com.soltevo.android.td.ui.DownloadListActivity.adapter;
import static com.soltevo.android.td.ui.DownloadListActivity.cancelAll;
import static com.soltevo.android.td.ui.DownloadListActivity.cancelSelected;
import static com.soltevo.android.td.ui.DownloadListActivity.enqueueAll;
import static com.soltevo.android.td.ui.DownloadListActivity.enqueueSelected;
import static com.soltevo.android.td.ui.DownloadListActivity.pauseAll;
import static com.soltevo.android.td.ui.DownloadListActivity.pauseSelected;
import static com.soltevo.android.td.ui.DownloadListActivity.removeAll;
import static com.soltevo.android.td.ui.DownloadListActivity.removeCompleted;
import static com.soltevo.android.td.ui.DownloadListActivity.removeSelected;
import static com.soltevo.android.td.ui.DownloadListActivity.startQueue;
import static com.soltevo.android.td.ui.DownloadListActivity.startSelected;

class ActionConfirmListener implements DialogInterface.OnClickListener {
    private final MenuAction action;
    /**
     * Read only by the remove actions, whose boolean argument is this box's checked state at click
     * time.
     */
    private final CheckBox cb;

    ActionConfirmListener(MenuAction act, CheckBox cb) {
        action = act;
        this.cb = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored; the action fixed at construction decides what runs, and
        // an action not matched below does nothing.
        if (action == STARTQUEUE)
            startQueue(true, false);
        else if (action == ENQUEUEALL) {
            // In selection mode an all-action applies only to the checked rows; for example
            // ENQUEUEALL with multiSelect on calls enqueueSelected, the same as ENQUEUE_SELECTED.
            if (!adapter.multiSelect)
                enqueueAll();
            else
                enqueueSelected();
        } else if (action == ENQUEUE_SELECTED) {
            enqueueSelected();
        } else if (action == CANCELALL) {
            if (!adapter.multiSelect) {
                cancelAll();
            } else {
                cancelSelected();
            }
        } else if (action == CANCEL_SELECTED) {
            cancelSelected();
        } else if (action == START_SELECTED) {
            startSelected();
        } else if (action == REMOVEALL) {
            if (!adapter.multiSelect) {
                // With the box checked, REMOVEALL calls removeAll(true), or removeSelected(true)
                // in selection mode.
                removeAll(cb.isChecked());
            } else {
                removeSelected(cb.isChecked());
            }
        } else if (action == CLEAR_SELECTED) {
            removeSelected(cb.isChecked());
        } else if (action == REMOVE_COMPLETED) {
            // Unlike the other all-style actions, this one does not look at multiSelect.
            removeCompleted();
        } else if (action == PAUSEALL) {
            if (!adapter.multiSelect) {
                pauseAll();
            } else
                pauseSelected();
        } else if (action == PAUSE_SELECTED) {
            pauseSelected();
        }
    }
}
