/*
 * Main-thread step posted by LoadLastDirTask. It writes the current download's full file path into
 * the owner's local path field, and does nothing when the field or the download is null.
 */
package com.soltevo.android.td.ui;

class SetPathTextTask implements Runnable {
    final LoadLastDirTask task;

    SetPathTextTask(LoadLastDirTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.owner.localPathEdit != null && DownloadActivity.download != null) {
            this.task.owner.localPathEdit.setText(DownloadActivity.download.getFilePath());
        }
    }
}
