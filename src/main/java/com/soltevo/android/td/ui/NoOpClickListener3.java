package com.soltevo.android.td.ui;

import android.content.DialogInterface;

/**
 * Cancel button of the HTTPS notice. It adds nothing to the default button behaviour.
 */
class NoOpClickListener3 implements DialogInterface.OnClickListener {
    final DownloadActivity2 activity;

    NoOpClickListener3(DownloadActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
