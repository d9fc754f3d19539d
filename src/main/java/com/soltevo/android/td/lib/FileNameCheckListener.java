/*
 * Switches a download's file name when a checkbox is clicked and shows the result in the name
 * field. Checked lets DownloadHelper.assignUniqueFileName choose the name; unchecked restores the
 * display name.
 */
package com.soltevo.android.td.lib;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class FileNameCheckListener implements View.OnClickListener {
    private final Download download;
    private final EditText fileNameField;

    public FileNameCheckListener(Download download, EditText fileNameField) {
        this.download = download;
        this.fileNameField = fileNameField;
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be a CheckBox, or the cast throws.
        if (((CheckBox) view).isChecked()) {
            DownloadHelper.assignUniqueFileName(this.download, null);
            this.fileNameField.setText(this.download.fileName);
            return;
        }
        this.download.fileName = this.download.displayName;
        this.fileNameField.setText(this.download.fileName);
    }
}
