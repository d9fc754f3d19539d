/*
 * Runnable that shows the download's errorMessage, converted with String.valueOf, through
 * Logger2.showMessage using the static Download.appContext.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.Logger2;

class LogCountRunnable implements Runnable {
    final Download download;

    LogCountRunnable(Download download) {
        this.download = download;
    }

    @Override
    public void run() {
        Logger2.showMessage(Download.appContext, String.valueOf(download.errorMessage));
    }
}
