package com.soltevo.android.td.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;

/**
 * "Auto-Rename" box of the main screen's rename dialog. Checked: a unique name ("name (001).ext")
 * is assigned. Unchecked: the name goes back to displayName. The field follows in both cases.
 */
class CopyLinkCheckListener implements View.OnClickListener {
    final DownloadActivity owner;
    private final Download download;
    private final EditText fileNameField;

    CopyLinkCheckListener(DownloadActivity owner, Download download, EditText fileNameField) {
        this.owner = owner;
        this.download = download;
        this.fileNameField = fileNameField;
    }

    @Override
    public void onClick(View view) {
        if (((CheckBox) view).isChecked()) {
            DownloadHelper.assignUniqueFileName(this.download, null);
        } else {
            this.download.fileName = this.download.displayName;
        }
        this.fileNameField.setText(this.download.fileName);
    }
}
