/*
 * Runnable that rebuilds the notification for a download. It hands Toasts.buildNotification the
 * display options captured at construction, together with the notify id, custom view and current
 * notification read from the download when it runs. Whatever buildNotification returns replaces
 * download.notification, so each run builds on the previous run's result.
 */
package com.soltevo.android.td.lib;

import android.content.Intent;

import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.base.Toasts;

class DownloadStarterRunnable implements Runnable {
    final Download download;
    private final String text;
    private final Intent intent;
    private final int icon;
    private final boolean sound;
    private final boolean finished;
    private final boolean silent;
    private final boolean alert;
    private final boolean vibrate;
    private final boolean lights;
    private final int ledColor;

    DownloadStarterRunnable(Download download, String text, Intent intent, int icon, boolean sound, boolean finished, boolean silent, boolean alert, boolean vibrate, boolean lights, int ledColor) {
        this.download = download;
        this.text = text;
        this.intent = intent;
        this.icon = icon;
        this.sound = sound;
        this.finished = finished;
        this.silent = silent;
        this.alert = alert;
        this.vibrate = vibrate;
        this.lights = lights;
        this.ledColor = ledColor;
    }

    @Override
    public void run() {
        // The roaming default is read from AppConfig at run time, not captured.
        // Download.appContext is a static field, so it must be set before this runs.
        download.notification = Toasts.buildNotification(text, Download.appContext, intent, icon, download.notifyid, sound, finished, download.notificationView, silent, alert, download.notification, AppConfig.roamingDefault, vibrate, lights, ledColor);
    }
}
