/*
 * Download queue service that runs AppConfig.initialize with the application context before the
 * base onCreate, so the library settings are filled first.
 */
package com.soltevo.android.tdb.service;

import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.tdbeta.config.AppConfig;

public class TurboDownloaderService extends DownloadQueue {

    @Override
    public void onCreate() {
// initialize lib resources //
        AppConfig.initialize(getApplicationContext());

        super.onCreate();
    }
}
