/*
 * Runnable that pauses all downloads and then exits the app. It sends the pause-all action, then
 * polls the owner's active download count once a second until it reaches zero. Only after that
 * does it call exitApp. The thread running it stays blocked for as long as any download is active.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;

class WaitThenFinishRunnable implements Runnable {
    final DownloadHelper owner;
    private final Activity activity;
    private final boolean finishAfter;

    WaitThenFinishRunnable(DownloadHelper owner, Activity activity, boolean finishAfter) {
        this.owner = owner;
        this.activity = activity;
        this.finishAfter = finishAfter;
    }

    @Override
    public void run() {
        DownloadHelper.sendPauseAllAction(activity);
        // Poll once a second until nothing is active any more
        while (owner.getActiveDownloadCount() > 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        owner.exitApp(activity, finishAfter);
    }
}
