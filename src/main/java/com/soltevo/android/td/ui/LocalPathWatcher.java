package com.soltevo.android.td.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.prefs.SettingsActivity;

/**
 * The field named activity holds the dialog. Every edit of the path field rewrites the save
 * directory, the last-dir preference and the file name. This includes setText calls from
 * populateFields, LocalPathUpdater and onActivityResult.
 */
class LocalPathWatcher implements TextWatcher {
    final DownloadDialog activity;

    LocalPathWatcher(DownloadDialog dialog) {
        this.activity = dialog;
    }

    @Override
    public void afterTextChanged(Editable text) {
        final String path = "" + activity.activity.localPathField.getText();
        if (activity.activity.download != null) {
            activity.activity.download.saveDirectory = StreamUtils.normalizePath(path);
            SettingsActivity.setLastDir(activity.activity.activity, activity.activity.download.saveDirectory);
            activity.activity.download.fileName = StreamUtils.extractBaseName(path);
            activity.activity.download.displayName = activity.activity.download.fileName;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
