/*
 * Button listener that replaces the download's URL with the text typed in the field and saves the
 * download through the queue store. The text is used as typed, empty included.
 */
package com.soltevo.android.td.lib;

import android.content.DialogInterface;
import android.widget.EditText;

import com.soltevo.android.td.lib.queue.DownloadQueue;

class UrlEditClickListener implements DialogInterface.OnClickListener {
    private final EditText text;
    private final Download download;

    UrlEditClickListener(EditText text, Download download) {
        this.text = text;
        this.download = download;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newUrl = text.getText() + "";
        download.urlPath = newUrl;
        DownloadQueue.store.update(download);
    }
}
