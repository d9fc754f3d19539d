/*
 * Builds the long-press menu for one row of the download list: it looks up the row's Download in
 * DownloadListActivity.items and adds entries according to that download's status, with AppConfig
 * flags switching optional entries on or off. Shared groups of entries come from
 * DownloadListActivity's addInfoItems, addCopyItems and addThreadItems. Every entry uses its
 * MenuAction ordinal as the item id, so whatever handles the selection has to map ids back through
 * that same enum order, and reordering MenuAction changes every id. Open Folder and Debug
 * Properties are appended after the status branches.
 */
package com.soltevo.android.td.ui;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.soltevo.android.base.ItemMap;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.prefs.DownloadStatus;

import static com.soltevo.android.base.StreamUtils.isAudioFile;
import static com.soltevo.android.base.StreamUtils.isVideoFile;
import static com.soltevo.android.common.MenuAction.CANCEL;
import static com.soltevo.android.common.MenuAction.CHECK_MD5_HASH;
import static com.soltevo.android.common.MenuAction.DEBUG_PROPERTIES;
import static com.soltevo.android.common.MenuAction.ENQUEUE;
import static com.soltevo.android.common.MenuAction.OPEN;
import static com.soltevo.android.common.MenuAction.OPENWITH;
import static com.soltevo.android.common.MenuAction.OPEN_FOLDER;
import static com.soltevo.android.common.MenuAction.PAUSE;
import static com.soltevo.android.common.MenuAction.PLAY;
import static com.soltevo.android.common.MenuAction.PLAY_WITH;
import static com.soltevo.android.common.MenuAction.REMOVE;
import static com.soltevo.android.common.MenuAction.REMOVE_AND_DELETE;
import static com.soltevo.android.common.MenuAction.RENAME;
import static com.soltevo.android.common.MenuAction.RESUME;
import static com.soltevo.android.common.MenuAction.SHARE;
import static com.soltevo.android.common.MenuAction.SHOW_ERROR;
import static com.soltevo.android.common.MenuAction.UPDATE_URL;
import static com.soltevo.android.td.prefs.AppConfig.allowDeleteFromDisk;
import static com.soltevo.android.td.prefs.AppConfig.allowMd5Check;
import static com.soltevo.android.td.prefs.AppConfig.debugMode;
import static com.soltevo.android.td.prefs.AppConfig.minPlayableBytes;
import static com.soltevo.android.td.prefs.AppConfig.allowThreadItems;
import static com.soltevo.android.td.prefs.AppConfig.showAdvanced;
import static com.soltevo.android.td.prefs.AppConfig.allowShare;
import static com.soltevo.android.td.prefs.AppConfig.allowOpenFolder;
import static com.soltevo.android.td.prefs.AppConfig.allowUpdateUrl;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_COMPLETED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_FAILED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_PAUSED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_QUEUED;
import static com.soltevo.android.td.prefs.DownloadStatus.DOWNLOAD_RUNNING;
import static com.soltevo.android.td.ui.DownloadListActivity.addCopyItems;
import static com.soltevo.android.td.ui.DownloadListActivity.addInfoItems;
import static com.soltevo.android.td.ui.DownloadListActivity.addThreadItems;
import static com.soltevo.android.td.ui.DownloadListActivity.items;

// Adds menu for download context
class DownloadContextMenuListener implements View.OnCreateContextMenuListener {

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {

        // The cast assumes the menu was raised from an AdapterView; position indexes the static
        // items list, whose entries are ItemMap objects holding the row's Download under the key
        // "download".
        AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) info;
        Download dwc = (Download) ((ItemMap) items.get(minfo.position)).get("download");

        menu.setHeaderTitle("");

