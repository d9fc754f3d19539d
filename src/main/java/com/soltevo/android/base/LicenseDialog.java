/*
 * Decides whether and how the licence agreement appears. The read-only mode shows the description
 * and licence at once. The acceptance mode does nothing once the version key is stored as
 * accepted; it shows the dialog itself when there is no handler, and otherwise sends the handler
 * two requests so each screen shows its own form. Logger2's agreement dialog stores the
 * acceptance.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.soltevo.android.common.AppInfo;

/**
 * The licence agreement. On first start the screen's handler is asked to show it; its Accept
 * stores the agreement as accepted and sends message 10 back.
 */
public class LicenseDialog {

    /** Asks the main screen to show the agreement (title and body). */
    static final int MSG_SHOW_AGREEMENT = 7;
    /** Asks the new-download screen to show the agreement (title, body and licence). */
    static final int MSG_SHOW_LICENSE = 9;

    static final String TITLE = "License Agreement";

    /**
     * @param onlyIfNotAccepted true: ask for acceptance, once, unless already accepted; false:
     *                          just show the licence text (the "License" menu item)
     */
    public static void show(Activity activity, Handler handler, boolean onlyIfNotAccepted) {
        // Missing texts become empty, so the joined text never contains the word null.
        String body = AppInfo.appDescriptionIntro == null ? "" : AppInfo.appDescriptionIntro;
        String license = AppInfo.licenseHtml == null ? "" : AppInfo.licenseHtml;
        if (!onlyIfNotAccepted) {
            Logger2.showTextDialog(TITLE, body + license, activity);
            return;
        }
        if (Logger2.hasSeenVersion(activity, AppInfo.VERSION_KEY)) return;
        if (handler == null) {
            // Without a handler the dialog stores only the version flag, and no acceptance message
            // is sent.
            Logger2.showLicenseDialog(TITLE, body, license, activity, AppInfo.appName, activity.getPackageName(), null);
            return;
        }
        // Each screen's handler acts on its own type and ignores the other, so the agreement
        // shows once on either screen.
        Bundle agreement = new Bundle();
        agreement.putInt("message_type", MSG_SHOW_AGREEMENT);
        agreement.putString("title", TITLE);
        agreement.putString("body", body + license);
        send(handler, agreement);
        Bundle licence = new Bundle();
        licence.putInt("message_type", MSG_SHOW_LICENSE);
        licence.putString("title", TITLE);
        licence.putString("body", body);
        licence.putString("license", license);
        send(handler, licence);
    }

    /**
     * This has no null check; the only caller reaches it after handler was checked.
     */
    private static void send(Handler handler, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
