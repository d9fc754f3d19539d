/*
 * View click listener that forwards every click, whichever view was clicked, to the owner's
 * showSettings().
 */
package com.soltevo.android.td.ui;

import android.view.View;

/**
 * Click listener that delegates to showSettings().
 */
class InvokeClickListener implements View.OnClickListener {
    final DownloadActivity owner;

    InvokeClickListener(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.showSettings();
    }
}
