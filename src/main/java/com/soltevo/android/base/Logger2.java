/*
 * Gathers the app's user-facing messages and small persistent flags. Logging wraps
 * android.util.Log. Toasts go through toast, which always shows them on the main thread. Dialogs
 * are built on the activity's UI thread through onUi and shown by show, which makes links in the
 * message clickable. Handler messages are Bundles keyed by "message_type". The help and licence
 * flags are booleans in the default SharedPreferences, where accepting the agreement dialog writes
 * the flag that hasSeenVersion reads.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.android.common.AppInfo;

/**
 * Logging, toasts (from any thread), the app's message dialogs, handler messages and the
 * one-time flags kept in the default SharedPreferences.
 */
public class Logger2 {

    /** Message type sent to the handler once the licence agreement is accepted. */
    private static final int MSG_LICENSE_ACCEPTED = 10;

    /**
     * The most recent toast; toast sets it on the main thread each time it shows one.
     */
    static Toast lastToast;

    // ---- logging ----

    public static void info(String tag, String msg) {
        // Concatenating with an empty string logs a null message as the text null instead of
        // passing null to Log; every log method here does the same.
        Log.i(tag, "" + msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, "" + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    // ---- toasts ----

    /**
     * Shows a toast on the main thread; a caller on another thread has it posted there.
     */
    static void toast(final Context context, final String msg, final int duration) {
        // A null context or message shows nothing.
        if (context == null || msg == null) return;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast from holding an activity; the given
                // context is used when no application context is returned.
                Context app = context.getApplicationContext();
                Toast t = Toast.makeText(app != null ? app : context, msg, duration);
                lastToast = t;
                t.show();
            }
        };
        // On the main thread the toast shows at once; any other thread, even one without a looper,
        // posts it through a new Handler on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    public static void showToast(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showErrorToast(Context context, String msg) {
        // The message is also logged at error level under the tag Logger2, and the toast stays up
        // long.
        error("Logger2", msg);
        toast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showError(Context context, String msg) {
        showErrorToast(context, msg);
    }

    public static void showStorageError(Context context, String msg) {
        showErrorToast(context, msg);
    }

    public static void showInvalidUrl(Context context, String msg) {
        showErrorToast(context, msg);
    }

    public static void showMessage(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showInfo(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showTip(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void flashMessage(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showNotice(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    // ---- dialogs ----

    static CharSequence html(String text) {
        // Null text is treated as empty.
        return Html.fromHtml(text == null ? "" : text);
    }

    /** Runs r on the activity's UI thread unless the activity is gone. */
    private static void onUi(Activity activity, Runnable r) {
        // Nothing is shown for a null or finishing activity; runOnUiThread runs r at once when the
        // caller is already on that thread.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(r);
    }

    /** Shows the dialog and lets the links of its message open. */
    static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The message view exists only after show, so the movement method must be set afterwards;
        // a dialog with no message skips this.
        dialog.show();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    private static void okDialog(final String title, final CharSequence msg, final Activity activity) {
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                // msg is either plain text or the Spanned from html, which is the only difference
                // between showMessage and showAlert.
                show(new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                        .setPositiveButton("OK", null));
            }
        });
    }

    /** Plain text with an OK button. */
    public static void showMessage(String title, String msg, Activity activity) {
        okDialog(title, msg, activity);
    }

    public static void showMessageDialog(String title, String msg, Activity activity) {
        okDialog(title, msg, activity);
    }

    /** HTML text with an OK button. */
    public static void showAlert(String title, String msg, Activity activity) {
        okDialog(title, html(msg), activity);
    }

    public static void showTextDialog(String title, String msg, Activity activity) {
        okDialog(title, html(msg), activity);
    }

    /**
     * Builds and shows a dialog with two buttons, and returns it.
     */
    public static AlertDialog buildDialog(String title, Spannable msg, Activity activity,
            String positiveText, DialogInterface.OnClickListener positive,
            String negativeText, DialogInterface.OnClickListener negative, boolean cancelable) {
        // Unlike showConfirmDialog this doesn't switch threads, so callers have to call it on the
        // UI thread.
        return show(new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .setCancelable(cancelable));
    }

    public static void showConfirmDialog(final String title, final SpannableString msg, final Activity activity,
            final String positiveText, final DialogInterface.OnClickListener positive,
            final String negativeText, final DialogInterface.OnClickListener negative, final boolean cancelable) {
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                buildDialog(title, msg, activity, positiveText, positive, negativeText, negative, cancelable);
            }
        });
    }

