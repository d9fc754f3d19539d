/*
 * Reruns DownloadHelper.checkFileExists after every edit to the watched field. It passes the
 * input, download and dialog captured at construction, so the helper always checks against the
 * current text.
 */
package com.soltevo.android.td.ui;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TextWatcher that runs the file-exists check for the download after each edit.
 */
class DownloadFieldWatcher implements TextWatcher {
    final DownloadActivity owner;
    private final EditText input;
    private final Download download;
    private final AlertDialog dialog;

    DownloadFieldWatcher(DownloadActivity owner, EditText input, Download download, AlertDialog dialog) {
        this.owner = owner;
        this.input = input;
        this.download = download;
        this.dialog = dialog;
    }

    /**
     * Only afterTextChanged does work; this callback and onTextChanged are empty because
     * TextWatcher requires all three.
     */
    @Override
    public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any exception from the check is logged at SEVERE and swallowed, so a failing check never
        // breaks typing in the field.
        try {
            DownloadHelper.checkFileExists(this.input, this.download, this.dialog, true, null);
        } catch (Exception e) {
            Logger.getLogger(DownloadActivity2.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