        // Completed downloads get the fullest menu. All entries use group 0 and order 0, so they
        // appear in the order they are added; the true passed to the shared helpers differs only
        // for queued downloads, which pass false.
        if (dwc.status == DOWNLOAD_COMPLETED) {
            menu.add(0, OPEN.ordinal(), 0, "Open");
            menu.add(0, OPENWITH.ordinal(), 0, "Open With");
            addInfoItems(menu, true, dwc);
            addCopyItems(menu, true, dwc);
            if (allowThreadItems)
                addThreadItems(menu, true, dwc);
            if (allowUpdateUrl)
                menu.add(0, UPDATE_URL.ordinal(), 0, "Update URL");
            menu.add(0, RENAME.ordinal(), 0, "Rename");
            menu.add(0, REMOVE.ordinal(), 0, "Clear");

            // Here only allowDeleteFromDisk gates the disk delete; in every other branch uploads
            // (isUpload) never get it.
            if (allowDeleteFromDisk)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
            menu.add(0, ENQUEUE.ordinal(), 0, "Reset/Enqueue");
            if (allowShare)
                menu.add(0, SHARE.ordinal(), 0, "Share");
            if (allowMd5Check)
                menu.add(0, CHECK_MD5_HASH.ordinal(), 0, "Check MD5 Hash");

        } else if (dwc.status == DOWNLOAD_QUEUED) {
            // A queued download has no open, pause or cancel entries, only info, copy, clearing,
            // URL update, rename and re-enqueue.
            addInfoItems(menu, false, dwc);
            addCopyItems(menu, false, dwc);
            menu.add(0, REMOVE.ordinal(), 0, "Clear");
            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
            if (allowUpdateUrl)
                menu.add(0, UPDATE_URL.ordinal(), 0, "Update URL");
            menu.add(0, RENAME.ordinal(), 0, "Rename");
            menu.add(0, ENQUEUE.ordinal(), 0, "Reset/Enqueue");

        } else if (dwc.status == DOWNLOAD_RUNNING) {
            // Running downloads get no info, copy, rename or re-enqueue entries; besides optional
            // playback they can be paused, canceled or cleared.
            if (showAdvanced) {
                // Playback is offered only with showAdvanced, once bytesRead has reached
                // minPlayableBytes and the file name is audio or video.
                if (dwc.bytesRead >= minPlayableBytes && (isVideoFile(dwc.fileName) || isAudioFile(dwc.fileName))) {
                    // The test is >=, so with minPlayableBytes at 1000, a download at 999 bytes
                    // shows no playback entries and one at exactly 1000 does.
                    menu.add(0, PLAY.ordinal(), 0, "Start Playing");
                    menu.add(0, PLAY_WITH.ordinal(), 0, "Start Playing With");
                }
            }
            menu.add(0, PAUSE.ordinal(), 0, "Pause");
            menu.add(0, CANCEL.ordinal(), 0, "Cancel");
            menu.add(0, REMOVE.ordinal(), 0, "Clear");
            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");

        } else if (dwc.status == DOWNLOAD_PAUSED) {
            // Resume leads the paused menu; playback uses the same showAdvanced and
            // minPlayableBytes test as the running branch, and thread items are added only when
            // allowThreadItems is set, as for completed downloads.
            menu.add(0, RESUME.ordinal(), 0, "Resume/Continue");
            if (showAdvanced) {
                if (dwc.bytesRead >= minPlayableBytes && (isAudioFile(dwc.fileName) || isVideoFile(dwc.fileName))) {
                    menu.add(0, PLAY.ordinal(), 0, "Start Playing");
                    menu.add(0, PLAY_WITH.ordinal(), 0, "Start Playing With");
                }
            }
            addInfoItems(menu, true, dwc);
            addCopyItems(menu, true, dwc);
            if (allowThreadItems)
                addThreadItems(menu, true, dwc);
            menu.add(0, CANCEL.ordinal(), 0, "Cancel");
            menu.add(0, REMOVE.ordinal(), 0, "Clear");

            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
            menu.add(0, ENQUEUE.ordinal(), 0, "Reset/Enqueue");
            if (allowUpdateUrl)
                menu.add(0, UPDATE_URL.ordinal(), 0, "Update URL");
            menu.add(0, RENAME.ordinal(), 0, "Rename");

        } else if (dwc.status == DOWNLOAD_FAILED) {
            // Failed downloads lead with the error text and a resume that the label calls a
            // recovery, then the common info, copy, clear and reset entries; no thread items are
            // added here.
            menu.add(0, SHOW_ERROR.ordinal(), 0, "Show Error");
            menu.add(0, RESUME.ordinal(), 0, "Continue/Resume (Recover)");
            addInfoItems(menu, true, dwc);
            addCopyItems(menu, true, dwc);
            menu.add(0, REMOVE.ordinal(), 0, "Clear");

            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
            menu.add(0, ENQUEUE.ordinal(), 0, "Reset/Enqueue");
            if (allowUpdateUrl)
                menu.add(0, UPDATE_URL.ordinal(), 0, "Update URL");
            menu.add(0, RENAME.ordinal(), 0, "Rename");

        } else if (dwc.status == DownloadStatus.DOWNLOAD_CANCELED) {
            // Canceled downloads get the same entries as failed ones minus Show Error and Resume.
            addInfoItems(menu, true, dwc);
            addCopyItems(menu, true, dwc);
            menu.add(0, REMOVE.ordinal(), 0, "Clear");

            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
            menu.add(0, ENQUEUE.ordinal(), 0, "Reset/Enqueue");
            if (allowUpdateUrl)
                menu.add(0, UPDATE_URL.ordinal(), 0, "Update URL");
            menu.add(0, RENAME.ordinal(), 0, "Rename");

        } else if (dwc.status == DownloadStatus.DOWNLOAD_CANCELING
                || dwc.status == DownloadStatus.DOWNLOAD_PAUSING
                || dwc.status == DownloadStatus.DOWNLOAD_FAILING) {
            // The three transitional statuses share the running menu minus playback: Pause,
            // Cancel, Clear and the optional disk delete.
            menu.add(0, PAUSE.ordinal(), 0, "Pause");
            menu.add(0, CANCEL.ordinal(), 0, "Cancel");
            menu.add(0, REMOVE.ordinal(), 0, "Clear");

            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");

        } else {
            // Any status not matched above falls back to clearing, optional disk delete and
            // re-enqueue only.
            menu.add(0, REMOVE.ordinal(), 0, "Clear");

            if (allowDeleteFromDisk && !dwc.isUpload)
                menu.add(0, REMOVE_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
            menu.add(0, ENQUEUE.ordinal(), 0, "Reset/Enqueue");
        }

        // Appended after every status branch, so these two come last whenever their flags are on.
        if (allowOpenFolder)
            menu.add(0, OPEN_FOLDER.ordinal(), 0, "Open Folder");
        if (debugMode)
            menu.add(0, DEBUG_PROPERTIES.ordinal(), 0, "Debug Properties");

    }
}
