/*
 * Thin helpers for the app's transient feedback and its single download notification. Toasts go
 * through Logger2, and the last one it recorded can be hidden from any thread. buildNotification
 * both builds and posts the notification. A later call with the same id replaces the earlier one,
 * and passing that earlier Notification back in keeps its timestamp, so the entry does not jump
 * about while progress updates arrive.
 */
package com.soltevo.android.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.soltevo.android.common.AppInfo;

/**
 * Transfer toasts and the download notification.
 */
public class Toasts {

    public static void show(Context context, String text) {
        Logger2.showToast(context, text);
    }

    /** Hides the toast shown last, if it is still up. */
    public static void cancelToasts(Context context) {
        final Toast toast = Logger2.lastToast;
        if (toast == null) return;
        // Toast.cancel is posted to the main looper so this can be called from a worker thread;
        // the toast is read before posting, so a newer toast shown meanwhile is left alone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        });
    }

    public static void clearNotification(Context context, int id) {
        // A null context is ignored rather than failing on getSystemService.
        if (context == null) return;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Builds the notification and posts it under id; it keeps the time of the notification it
     * replaces.
     *
     * @param text      the line shown (status and file name)
     * @param intent    started when the notification is tapped
     * @param icon      small icon
     * @param sound     play the default sound
     * @param finished  the transfer is over: the notification can be swiped away and goes on tap;
     *                  otherwise it stays while the transfer runs
     * @param view      custom layout, or null for the standard one
     * @param silent    no sound, vibration or light at all
     * @param alert     a status change (shows the ticker); false for a quiet progress update
     * @param previous  the notification this one replaces, or null
     * @param roaming   the roaming setting (not shown in the notification)
     * @param vibrate   vibrate with the default pattern
     * @param lights    flash the LED in ledColor
     */
    public static Notification buildNotification(String text, Context context, Intent intent, int icon, int id,
            boolean sound, boolean finished, RemoteViews view, boolean silent, boolean alert,
            Notification previous, boolean roaming, boolean vibrate, boolean lights, int ledColor) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(AppInfo.appName != null ? AppInfo.appName : text)
                .setContentText(text)
                .setWhen(previous != null ? previous.when : System.currentTimeMillis())
                .setAutoCancel(finished)
                .setOngoing(!finished)
                .setOnlyAlertOnce(!alert);
        if (alert)
            builder.setTicker(text);
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (view != null)
            builder.setContent(view);
        // silent overrides sound, vibrate and lights together; with no flags set, defaults stay 0
        // and nothing alerts.
        int defaults = 0;
        if (sound && !silent) defaults |= Notification.DEFAULT_SOUND;
        if (vibrate && !silent) defaults |= Notification.DEFAULT_VIBRATE;
        builder.setDefaults(defaults);
        // The LED is on for 500 ms and then off for 1500 ms.
        if (lights && !silent) builder.setLights(ledColor, 500, 1500);
        Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        return notification;
    }
}
