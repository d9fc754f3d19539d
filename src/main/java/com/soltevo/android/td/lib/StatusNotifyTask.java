/*
 * Carries one notification request, a message plus the silent, alert, sound, vibrate and lights
 * flags, and replays it as a single Download.showNotification call when run, so the call can be
 * handed to another thread or handler.
 */
package com.soltevo.android.td.lib;

/**
 * Posts a status notification for the download with the given message and effects.
 */
class StatusNotifyTask implements Runnable {
    final Download download;
    final String message;
    /**
     * The flags pass through unchanged, in the order showNotification takes them.
     */
    final boolean silent, alert, sound, vibrate, lights;

    StatusNotifyTask(Download download, String message, boolean silent, boolean alert, boolean sound, boolean vibrate, boolean lights) {
        this.download = download;
        this.message = message;
        this.silent = silent;
        this.alert = alert;
        this.sound = sound;
        this.vibrate = vibrate;
        this.lights = lights;
    }

    @Override
    public void run() {
        download.showNotification(message, silent, alert, sound, vibrate, lights);
    }
}
