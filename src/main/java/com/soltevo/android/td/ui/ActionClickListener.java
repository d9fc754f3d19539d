/*
 * Forwards a click on its view to the owning DownloadActivity's openDownloadedFile; the owner
 * reference is the listener's only state.
 */
package com.soltevo.android.td.ui;

import android.view.View;

/**
 * Click listener of the Open button: opens the downloaded file.
 */
class ActionClickListener implements View.OnClickListener {
    final DownloadActivity owner;

    ActionClickListener(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.openDownloadedFile();
    }
}
