/*
 * Button listener that dismisses the stored dialog, if any, and then posts message code 1029 to
 * the handler through Logger2.sendMessage.
 */
package com.soltevo.android.td.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.soltevo.android.base.Logger2;

class DismissHandlerMessageClickListener implements DialogInterface.OnClickListener {
    private final AlertDialog dialog;
    private final Handler handler;

    DismissHandlerMessageClickListener(AlertDialog dialog, Handler handler) {
        this.dialog = dialog;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Unlike the listeners that post codes 1027 and 1028, this one has no null check on the
        // handler before posting.
        Logger2.sendMessage(handler, 1029);
    }
}
