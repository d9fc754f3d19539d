package com.soltevo.android.td.lib;

import android.content.Intent;

import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.base.Toasts;

/**
 * Builds the transfer's notification and stores it back on the download.
 */
class DownloadStarterRunnable implements Runnable {
    final Download download;
    private final String title;
    private final Intent intent;
    private final int requestCode;
    private final boolean cancellable;
    private final boolean persistent;
    private final boolean showNotification;
    private final boolean ongoing;
    private final boolean vibrate;
    private final boolean sound;
    private final int priority;

    DownloadStarterRunnable(Download download, String title, Intent intent, int requestCode, boolean cancellable, boolean persistent, boolean showNotification, boolean ongoing, boolean vibrate, boolean sound, int priority) {
        this.download = download;
        this.title = title;
        this.intent = intent;
        this.requestCode = requestCode;
        this.cancellable = cancellable;
        this.persistent = persistent;
        this.showNotification = showNotification;
        this.ongoing = ongoing;
        this.vibrate = vibrate;
        this.sound = sound;
        this.priority = priority;
    }

    @Override
    public void run() {
        // The previous notification is passed in, and the returned one replaces it. Reusing
        // notificationId and notificationView keeps every update on the same notification.
        download.notification = Toasts.buildNotification(title, Download.appContext, intent, requestCode, download.notifyid, cancellable, persistent, download.notificationView, showNotification, ongoing, download.notification, AppConfig.roamingDefault, vibrate, sound, priority);
    }
}
