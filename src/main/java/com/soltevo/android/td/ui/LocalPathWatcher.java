package com.soltevo.android.td.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.td.prefs.SettingsActivity;

/**
 * Every edit of the path field rewrites the save directory, the last-dir preference and the file
 * name. This includes setText calls from populateFields, LocalPathUpdater and onActivityResult.
 */
class LocalPathWatcher implements TextWatcher {
    final DownloadDialog dialog;

    LocalPathWatcher(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable text) {
        final String path = "" + dialog.activity.localPathField.getText();
        if (dialog.activity.download != null) {
            dialog.activity.download.saveDirectory = StreamUtils.normalizedParentPath(path);
            SettingsActivity.setLastDir(dialog.activity.activity, dialog.activity.download.saveDirectory);
            dialog.activity.download.fileName = StreamUtils.extractBaseName(path);
            dialog.activity.download.displayName = dialog.activity.download.fileName;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
