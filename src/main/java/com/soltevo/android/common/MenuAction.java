/*
 * Every menu item id is a constant's ordinal, so stored or compared ids change whenever constants
 * are added, removed or reordered. Keep SETTINGS..QUIT contiguous.
 */
package com.soltevo.android.common;

/**
 * Menu and action ids shared by every menu of the app. A menu item's id is the constant's
 * ordinal. The options-menu actions (SETTINGS to QUIT) come first and stay together: BaseActivity
 * and BaseFragment remove that id range before adding their items again.
 */
public enum MenuAction {
    SETTINGS, HELP, UPGRADE, RATE_APP, SHARE, OTHER_APPS, LICENSE, OTHER_LICENSES, UNINSTALL, QUIT,
    /**
     * A constant added before this line shifts every later id, including the contiguous
     * SETTINGS..QUIT range that BaseActivity and BaseFragment remove.
     */
    CHECK_MD5_HASH,
    OPEN, OPENWITH, OPEN_FOLDER, PLAY, PLAY_WITH,
    PAUSE, RESUME, CANCEL, RENAME, UPDATE_URL, ENQUEUE, RESTART, UPLOAD,
    REMOVE, REMOVE_AND_DELETE, CLEAR, CLEAR_AND_DELETE,
    SHOW_ERROR, PROPERTIES, DEBUG_PROPERTIES,
    STARTQUEUE, START_SELECTED, ENQUEUEALL, ENQUEUE_SELECTED, PAUSEALL, PAUSE_SELECTED,
    CANCELALL, CANCEL_SELECTED, REMOVEALL, REMOVE_COMPLETED, CLEAR_SELECTED, CLEARALL
}
