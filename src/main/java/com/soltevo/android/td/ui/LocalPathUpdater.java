/*
 * Runs on the main thread after ContentDispositionTask finds a name, copying the download's path
 * into the path field when that field is bound.
 */
package com.soltevo.android.td.ui;

class LocalPathUpdater implements Runnable {
    final ContentDispositionTask task;

    LocalPathUpdater(ContentDispositionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.activity.localPathField != null && task.activity.download != null)
            task.activity.localPathField.setText(task.activity.download.getFilePath());
    }
}
