/*
 * Static helpers for a download app. They launch other apps through intents, work on path strings
 * and files, copy byte ranges and whole streams, and map file names to MIME types. Every intent
 * goes through start(), which makes the launch work from any Context and turns a missing handler
 * into a toast instead of an exception. getMimeType is the single lookup behind openFile and the
 * image, video and audio checks. Only the constant TAG is shared, so the methods can be called in
 * any order.
 */
package com.soltevo.android.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.soltevo.android.common.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Links, sharing, files and paths, streams and media types.
 */
public class StreamUtils {

    static final String TAG = "StreamUtils";

    // ---- links and app actions ----

    /** Opens the URL in whatever app handles it. */
    public static void openUrl(Context context, String url) {
        // A null URL is only logged; no intent is built and no toast is shown.
        if (url == null) {
            Logger2.log(TAG, "openUrl: no URL");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        start(context, intent, "No application can open " + url);
    }

    public static void launchUrl(Context context, String url) {
        openUrl(context, url);
    }

    /**
     * The launch path shared by every intent helper here; failure is the toast text for when no
     * app can handle the intent.
     */
    private static void start(Context context, Intent intent, String failure) {
        // Starting an activity from a Context that is not an Activity, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK on Android, so the flag is added only in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; any other failure from startActivity
            // reaches the caller.
            Logger2.showToast(context, failure);
        }
    }

