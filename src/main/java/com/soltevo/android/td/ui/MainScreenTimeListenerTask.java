/*
 * Keeps a background thread busy for as long as the main screen's timer runs: it starts the
 * owner's time listener, then blocks on the owner's syncLock until timerStopped is true. Because
 * run blocks, it must be given its own thread, and the owner's syncLock and timerStopped are the
 * only state it shares with the stopping side.
 */
package com.soltevo.android.td.ui;

import com.soltevo.android.base.Logger2;

/**
 * Runnable that runs the time/progress update listener in a background thread.
 */
class MainScreenTimeListenerTask implements Runnable {
    final DownloadActivity owner;

    MainScreenTimeListenerTask(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Logger2.log(owner.logTag, "Time Listener Started...");
            // The listener is started first. The thread then parks until timerStopped is set.
            owner.runTimeListener();
            synchronized (owner.syncLock) {
                // The loop guards against spurious wakeups. Whoever stops the timer must set
                // timerStopped while holding syncLock and then notify.
                while (!owner.timerStopped) {
                    owner.syncLock.wait();
                }
                // Wakes any other thread waiting on the same lock.
                owner.syncLock.notifyAll();
            }
        } catch (Exception e) {
            // An interrupt while waiting lands here and ends the thread.
            Logger2.log(owner.logTag, "Timer Interrupted: " + e.getMessage());
        }
        // Logged after a normal stop as well as after an interrupt or any other exception.
        Logger2.log(owner.logTag, "Time listener thread exited...");
    }
}
