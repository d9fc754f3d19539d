/*
 * Keeps one ServiceController per service class in a static map shared across calls.
 * deliverServices drains the shadow application's stop and start queues into those controllers.
 * runUntil alternates delivery with ten-millisecond looper steps and real sleeps, so the app's
 * background threads and main-looper work can both progress. Call start before each test and reset
 * after it, because the map, the start id and the app's statics live for the whole JVM.
 */
package com.soltevo.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Robolectric leaves to its caller: each service intent the app starts is
 * delivered to the app's own service (one instance per class, as Android keeps it), and the main
 * looper runs in real time.
 */
public final class Host {
    /**
     * Keyed by service class name, so repeated intents to one class reach the same instance until
     * it is destroyed.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises across all services and is never reset, so every startCommand gets a new id.
     */
    private static int startId;

    private Host() {
    }

    /** Delivers the service intents sent so far, and stops the services that were stopped. */
    public static void deliverServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Stops are handled before starts, so a service stopped and started again since the last
        // call is destroyed and then rebuilt fresh.
        for (Intent i = app.getNextStoppedService(); i != null; i = app.getNextStoppedService()) {
            destroy(i.getComponent().getClassName());
        }
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    // Built and created only once per class; the intent's component must name a
                    // Service subclass.
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            // A service that stopped itself is destroyed here; copying the keys first lets destroy
            // remove entries during the loop.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) destroy(name);
        }
    }

    /** Runs the main looper for this long, delivering service intents as they come. */
    public static void run(long millis) {
        runUntil(millis, () -> false);
    }

    /** Runs the main looper until done says so or the time is out; answers done. */
    public static boolean runUntil(long timeoutMillis, BooleanSupplier done) {
        // The deadline is wall-clock time, because downloads run on real threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverServices();
            // Advances the paused main looper's clock by 10 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // done is checked after at least one pass, so even a zero timeout delivers services
            // once.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The real sleep gives the app's own threads time to work between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts shown in every window of the app: the activity, then its dialogs. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) collect(root, texts);
        return texts;
    }

    /** The root views of all windows, bottom first. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name);
            // Roots not shown, such as dismissed dialogs, are left out.
            if (v != null && v.isShown()) roots.add(v);
        }
        return roots;
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are skipped, so only words actually on screen are listed.
            if (t != null && t.length() > 0) texts.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }

    /**
     * Starts the app's process as a device would before each test: the one-time configuration, the
     * settings and the queue are process-wide statics that would otherwise outlive the last test.
     */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        com.soltevo.android.tdbeta.config.AppConfig.initialize(app);
        SettingsActivity.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the queue's static lists keeps downloads from an earlier test out of this one.
        DownloadQueue.downloads = null;
        DownloadQueue.items = null;
    }

    /** Pauses the downloads and destroys the services still running; call it after each test. */
    public static void reset() {
        DownloadQueue.stopAll(true);
        for (String name : new ArrayList<>(services.keySet())) destroy(name);
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        // A name already destroyed has no controller, so a second destroy does nothing.
        if (c != null) c.destroy();
    }
}