    /**
     * The market: scheme form of the store page, for a store app; getAppUrl gives the https form a
     * browser can open.
     */
    public static String getMarketUrl(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /** Web address of the app's store page. */
    public static String getAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static String getAppLink(Context context) {
        return getAppUrl(context);
    }

    public static void shareText(Activity activity, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The subject doubles as the chooser's title, so a null subject gives a chooser with no
        // title.
        start(activity, Intent.createChooser(intent, subject), "No application can share text");
    }

    public static void uninstallApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName()));
        start(activity, intent, "Could not start the uninstaller");
    }

    /** Opens the file in an app for its MIME type. */
    public static void openFile(Activity activity, String path) {
        String type = getMimeType(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type != null ? type : "*/*");
        start(activity, intent, "No application found to open this file");
    }

    /** Opens the folder in a file manager. */
    public static void openLocation(Context context, String dir) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only apps that accept the "resource/folder" type can answer; with none installed, the
        // toast names the folder.
        intent.setDataAndType(Uri.fromFile(new File(dir)), "resource/folder");
        start(context, intent, "No file manager found to open " + dir);
    }

    /** The directory downloads are saved to. */
    public static String getDefaultLocation(Context context) {
        // Precedence: a saved "lastDir" preference wins, then AppInfo.defaultDownloadDir, then
        // external storage plus "/downloads"; with nothing saved and no configured dir, a storage
        // root of "/storage/emulated/0" gives "/storage/emulated/0/downloads".
        String dir = AppInfo.defaultDownloadDir;
        if (dir == null) dir = Environment.getExternalStorageDirectory().getPath() + "/downloads";
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lastDir", dir);
    }

    // ---- paths and files ----

    /**
     * The directory of a full file path, trimmed and with repeated slashes collapsed; null for an
     * empty or invalid path.
     */
    public static String normalizedParentPath(String path) {
        if (path == null) return null;
        // Trimming comes before collapsing, so "  /sdcard//dl///a.zip " becomes "/sdcard/dl/a.zip"
        // and the method returns "/sdcard/dl".
        String p = path.trim().replaceAll("/{2,}", "/");
        if (!isValidPath(p)) return null;
        return getParentPath(p);
    }

    /** Absolute, and free of characters a storage volume refuses. */
    public static boolean isValidPath(String path) {
        // A relative path is rejected first, so "dl/a.zip" is invalid even though its characters
        // are allowed.
        if (path == null || !path.startsWith("/")) return false;
        // Control characters (below space) and * ? " < > | all fail; "/dl/a?.zip" returns false.
        for (char c : path.toCharArray())
            if (c < ' ' || "*?\"<>|".indexOf(c) >= 0) return false;
        return true;
    }

    /** The last segment of the path. */
    public static String getFileName(String path) {
        if (path == null) return null;
        // With no '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/' gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String extractBaseName(String path) {
        return getFileName(path);
    }

    /** The path up to its last '/' ("/" for a top-level entry, "" with no '/'). */
    public static String getParentPath(String path) {
        if (path == null) return null;
        int i = path.lastIndexOf('/');
        // Examples: "a.txt" gives "", "/a.txt" gives "/", and "/x/a.txt" gives "/x".
        if (i < 0) return "";
        return i == 0 ? "/" : path.substring(0, i);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Moves the file when there is one: a download with no file yet only changes its name. */
    public static void renameFile(String from, String to) throws IOException {
        // A missing source is not an error: nothing happens and no exception is thrown; only a
        // failed renameTo on an existing file throws.
        if (new File(from).exists() && !new File(from).renameTo(new File(to)))
            throw new IOException("Could not rename " + from + " to " + to);
    }

    public static boolean deleteFile(String path) {
        // False covers a null path, a missing file and a failed delete alike.
        return path != null && new File(path).delete();
    }

    /** Appends the bytes [offset, offset+length) of src (fewer at its end) to dest. */
    public static void appendRange(String src, long offset, long length, String dest) throws IOException {
        RandomAccessFile in = new RandomAccessFile(src, "r");
        // dest is opened in append mode, so repeated calls lay ranges one after another onto its
        // end.
        OutputStream out = new FileOutputStream(dest, true);
        try {
            in.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            // Each read asks for at most min(64 KiB, bytes left); a length of 100000 takes 65536
            // and then 34464 bytes.
            while (left > 0) {
                // The cast to int is safe because the value is never above the buffer's 65536.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // End of src stops the copy early, which is how a range past the end yields fewer
                // bytes.
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        } finally {
            // Both files are closed even when a read or write throws, out first.
            out.close();
            in.close();
        }
    }

    /** Lets the media scanner index the file. */
    public static void scanFile(Context context, String path) {
        if (context == null || path == null) return;
        // Null MIME types leave the scanner to infer the type, and the null callback means
        // completion is not reported.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** A null-safe, trimmed key or title. */
    public static String sanitize(String text) {
        return text == null ? "" : text.trim();
    }

    // ---- streams ----

    /** Reads the stream to its end (nothing for a null stream). */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream gives an empty array, never null.
        if (in == null) return out.toByteArray();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until -1; the stream is not closed here, so the caller still owns it.
        while ((n = in.read(buffer)) >= 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return readFully(in);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return readFully(in);
    }

    // ---- media types ----

    /** The file name's extension, lower case, without the dot ("" with none). */
    static String getExtension(String name) {
        if (name == null) return "";
        // The dot is looked for only in the last segment: "dir.v2/file" has no extension, and
        // "/a/B.TAR.GZ" gives "gz".
        String file = name.substring(name.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The MIME type of a file name or extension, or null if unknown. */
    public static String getMimeType(String name) {
        String ext = getExtension(name);
        // A name with no dot anywhere is taken as the extension itself, so "PDF" is looked up as
        // "pdf".
        if (ext.length() == 0 && name != null && name.indexOf('.') < 0) ext = name.toLowerCase(Locale.US);
        String type = ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The fallback asks URLConnection with the made-up name "f." plus the extension, because
        // it guesses from a file name and not from a bare extension.
        if (type == null && ext.length() > 0) type = URLConnection.guessContentTypeFromName("f." + ext);
        return type;
    }

    private static boolean hasType(String name, String prefix) {
        String type = getMimeType(name);
        // An unknown type counts as a mismatch, so every isXxxFile check returns false for it.
        return type != null && type.startsWith(prefix);
    }

    public static boolean isImageFile(String name) {
        return hasType(name, "image/");
    }

    public static boolean isImage(String name) {
        return isImageFile(name);
    }

    public static boolean isVideoFile(String name) {
        return hasType(name, "video/");
    }

    public static boolean isVideo(String name) {
        return isVideoFile(name);
    }

    public static boolean isAudioFile(String name) {
        return hasType(name, "audio/");
    }

    /** A thumbnail can be drawn from a file still being downloaded. */
    public static boolean supportsThumbnail(String name) {
        return isImageFile(name);
    }

    /** A thumbnail can be drawn from the finished file. */
    public static boolean supportsFinalThumbnail(String name) {
        return isImageFile(name) || isVideoFile(name);
    }
}
