/*
 * Button listener that posts message code 1027 to the stored handler through Logger2.sendMessage
 * on any button. A null handler makes the click a no-op.
 */
package com.soltevo.android.td.lib;

import android.content.DialogInterface;
import android.os.Handler;

import com.soltevo.android.base.Logger2;

class HandlerMessageClickListener implements DialogInterface.OnClickListener {
    private final Handler handler;

    HandlerMessageClickListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (handler != null) {
            Logger2.sendMessage(handler, 1027);
        }
    }
}
