/*
 * Keeps the dialog's download in step with the URL field. It trims the text and stores it on the
 * activity's download. When hasBasename is false, it also derives the file and display names from
 * the URL and refreshes localPathField from getFilePath.
 */
package com.soltevo.android.td.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.soltevo.android.base.FileNameParser;

/**
 * The typed URL becomes the download's URL, which startDownload reads. Unless the link named the
 * file ("basename"), a changed URL also renames the file and rewrites the path field. The text set
 * by populateFields equals the URL already held, so it changes nothing.
 */
class UrlTextWatcher implements TextWatcher {
    final DownloadDialog dialog;

    UrlTextWatcher(DownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Trimmed so that spaces around the URL neither count as a change nor reach the download.
        final String url = ("" + text).trim();
        final DownloadActivity2 activity = dialog.activity;
        // Because the comparison is made after trimming, adding or removing spaces around the same
        // URL keeps a file name the user has edited.
        if (url.equals(activity.download.urlPath)) return;
        activity.download.urlPath = url;
        if (!activity.hasBasename) {
            // A URL ending in dir/my%20file.zip?x=1#top gives my file.zip, as StreamUtilsTest
            // checks.
            activity.download.fileName = FileNameParser.parseName(url);
            activity.download.displayName = activity.download.fileName;
            activity.localPathField.setText(activity.download.getFilePath());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