    public static void showChoiceDialog(String title, SpannableString msg, Activity activity,
            String positiveText, DialogInterface.OnClickListener positive,
            String negativeText, DialogInterface.OnClickListener negative, boolean cancelable) {
        showConfirmDialog(title, msg, activity, positiveText, positive, negativeText, negative, cancelable);
    }

    /**
     * The licence agreement (HTML). Accept stores prefKey and the agreement version as accepted
     * and sends MSG_LICENSE_ACCEPTED to the handler; Decline closes the activity.
     */
    public static void showDialog(String title, String body, Activity activity, String prefKey,
            String packageName, Handler handler) {
        // Here packageName becomes the log tag written on acceptance.
        agreementDialog(title, body, activity, prefKey, packageName, handler);
    }

    /**
     * The same agreement, with the licence text under the body.
     */
    public static void showLicenseDialog(String title, String body, String license, Activity activity,
            String appTitle, String packageName, Handler handler) {
        // Body and licence are joined by an HTML line break, with missing parts as empty; no extra
        // preference key is stored, and appTitle serves as the log tag.
        agreementDialog(title, (body == null ? "" : body) + "<br>" + (license == null ? "" : license),
                activity, null, appTitle, handler);
    }

    private static void agreementDialog(final String title, final String text, final Activity activity,
            final String prefKey, final String logTag, final Handler handler) {
        onUi(activity, new Runnable() {
            @Override
            public void run() {
                // The dialog is not cancelable, so back and outside taps don't close it; only
                // Accept or Decline does.
                show(new AlertDialog.Builder(activity).setTitle(title).setMessage(html(text))
                        .setCancelable(false)
                        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = prefs(activity).edit();
                                if (prefKey != null) editor.putBoolean(prefKey, true);
                                // commit writes at once, so a hasSeenVersion call right after sees
                                // the agreement as accepted.
                                editor.putBoolean(AppInfo.VERSION_KEY, true).commit();
                                log(logTag, "License agreement accepted");
                                // With a null handler the message is dropped, because send checks
                                // for it.
                                sendMessage(handler, MSG_LICENSE_ACCEPTED);
                            }
                        })
                        .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining stores nothing, so the agreement is asked for again at
                                // the next check.
                                activity.finish();
                            }
                        }));
            }
        });
    }

    // ---- handler messages: a Bundle with "message_type" and the values ----

    private static void send(Handler handler, Bundle data) {
        // A message to a null handler is dropped without notice.
        if (handler == null) return;
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Every message carries its type under "message_type"; the caller adds any other keys.
     */
    private static Bundle typed(int type) {
        Bundle data = new Bundle();
        data.putInt("message_type", type);
        return data;
    }

    public static void sendMessage(Handler handler, int type) {
        send(handler, typed(type));
    }

    public static void sendValue(Handler handler, int type, String key, int value) {
        Bundle data = typed(type);
        data.putInt(key, value);
        send(handler, data);
    }

    public static void sendValue(Handler handler, int type, String key, String value) {
        Bundle data = typed(type);
        data.putString(key, value);
        send(handler, data);
    }

    public static void sendValues(Handler handler, int type, String[] keys, String[] values) {
        Bundle data = typed(type);
        // Keys and values are paired by index up to the shorter array, e.g. three keys and two
        // values store two entries.
        for (int i = 0; i < keys.length && i < values.length; i++)
            data.putString(keys[i], values[i]);
        send(handler, data);
    }

    // ---- one-time flags ----

    static SharedPreferences prefs(Context context) {
        // All flags share the default preferences file, so help keys and version keys must not
        // collide.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True until markHelpShown(key). */
    public static boolean shouldShowHelp(Context context, String key) {
        // A key never stored reads as false, so a help item shows until it is marked.
        return !prefs(context).getBoolean(key, false);
    }

    public static void markHelpShown(Context context, String key) {
        // commit is synchronous, so a shouldShowHelp call right after returns false.
        prefs(context).edit().putBoolean(key, true).commit();
    }

    /** True once the licence agreement of this version was accepted. */
    public static boolean hasSeenVersion(Context context, String version) {
        // The version string itself is the key, the same one the agreement dialog sets on Accept.
        return prefs(context).getBoolean(version, false);
    }

    /** True while the licence agreement of this version is not accepted. */
    public static boolean isVersionNew(Context context, String version) {
        return !hasSeenVersion(context, version);
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }
}
