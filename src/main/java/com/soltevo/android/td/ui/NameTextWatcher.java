package com.soltevo.android.td.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.soltevo.android.base.FileNameParser;
import com.soltevo.android.base.Logger2;

/**
 * TextWatcher for the URL/name EditText field.
 * Parses the file name from the URL, normalizes it, and updates the local path field.
 */
class NameTextWatcher implements TextWatcher {
    final DownloadActivity owner;

    NameTextWatcher(DownloadActivity owner) {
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
        // A name found by LoadLastDirTask is used once, then cleared so the next edit parses the
        // URL again.
        if (owner.pendingFileName != null && !owner.pendingFileName.equals("")) {
            owner.fileName = owner.pendingFileName;
            owner.pendingFileName = null;
        } else {
            owner.fileName = FileNameParser.parse("" + owner.urlText.getText());
            // Same mapping as the lookup task: "x/y:z" becomes "x y z".
            owner.fileName = owner.fileName.replaceAll("/", " ").replaceAll(":", " ");
        }
        if (owner.fileName == null) {
            owner.fileName = "";
        }

        // The path below reads DownloadActivity.download, so it is built after createDownload. The
        // field filled with the current download's own URL (a restored screen) keeps that download.
        if (DownloadActivity.download == null || !("" + owner.urlText.getText()).equals(DownloadActivity.download.urlPath))
            owner.createDownload();
        // With no download or no file name, the bare save directory is shown.
        String localPath = owner.saveDir;
        if (DownloadActivity.download != null && DownloadActivity.download.fileName != null) {
            if (localPath != null) {
                // Adds a separator only when missing: "/d" plus "f.bin" gives "/d/f.bin".
                if (!localPath.endsWith("/")) {
                    localPath = localPath + "/";
                }
                localPath = localPath + DownloadActivity.download.fileName;
            }
        }
        if (localPath != null) {
            Logger2.log(owner.logTag + ":urlPath.afterTextChanged()", "this.localPath.setText" + localPath);
            owner.localPathEdit.setText(localPath);
        }
        // Progress, speed, time and size are cleared because the target has changed.
        owner.progressBar.reset();
        owner.speedText.setText("");
        owner.openButton.setEnabled(false);
        owner.timeText.setText("");
        owner.sizeText.setText("");
    }
}
