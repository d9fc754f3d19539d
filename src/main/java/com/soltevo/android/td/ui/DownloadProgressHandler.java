/*
 * Built on the main looper, so whichever thread sends a message, the DownloadActivity view methods
 * called below run on the UI thread.
 */
package com.soltevo.android.td.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The main screen's handler. Dispatches on "message_type": the codes the screen posts to itself
 * (1000-1029, from the UITimer thread and the dialogs) update the views on the main thread. Any
 * other type goes to the screen's own handleMessage.
 */
class DownloadProgressHandler extends Handler {
    final DownloadActivity owner;

    DownloadProgressHandler(DownloadActivity owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // A message without the key is passed on whole to the screen instead of being dropped.
        Integer type = (Integer) data.get("message_type");
        if (type == null) {
            owner.handleMessage(msg);
            return;
        }
        switch (type) {
            case 1000:
                owner.updateProgressView();
                break;
            case 1001:
                owner.onDownloadComplete((String) data.get("quantity"));
                break;
            case 1004:
                // The same pair DownloadStartedReceiver runs when a download starts elsewhere: the
                // stop state is shown and Open is disabled.
                owner.showStopState();
                owner.disableOpenButton();
                break;
            case 1005:
                owner.startTimerIfNeeded();
                break;
            case 1006:
                owner.updateSpeedText((String) data.get("speed"));
                // The size text arrives preformatted in the message and is set as is.
                owner.sizeText.setText((String) data.get("sizeProgress"));
                break;
            case 1011:
                owner.onDownloadFailed();
                break;
            case 1023:
                owner.onDownloadCanceled();
                break;
            case 1024:
                owner.onDownloadPaused();
                break;
            case 1027:
                owner.startNewDownload();
                break;
            case 1028:
                // Restart: the service starts the kept download again from byte 0 ("overwrite").
                DownloadActivity.download.overwrite = true;
                owner.startSaveDownload();
                break;
            case 1029:
                // Resume: overwrite is cleared so a value left by an earlier Restart does not make
                // the download start over.
                DownloadActivity.download.overwrite = false;
                owner.startDownload(true);
                break;
            default:
                owner.handleMessage(msg);
        }
    }
}
