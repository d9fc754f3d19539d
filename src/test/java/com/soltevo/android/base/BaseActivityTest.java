/*
 * Robolectric tests of BaseActivity's shared behaviour: the options menu built from AppInfo flags,
 * what each menu item starts, the licence check that finishes a screen on refusal, and the
 * uncaught-exception handler it installs. setUp saves the static AppInfo fields and the default
 * locale before overwriting them. tearDown puts them back and resets Host, because statics outlive
 * a test and would leak into the next one. SettingsScreen and LicensedScreen each switch on one
 * BaseActivity flag in their setUp override.
 */
package com.soltevo.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.common.MenuAction;
import com.soltevo.android.testing.Host;
import com.soltevo.android.turbodownloaderbeta.TurboDownloaderBetaActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The shared options menu, the licence check and the crash handler of every screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen that offers Settings, as the app's screens do in setUp. */
    public static class SettingsScreen extends BaseActivity {
        /**
         * Counts openSettings calls, so the test can see that the Settings item reached it.
         */
        int settingsOpened;

        @Override
        public void setUp() {
            showSettings = true;
        }

        @Override
        public void openSettings() {
            settingsOpened++;
        }
    }

    /** A screen that turns licensing on. */
    public static class LicensedScreen extends BaseActivity {
        @Override
        public void setUp() {
            licensingEnabled = true;
        }
    }

    private Locale locale;
    /**
     * Holds the AppInfo values in the order restore reads them back, so the indexes there must
     * match this array's order.
     */
    private Object[] saved;

    @Before
    public void setUp() {
        Host.start();
        locale = Locale.getDefault();
        saved = new Object[] {AppInfo.appName, AppInfo.shareEnabled, AppInfo.upgradeEnabled, AppInfo.debugMode,
                AppInfo.supportPageUrl, AppInfo.siteUrl, AppInfo.otherAppsUrl, AppInfo.licenseHtml};
        // A fixed locale keeps the asserted menu and share texts independent of the machine's
        // default.
        Locale.setDefault(Locale.US);
        AppInfo.appName = "Downloader";
        AppInfo.shareEnabled = true;
        AppInfo.upgradeEnabled = true;
        AppInfo.debugMode = true;
        AppInfo.supportPageUrl = "http://example.com/faq";
        AppInfo.siteUrl = "http://example.com/upgrade";
        AppInfo.otherAppsUrl = "market://search?q=pub:EXAMPLECORP";
        AppInfo.licenseHtml = "Parts are under the <a href=\"http://example.com/l\">Example Licence</a>";
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        restore();
        Host.reset();
    }

    /** Puts back the AppInfo values setUp replaced. */
    private void restore() {
        AppInfo.appName = (String) saved[0];
        AppInfo.shareEnabled = (Boolean) saved[1];
        AppInfo.upgradeEnabled = (Boolean) saved[2];
        AppInfo.debugMode = (Boolean) saved[3];
        AppInfo.supportPageUrl = (String) saved[4];
        AppInfo.siteUrl = (String) saved[5];
        AppInfo.otherAppsUrl = (String) saved[6];
        AppInfo.licenseHtml = (String) saved[7];
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * Runs create and then prepare on a fresh RoboMenu, the order Android follows before showing a
     * menu.
     */
    private static Menu prepare(BaseActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuShowsTheItemsAppInfoEnablesOnceEach() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        Menu menu = prepare(screen);
        // Expected order for SettingsScreen with share, upgrade and debug all on. Settings appears
        // only because SettingsScreen sets showSettings.
        List<String> all = Arrays.asList("Settings", "Help", "Upgrade", "Rate this App", "Share", "Other Apps",
                "License", "Uninstall", "Exit");
        assertEquals(all, titles(menu));
        // Android prepares the same menu each time it opens: the items must not pile up.
        screen.onPrepareOptionsMenu(menu);
        assertEquals(all, titles(menu));

        // With these three flags off, Upgrade, Share, Rate this App and Uninstall all disappear.
        // Settings is missing too, because plain BaseActivity does not set showSettings.
        AppInfo.shareEnabled = false;
        AppInfo.upgradeEnabled = false;
        AppInfo.debugMode = false;
        BaseActivity plain = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals(Arrays.asList("Help", "Other Apps", "License", "Exit"), titles(prepare(plain)));
    }

    @Test
    public void mainScreenMenuFollowsTheAppConfig() {
        // The main screen first runs the app's config, which AppInfo.init joins to the names read.
        restore();
        // After restore, the main screen builds its menu from the app's own AppInfo values rather
        // than those setUp planted, which leaves out Upgrade, Rate this App and Uninstall.
        TurboDownloaderBetaActivity main = Robolectric.buildActivity(TurboDownloaderBetaActivity.class).setup().get();
        Menu menu = prepare(main);
        assertEquals(Arrays.asList("Settings", "Help", "Share", "Other Apps", "License", "Exit"), titles(menu));

    }

    @Test
    public void menuItemsDoWhatTheySay() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        Menu menu = prepare(screen);

        // Menu item ids are MenuAction ordinals, so findItem with an ordinal picks the item for
        // that action.
        screen.onOptionsItemSelected(menu.findItem(MenuAction.SETTINGS.ordinal()));
        assertEquals(1, screen.settingsOpened);

        // Each row pairs an item id, written as text, with the data URI its ACTION_VIEW intent
        // must carry. The rate URI is built from the package name at run time.
        String[][] views = {
                {"" + MenuAction.HELP.ordinal(), "http://example.com/faq"},
                {"" + MenuAction.UPGRADE.ordinal(), "http://example.com/upgrade"},
                {"" + MenuAction.RATE_APP.ordinal(), "market://details?id=" + screen.getPackageName()},
                {"" + MenuAction.OTHER_APPS.ordinal(), "market://search?q=pub:EXAMPLECORP"}};
        for (String[] v : views) {
            screen.onOptionsItemSelected(menu.findItem(Integer.parseInt(v[0])));
            // getNextStartedActivity removes the intent it returns, so each loop turn sees only
            // the intent its own click started.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(v[1], started.getDataString());
        }

        screen.onOptionsItemSelected(menu.findItem(MenuAction.SHARE.ordinal()));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Share goes through a chooser intent, and the actual ACTION_SEND intent is carried as its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is appName, a colon, a newline, the store page for this package, and a trailing
        // newline.
        assertEquals("Downloader:\nhttps://play.google.com/store/apps/details?id=" + screen.getPackageName() + "\n",
                share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(MenuAction.UNINSTALL.ordinal()));
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + screen.getPackageName(), uninstall.getDataString());

        screen.onOptionsItemSelected(menu.findItem(MenuAction.LICENSE.ordinal()));
        // The licence dialog is posted to the main looper, so the looper is idled before the
        // screen's texts are read. The HTML is expected to show as plain link text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.texts(screen).toString().contains("Parts are under the Example Licence"));
    }

    @Test
    public void refusedLicenceClosesTheScreen() {
        LicensedScreen licensed = Robolectric.buildActivity(LicensedScreen.class).setup().get();
        // The licence result arrives through the main looper; idling delivers the refusal, which
        // finishes the screen and shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(licensed.isFinishing());
        assertEquals("User Authorization Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashHandlerSwallowsOnlyAdWorkerThreads() {
        // Records each thread that reaches the handler that was in place before the screen
        // installed its own.
        final List<Thread> reached = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                reached.add(t);
            }
        });
        try {
            ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
            // setup replaced the default handler. The test expects the new one to drop the failure
            // from the thread named like an ad worker and pass the DownloadThread failure on to
            // the collector.
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertNotNull(installed);
            Thread ad = new Thread("AdWorker(Default) #1");
            Thread other = new Thread("DownloadThread");
            installed.uncaughtException(ad, new IllegalStateException("ad failed"));
            installed.uncaughtException(other, new IllegalStateException("bug"));
            assertEquals(1, reached.size());
            assertSame(other, reached.get(0));

            // Rotation recreates the screen: the handler in place stays and holds no destroyed screen.
            screen.recreate();
            // Recreating the screen must not install a second handler.
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
            // The handler may have released the old screen or moved to the new one, but it must
            // never point at the destroyed one.
            BaseActivity held = ((ActivityCrashHandler) installed).activity;
            assertTrue(held == null || !held.isDestroyed());
        } finally {
            // Puts back the runner's own handler, since the one installed here would otherwise
            // outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
