/*
 * Runs after each edit of the local path field and, once a download exists, splits the text into a
 * file name and a parent directory. It copies both to the owner and the download and stores the
 * directory as the last used one.
 */
package com.soltevo.android.td.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.soltevo.android.td.prefs.SettingsActivity;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.StreamUtils;

/**
 * TextWatcher for the local path EditText field.
 * Saves the current directory path to settings whenever it changes.
 */
class LastDirTextWatcher implements TextWatcher {
    final DownloadActivity owner;

    LastDirTextWatcher(DownloadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Edits made while no download exists are ignored, leaving the owner, the download and the
        // stored directory unchanged.
        if (DownloadActivity.download != null) {
            owner.fileName = StreamUtils.getFileName("" + owner.localPathEdit.getText());
            owner.saveDir = StreamUtils.getParentPath("" + owner.localPathEdit.getText());
            // The owner's fields and the download are set from the same split, so they stay in
            // step.
            DownloadActivity.download.saveDirectory = owner.saveDir;
            DownloadActivity.download.fileName = owner.fileName;
            Logger2.log(owner.logTag + ":onCreate()", "TDLibSettings.setLastDir" + owner.saveDir);
            // This runs on every edit, so the stored last directory also follows partly typed
            // paths.
            SettingsActivity.setLastDir(owner.activity, owner.saveDir);
        }
    }
}
