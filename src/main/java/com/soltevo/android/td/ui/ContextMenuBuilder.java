/*
 * Builds the long-press context menu for a download row, adding each action as an item whose id is
 * the MenuAction ordinal, so the menu-selection code can map the id back to the action. Open, Open
 * With, Restart Download, Rename and Clear are always added. The other items depend on AppConfig
 * flags, which are read each time the menu is built.
 */
package com.soltevo.android.td.ui;

import android.view.ContextMenu;
import android.view.View;

import com.soltevo.android.common.MenuAction;
import com.soltevo.android.td.prefs.AppConfig;

class ContextMenuBuilder implements View.OnCreateContextMenuListener {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header title is set to empty text.
        menu.setHeaderTitle("");
        // All items share group 0 and order 0, so they appear in the order they are added, with
        // each optional item keeping its fixed place.
        menu.add(0, MenuAction.OPEN.ordinal(), 0, "Open");
        menu.add(0, MenuAction.OPENWITH.ordinal(), 0, "Open With");
        if (AppConfig.allowOpenFolder) {
            menu.add(0, MenuAction.OPEN_FOLDER.ordinal(), 0, "Open Folder");
        }
        menu.add(0, MenuAction.RESTART.ordinal(), 0, "Restart Download");
        if (AppConfig.allowRestartUpload) {
            menu.add(0, MenuAction.UPLOAD.ordinal(), 0, "Restart Upload");
        }
        menu.add(0, MenuAction.RENAME.ordinal(), 0, "Rename");
        if (AppConfig.allowShare) {
            menu.add(0, MenuAction.SHARE.ordinal(), 0, "Share");
        }
        menu.add(0, MenuAction.CLEAR.ordinal(), 0, "Clear");
        if (AppConfig.allowDeleteFromDisk) {
            menu.add(0, MenuAction.CLEAR_AND_DELETE.ordinal(), 0, "Clear & Delete from Disk");
        }
        if (AppConfig.debugMode) {
            menu.add(0, MenuAction.DEBUG_PROPERTIES.ordinal(), 0, "Debug Properties");
        }
        if (AppConfig.allowHistoryMd5Check) {
            menu.add(0, MenuAction.CHECK_MD5_HASH.ordinal(), 0, "Check MD5 Hash");
        }
        if (AppConfig.allowProperties) {
            menu.add(0, MenuAction.PROPERTIES.ordinal(), 0, "Properties");
        }
    }
}
