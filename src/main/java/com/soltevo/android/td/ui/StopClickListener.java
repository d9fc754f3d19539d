/*
 * View click listener that forwards every click, whichever view was clicked, to the owner's
 * openFileManager().
 */
package com.soltevo.android.td.ui;

import android.view.View;

/**
 * Click listener that delegates to openFileManager().
 */
class StopClickListener implements View.OnClickListener {
    final DownloadActivity owner;

    StopClickListener(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.openFileManager();
    }
}
