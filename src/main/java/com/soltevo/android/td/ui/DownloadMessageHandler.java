package com.soltevo.android.td.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.soltevo.android.base.Logger2;

import static com.soltevo.android.td.ui.DownloadListActivity.activity;
import static com.soltevo.android.td.ui.DownloadListActivity.onDownloadMessage;
import static com.soltevo.android.td.ui.DownloadListActivity.showErrorMessage;

// Handles messages posted to the download list
class DownloadMessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {

        Bundle bundle = msg.getData();

        // A missing type yields null, so both branches are skipped, but the message is still
        // forwarded below.
        Integer msgType = (Integer) bundle.get("message_type");

        if (msgType != null && msgType == 2)
            Logger2.showMessageDialog((String) bundle.get("title"),
                    (String) bundle.get("body"), activity);

        else if (msgType != null && msgType == 1021) {

            String errStr = (String) bundle.get("errStr");
            // With no list activity (the screen was closed) the error is not shown. With window
            // focus it goes through Logger2.d; otherwise showErrorMessage is called.
            if (activity != null && !activity.isFinishing() && activity.hasWindowFocus())
                Logger2.showMessageDialog("Download failed", errStr, DownloadListActivity.activity);
            else if (activity != null)
                showErrorMessage(errStr);
        }

        // Every message is forwarded, whatever its type.
        onDownloadMessage(msg);
    }
}
