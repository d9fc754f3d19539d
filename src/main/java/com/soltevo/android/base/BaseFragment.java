/*
 * Fragment counterpart of BaseActivity, with the same onCreate sequence, menu and action routing,
 * acting on the host activity returned by getActivity. Unlike BaseActivity, the locale flag and
 * the handler passed to LicenseDialog are static, so the last fragment to set them decides the
 * menu contents and dialog handler for every fragment. The items after Settings come from the
 * static addMenuItems.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.common.MenuAction;

import java.util.Locale;

public class BaseFragment extends Fragment {

    /**
     * handler is static: it holds whatever the last fragment set, and every instance shares it.
     * activity is each fragment's own, set by bindActivity.
     */
    public Activity activity;
    /**
     * Static and overwritten by every checkLocale call, which lets the static addMenuItems read it
     * without an instance.
     */
    private static boolean usLocale;
    public View adView;
    public static Handler handler;
    public boolean showSettings = false;
    public boolean licensingEnabled;
    protected LicenseManager licenseManager;

    public void bindActivity(){
        // Called from onCreate, once the fragment is attached; the field changes only when
        // bindActivity runs again.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        bindActivity();
        super.onCreate(savedInstanceState);
        // setUp runs before the licensingEnabled test, so a subclass can enable licensing there;
        // the manager then checks against the host activity.
        setUp();
        // As in BaseActivity, only the first onCreate adds a handler.
        installCrashHandler();
        if (licensingEnabled && licenseManager == null)
            licenseManager = new LicenseManager(activity);
        checkLocale();
    }

    private void checkLocale(){
        // Unlike BaseActivity, this assigns both ways: en_US gives true and any other default,
        // such as en_GB, gives false.
        usLocale = Locale.getDefault().toString().equals(Locale.US.toString());
    }

    private void installCrashHandler() {
        // Any exception from getting or setting the default handler is swallowed.
        try {
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            // Either handler type counts as installed, so activities and fragments share a single
            // handler.
            if (h instanceof ActivityCrashHandler || h instanceof FragmentCrashHandler) return;
            h = new FragmentCrashHandler(null, h);
            Thread.setDefaultUncaughtExceptionHandler(h);
        } catch (Exception ex) {}

    }

    public void setUp(){}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared again each time it opens: SETTINGS to QUIT are removed first so
        // each item appears once.
        for (int id = MenuAction.SETTINGS.ordinal(); id <= MenuAction.QUIT.ordinal(); id++) menu.removeItem(id);
        if (showSettings)
            menu.add(0, MenuAction.SETTINGS.ordinal(), 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
        // BaseActivity builds the same items inline, so a change to the item list has to be made
        // in both places.
        addMenuItems(menu);
    }

    public static void addMenuItems(Menu menu){
        menu.add(0, MenuAction.HELP.ordinal(), 0, "Help").setIcon(android.R.drawable.ic_menu_help);
        // Upgrade appears only with the feature flag, a US locale and SDK_INT above 8.
        if (AppInfo.upgradeEnabled && usLocale && Build.VERSION.SDK_INT > 8)
            menu.add(0, MenuAction.UPGRADE.ordinal(), 0, "Upgrade").setIcon(android.R.drawable.ic_menu_agenda);
        if (AppInfo.shareEnabled)
            menu.add(0, MenuAction.RATE_APP.ordinal(), 0, "Rate this App").setIcon(android.R.drawable.ic_menu_info_details);
        if (AppInfo.shareEnabled)
            menu.add(0, MenuAction.SHARE.ordinal(), 0, "Share").setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MenuAction.OTHER_APPS.ordinal(), 0, "Other Apps").setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, MenuAction.LICENSE.ordinal(), 0, "License").setIcon(android.R.drawable.ic_menu_info_details);
        if (AppInfo.openSourceLicensesEnabled)
            menu.add(0, MenuAction.OTHER_LICENSES.ordinal(), 0, "Open Source Licenses").setIcon(android.R.drawable.ic_menu_info_details);
        if (AppInfo.debugMode)
            menu.add(0, MenuAction.UNINSTALL.ordinal(), 0, "Uninstall");
        menu.add(0, MenuAction.QUIT.ordinal(), 0, "Exit").setIcon(android.R.drawable.ic_lock_power_off);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // true is returned for every id, including ones no branch matches, so unmatched items are
        // still reported as handled.
        if (item.getItemId() == MenuAction.SETTINGS.ordinal())
            openSettings();
        else if (item.getItemId() == MenuAction.UPGRADE.ordinal())
            openUpgrade();
        else if (item.getItemId() == MenuAction.SHARE.ordinal())
            shareApp();
        else if (item.getItemId() == MenuAction.HELP.ordinal())
            showHelp();
        else if (item.getItemId() == MenuAction.RATE_APP.ordinal())
            rateApp();
        else if (item.getItemId() == MenuAction.OTHER_APPS.ordinal())
            openOtherApps();
        else if (item.getItemId() == MenuAction.LICENSE.ordinal())
            LicenseDialog.show(activity, handler, false);
        else if (item.getItemId() == MenuAction.OTHER_LICENSES.ordinal())
            showOpenSourceLicenses();
        else if (item.getItemId() == MenuAction.UNINSTALL.ordinal())
            StreamUtils.uninstallApp(activity);
        else if (item.getItemId() == MenuAction.QUIT.ordinal())
            quitApp();

        return true;
    }

    public void openUpgrade(){
        ActivityActions.openSiteUrl(activity);
    }

    public void showOpenSourceLicenses(){
        Logger2.showTextDialog("Open Source Licenses", AppInfo.licenseHtml, activity);
    }

    public void showHelp(){ openHelpUrl(); }

    public void openHelpUrl(){ ActivityActions.openSupportPage(activity); }

    public void shareApp(){
        ActivityActions.shareAppLink(activity);
    }

    public void openSettings(){}

    public void openOtherApps(){
        StreamUtils.openUrl(activity, AppInfo.otherAppsUrl);
    }

    public void rateApp(){
        ActivityActions.rateAppOnStore(activity);
    }

    /**
     * Finishes the host activity and then ends the whole process.
     */
    public void quitApp(){
        ActivityActions.exitApp(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView and activity both belong to this instance.
        AdsHelper.destroyBannerAd(activity, adView);
    }

}
