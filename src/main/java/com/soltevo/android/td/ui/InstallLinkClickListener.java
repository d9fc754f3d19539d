/*
 * Passed by DownloadActivity2.validateAndStart to the choice dialog it shows for HTTPS URLs when
 * AppConfig.showHttpsNotice is set; the dialog and button index it receives are ignored.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;

import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.prefs.AppConfig;

/**
 * Positive button of the HTTPS notice. It opens AppConfig.proAppUrl through
 * StreamUtils.launchUrl.
 */
class InstallLinkClickListener implements DialogInterface.OnClickListener {
    final DownloadActivity2 activity;

    InstallLinkClickListener(DownloadActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StreamUtils.launchUrl(activity.activity, AppConfig.proAppUrl);
    }
}
