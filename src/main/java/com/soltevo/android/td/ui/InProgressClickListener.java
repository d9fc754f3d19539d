/*
 * Answers a tap with a fixed notice through Logger2.showMessage, using the owner's activity field
 * as context; no download or screen state changes.
 */
package com.soltevo.android.td.ui;

import android.view.View;

import com.soltevo.android.base.Logger2;

/**
 * Click listener that shows a message indicating the download is in progress.
 */
class InProgressClickListener implements View.OnClickListener {
    final DownloadActivity owner;

    InProgressClickListener(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Only shows a fixed message; the download is neither stopped nor queued.
        Logger2.showMessage(this.owner.activity, "Download is in Progress");
    }
}
