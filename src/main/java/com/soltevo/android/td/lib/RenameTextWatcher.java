/*
 * TextWatcher for the rename field that calls DownloadHelper.checkFileExists after every edit,
 * with the field, the download and the dialog. The before and on-change callbacks do nothing. Any
 * Exception from the check is logged at SEVERE under the DownloadActivity2 logger name instead of
 * escaping the text callback.
 */
package com.soltevo.android.td.lib;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.soltevo.android.td.ui.DownloadActivity2;

import java.util.logging.Level;
import java.util.logging.Logger;

class RenameTextWatcher implements TextWatcher {
    private final EditText text;
    private final Download download;
    private final AlertDialog dialog;

    RenameTextWatcher(EditText text, Download download, AlertDialog dialog) {
        this.text = text;
        this.download = download;
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable arg) {
        try {
            // The fixed arguments true and null are passed on every call; only the field's current
            // text changes between calls.
            DownloadHelper.checkFileExists(text, download, dialog, true, null);
        } catch (Exception e) {
            Logger.getLogger(DownloadActivity2.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
