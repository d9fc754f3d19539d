/*
 * Handles messages from the license flow, keyed by the integer "message_type" in the message data.
 * Type 9 shows the license dialog with this handler attached, and type 10 shows a speed hint and
 * processes any intent that onCreate held back. Every other type, including a missing one, does
 * nothing.
 */
package com.soltevo.android.td.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.DownloadHelper;

class MessageHandler extends Handler {
    final DownloadActivity2 activity;

    MessageHandler(DownloadActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void handleMessage(Message msg) {
        Bundle data = msg.getData();
        Integer msgType = (Integer) data.get("message_type");
        if (msgType != null && msgType == 9) {
            String title = (String) data.get("title");
            String body = (String) data.get("body");
            String license = (String) data.get("license");
            Logger2.showLicenseDialog(title, body, license, activity.activity, activity.appTitle, getClass().getPackage().getName(), this);
        } else if (msgType == null || msgType != 1025) {
            if (msgType != null && msgType == 10) {
                Logger2.showToast(activity.activity, "See \"Settings\" Menu for Increasing Speed");
                // Pending values exist only when onCreate deferred the intent; they get the same
                // two calls that onCreate makes otherwise.
                if (activity.pendingData != null || activity.pendingExtras != null) {
                    activity.handleIntentData(activity.pendingData, activity.pendingExtras);
                    DownloadHelper.handleIntentUri(activity.pendingData, activity.activity, false);
                }
            }
        }
    }
}
