/*
 * Uses the owning DownloadActivity only for its activity field, which StreamUtils.launchUrl
 * receives as context; the dialog and button index passed to onClick are not read.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;

import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.prefs.AppConfig;

/**
 * Positive button of the main screen's HTTPS notice. It opens AppConfig.proAppUrl through
 * StreamUtils.launchUrl.
 */
class ReportClickListener implements DialogInterface.OnClickListener {
    final DownloadActivity owner;

    ReportClickListener(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StreamUtils.launchUrl(owner.activity, AppConfig.proAppUrl);
    }
}
