/*
 * Static helpers that turn menu choices into outside actions for a given Activity: opening the
 * site, support page or store listing in other apps, sharing a text message about the app, or
 * ending the process. Each one starts its intents from the Activity passed in, so that Activity
 * must be live.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.soltevo.android.common.AppInfo;

public class ActivityActions {

    public static void openSiteUrl(Activity activity){
        Uri siteUri = Uri.parse(AppInfo.siteUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, siteUri);
        activity.startActivity(intent);
    }

    public static void openSupportPage(Activity activity){
        StreamUtils.openUrl(activity, AppInfo.supportPageUrl);
    }

    public static void rateAppOnStore(Activity activity){
        Logger2.log("OkyActivityCommon", "Rate app: "+StreamUtils.getMarketUrl(activity));
        StreamUtils.openUrl(activity, StreamUtils.getMarketUrl(activity));
    }

    public static void exitApp(Activity activity){
        // finish comes before System.exit(0), which ends the whole process, so any other open
        // screens close with it.
        activity.finish();
        System.exit(0);
    }

    public static void shareAppLink(Activity activity){
        String message = AppInfo.appName + ":\n" + StreamUtils.getAppLink(activity) + "\n";
        StreamUtils.shareText(activity, message, "Check out this Android App!");
    }
}
