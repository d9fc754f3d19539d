/*
 * Base screen that gives app activities shared behaviour: onCreate binds the activity field, runs
 * the setUp hook, installs the process crash handler, starts a license check when enabled and
 * records whether the default locale is US. It builds the options menu from MenuAction ordinals
 * and routes selections to overridable methods, most of which delegate to ActivityActions.
 * Subclasses customise it through setUp, openSettings and the public flags, and leave any banner
 * in adView for onDestroy to release.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.common.MenuAction;

import java.util.Locale;

public class BaseActivity extends Activity {

    /**
     * Points at this instance after bindActivity; the action methods pass it on, so it must be set
     * before any menu item is handled.
     */
    public Activity activity;
    /** Set by a subclass once bindActivity has run. */
    public boolean bound;
    public View adView;
    public Handler handler;
    public boolean showSettings = false;
    public boolean licensingEnabled;
    protected LicenseManager licenseManager;
    private boolean usLocale;

    public void bindActivity(){
        activity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bindActivity runs first so activity is set before setUp and the license check use it.
        bindActivity();
        super.onCreate(savedInstanceState);
        // setUp runs before the licensingEnabled test, so a subclass can turn licensing on there.
        setUp();
        // The first onCreate wraps whatever default handler is current; later ones find it in
        // place and add nothing.
        installCrashHandler();
        // The null check keeps a manager made earlier, for example in setUp, from being replaced,
        // since each new manager starts its own check.
        if (licensingEnabled && licenseManager == null)
            licenseManager = new LicenseManager(this);
        checkLocale();
    }

    private void checkLocale(){
        // usLocale is only ever set to true here: a default of en_US matches, while en_GB or fr_FR
        // leave it false.
        if (Locale.getDefault().toString().equals(Locale.US.toString())) usLocale = true;
    }

    private void installCrashHandler() {
        // Any exception while reading or setting the default handler is swallowed, so onCreate
        // carries on without a handler.
        try {
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            // One handler serves every screen and holds none, so destroyed screens are freed.
            if (h instanceof ActivityCrashHandler || h instanceof FragmentCrashHandler) return;
            h = new ActivityCrashHandler(null, h);
            Thread.setDefaultUncaughtExceptionHandler(h);
        } catch (Exception ex) {}

    }

    public void setUp(){}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item ids are MenuAction ordinals, and onOptionsItemSelected matches the same ordinals.
        // Reordering the enum changes both sides together.
        // The menu is prepared again each time it opens: SETTINGS to QUIT are removed first so
        // each item appears once.
        for (int id = MenuAction.SETTINGS.ordinal(); id <= MenuAction.QUIT.ordinal(); id++) menu.removeItem(id);
        if (showSettings)
            menu.add(0, MenuAction.SETTINGS.ordinal(), 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MenuAction.HELP.ordinal(), 0, "Help").setIcon(android.R.drawable.ic_menu_help);
        // Upgrade needs the feature flag, a US default locale and SDK_INT above 8.
        if (AppInfo.upgradeEnabled && usLocale && Build.VERSION.SDK_INT > 8)
            menu.add(0, MenuAction.UPGRADE.ordinal(), 0, "Upgrade").setIcon(android.R.drawable.ic_menu_agenda);
        // Rate and Share are both controlled by shareEnabled.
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

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids that match no branch below fall through, yet true is still returned, so the
        // selection counts as handled.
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

    public void showHelp(){
        openHelpUrl();
    }

    /**
     * showHelp goes through openHelpUrl, so a subclass can override either one.
     */
    public void openHelpUrl(){ ActivityActions.openSupportPage(activity); }

    public void shareApp(){
        ActivityActions.shareAppLink(activity);
    }

    /**
     * Empty hook; the Settings item appears only when showSettings is true, and a subclass
     * overrides this to act on it.
     */
    public void openSettings(){}

    public void openOtherApps(){
        StreamUtils.openUrl(this, AppInfo.otherAppsUrl);
    }

    public void rateApp(){
        ActivityActions.rateAppOnStore(activity);
    }

    public void quitApp(){
        ActivityActions.exitApp(activity);
    }

    public void onInit(){
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyBannerAd skips a null adView, so a screen without a banner needs no override.
        AdsHelper.destroyBannerAd(activity, adView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
