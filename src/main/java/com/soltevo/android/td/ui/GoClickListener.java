/*
 * Forwards every click on its view straight to the owning DownloadActivity's onGoClicked; the
 * owner reference is its only state.
 */
package com.soltevo.android.td.ui;

import android.view.View;

/**
 * Click listener that delegates to onGoClicked().
 */
class GoClickListener implements View.OnClickListener {
    final DownloadActivity owner;

    GoClickListener(DownloadActivity owner) {
        this.owner = owner;
    }

    /**
     * Calls onGoClicked on every click, with no guard against repeated taps.
     */
    @Override
    public void onClick(View view) {
        this.owner.onGoClicked();
    }
}
