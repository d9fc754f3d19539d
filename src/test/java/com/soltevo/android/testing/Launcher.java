/*
 * Runs one activity headless and reports what it shows. The target comes from system properties or
 * the manifest, the activity gets a full setup, and the host loop runs for the given seconds.
 * Every visible text, the latest toast, and a PNG of all windows are then written out, and
 * Host.reset stops whatever the run started.
 */
package com.soltevo.android.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host as Android would (see README): -Dactivity=CLASS (default: the
 * manifest's first launcher), -Durl=LINK (handed in as a VIEW intent), -Dseconds=N, -Dscreenshot=FILE,
 * -Dqualifiers=Q (Robolectric qualifiers, e.g. +land).
 * Not a test: surefire runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String activity = System.getProperty("activity", "");
        String url = System.getProperty("url", "");
        if (activity.isEmpty()) activity = firstLauncher(context);
        // Qualifiers are applied before the activity is built, so it takes the chosen
        // configuration.
        if (!System.getProperty("qualifiers", "").isEmpty()) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        Intent intent = new Intent().setClassName(context, activity);
        // Only with a URL does the intent become VIEW with data; otherwise it is a bare explicit
        // intent.
        if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
        // The default of 5 seconds becomes 5000 ms of looper and service delivery.
        Host.run(1000L * Integer.parseInt(System.getProperty("seconds", "5")));

        System.out.println("=== " + cls.getName() + (shown.isFinishing() ? " (finished)" : ""));
        for (String text : Host.texts(shown)) System.out.println(text);
        if (ShadowToast.getLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());

        View decor = shown.getWindow().getDecorView();
        // At least 1×1, because a bitmap cannot be created with a zero side when the decor was
        // never measured.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : Host.roots()) {
            canvas.save();
            // Centres each window on the bitmap; a 400-wide dialog on a 480-wide bitmap is shifted
            // 40 to the right.
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            // roots lists windows bottom first, so dialogs are painted over the activity.
            root.draw(canvas);
            canvas.restore();
        }
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + file);
        Host.reset();
    }

    /** The first MAIN/LAUNCHER activity in the manifest's order. */
    private static String firstLauncher(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        // The set only answers membership; order comes from the package's activity list below.
        Set<String> launchers = new HashSet<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo r : pm.queryIntentActivities(main, 0)) launchers.add(r.activityInfo.name);
        // Walking the activities in their declared order returns the first launcher as the
        // manifest lists it, not in the set's order.
        for (ActivityInfo a : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (launchers.contains(a.name)) return a.name;
        }
        throw new IllegalStateException("no launcher activity");
    }
}
