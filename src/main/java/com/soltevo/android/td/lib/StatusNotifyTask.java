package com.soltevo.android.td.lib;

/**
 * Posts a status notification for the download with the given message and effects.
 */
class StatusNotifyTask implements Runnable {
    final Download download;
    final String message;
    final boolean noError, sound, vibrate, flash, soundNotif;

    StatusNotifyTask(Download download, String message, boolean noError, boolean sound, boolean vibrate, boolean flash, boolean soundNotif) {
        this.download = download;
        this.message = message;
        this.noError = noError;
        this.sound = sound;
        this.vibrate = vibrate;
        this.flash = flash;
        this.soundNotif = soundNotif;
    }

    @Override
    public void run() {
        download.showNotification(message, noError, sound, vibrate, flash, soundNotif);
    }
}
