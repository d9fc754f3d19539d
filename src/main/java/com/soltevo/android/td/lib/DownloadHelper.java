/*
 * Provides the download app's connection, service-dispatch and dialog helpers as static methods,
 * plus one lazily created shared instance. A request starts in openConnection, which picks an
 * OkHttp or platform connection and sets timeouts. configureRequest or configureMultipartRequest
 * then add cookies, headers and any POST body. checkResponse and fetchContentLength read the
 * status and the size. Download actions become service intents built by createServiceIntent, and
 * several action senders run their runnable on a minimum-priority thread. The remaining helpers
 * build rename, MD5, exit and URL dialogs, schedule a repeating retry alarm, pick unique file
 * names and paint progress segments, sharing the static fields instance, imageLoader and
 * completedDownloads.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.base.DisplayUtils;
import com.soltevo.android.base.FileNameParser;
import com.soltevo.android.base.ItemMap;
import com.soltevo.android.base.Logger2;
import com.soltevo.android.base.ProgressBinder;
import com.soltevo.android.base.StreamUtils;
import com.soltevo.android.base.Toasts;
import com.soltevo.android.base.UrlFactoryResetter;
import com.soltevo.android.resources.DrawableId;
import com.soltevo.android.resources.LayoutIds;
import com.soltevo.android.td.db.DownloadDatabase;
import com.soltevo.android.td.lib.queue.DownloadQueue;
import com.soltevo.android.td.prefs.AppConfig;
import com.soltevo.android.td.prefs.DownloadStatus;
import com.soltevo.android.td.prefs.SettingsActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkUrlFactory;

public class DownloadHelper {
    static String logTag = "TDLibCommon";
    /**
     * Created on the first getInstance call and then reused for the life of the process; init
     * calls getInstance, so the instance exists once any download has started.
     */
    public static DownloadHelper instance;
    public static int defaultMode = 1;

    public static DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    /**
     * The ending comes from AppConfig for the current AppInfo.appName, so the same text gets a
     * different suffix for each app name.
     */
    public static String withSuffix(String text) {
        return text + AppConfig.getDownloadSteps(AppInfo.appName);
    }

    /**
     * Unlike configureRequest, this writes no body. The caller must send the multipart parts
     * itself, starting with multipartFields, before the connection can be read. Cookies are
     * attached only once the download is readyToStart, and the custom headers go in last, so a
     * header entry can replace the Content-Type set here.
     */
    public void configureMultipartRequest(HttpURLConnection conn, Download download) throws IOException {
        String charset = "UTF-8";
        // This literal must stay identical to the one written after "--" in multipartFields. The
        // server splits the body on the boundary declared in the header, so a mismatch leaves
        // every part unreadable.
        String boundary = "*****++++++************++++++++++++";
        conn.setRequestProperty("Charset", charset);
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        if (download.readyToStart) {
            applyCookies(conn, download);
        }
        conn.setUseCaches(false);
        applyHeaders(conn, download);
    }

    /**
     * Turns extraInfo into a form body and sends it. The call to getOutputStream connects, so
     * every request property must already be set, which is why configureRequest calls this last.
     * The Content-Length is the byte count in the platform default charset, the same bytes that
     * are written.
     */
    protected static void writePostBody(HttpURLConnection conn, Download download) throws IOException {
        Logger2.info(logTag, "Preparing POST conn");
        conn.setRequestMethod("POST");
        String paramStr = download.extraInfo;
        // Quotes are removed and commas become separators. For example, "a"="1","b"="2" becomes
        // a=1&b=2. Nothing is URL-encoded, so a comma inside a value also turns into an & and
        // splits that value into two fields.
        paramStr = paramStr.replaceAll("\"", "");
        paramStr = paramStr.replaceAll(",", "&");
        byte[] paramBytes = paramStr.getBytes();
        int paramSize = paramBytes.length;
        // The same bytes are written, so this length equals what is sent.
        conn.setRequestProperty("Content-Length", Integer.toString(paramSize));
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Closing the stream ends the body. The response is read later through getResponseCode or
        // getInputStream on the same connection.
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(paramBytes);
        wr.flush();
        wr.close();
    }

    /**
     * The extra form data as multipart fields that go ahead of an upload's file part, e.g.
     * "a=1","b=2" gives a part named a holding 1 and one named b holding 2; empty without any.
     */
    public static String multipartFields(Download download) {
        // Each comma-separated pair is split on its first '=' only, so "k=a=b" gives field k with
        // value a=b, and a pair with no '=' gives a field with an empty value. Every part ends
        // with CRLF, and no closing boundary is added here.
        String fields = "";
        if (download.extraInfo != null && !download.extraInfo.equals("")) {
            for (String pair : download.extraInfo.replaceAll("\"", "").split(",")) {
                String[] field = pair.split("=", 2);
                fields += "--*****++++++************++++++++++++\r\nContent-Disposition: form-data; name=\"" + field[0]
                        + "\"\r\n\r\n" + (field.length > 1 ? field[1] : "") + "\r\n";
            }
        }
        return fields;
    }

    /**
     * Reads the WebView CookieManager's cookies for the download URL, so a session held in the
     * in-app browser goes out with the request. Calling CookieSyncManager.sync first flushes the
     * cookie store. A null or empty cookie string leaves the Cookie header unset.
     */
    protected static void applyCookies(HttpURLConnection conn, Download download) {
        CookieSyncManager.getInstance().sync();
        String cookieStr = CookieManager.getInstance().getCookie(download.urlPath);
        if (cookieStr != null && !cookieStr.equals("")) {
            conn.setRequestProperty("Cookie", cookieStr);
        }
    }

    public static void configureRequest(HttpURLConnection conn, Download download) throws IOException {
        // Cookies, the cache flag and custom headers are all request properties, so they must come
        // before writePostBody, which opens the connection.
        if (download.readyToStart) {
            applyCookies(conn, download);
        }
        conn.setUseCaches(false);
        applyHeaders(conn, download);
        // The body goes last: writing it connects, and no request property can be set after that.
        if (download.extraInfo != null && !download.extraInfo.equals("")) {
            // A non-empty extraInfo always makes the request a POST carrying that form body.
            // Otherwise it is a plain GET.
            writePostBody(conn, download);
        } else {
            Logger2.info(logTag, "Preparing GET conn");
            conn.setRequestMethod("GET");
        }
    }

    public static void applyHeaders(HttpURLConnection conn, Download download) {
        // now apply the headers
        Enumeration keys = download.headers.keys();
        // Keys are read in Hashtable enumeration order, which is not defined. If both "Accept" and
        // "+Accept" are present, the set may run after the add and drop the added value.
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) download.headers.get(key);
            // allow duplicate headers
            if (key.startsWith("+")) {
                // The leading '+' is stripped and the value is added next to any existing one. For
                // example, "+Accept"="text/html" adds a second Accept header instead of replacing
                // the first.
                conn.addRequestProperty(key.substring(1), value);
            } else {
                conn.setRequestProperty(key, value);
            }
        }
    }

    public static void setRangeHeader(HttpURLConnection conn, Downloader downloader) {
        // The range is open-ended. byteStart 1048576 gives "bytes=1048576-", which asks for
        // everything to the end of the resource, and byteEnd appears only in the log line.
        conn.setRequestProperty("Range", "bytes=" + downloader.byteStart + "-");
        Logger2.info(logTag, "Requesting Range: bytes=" + downloader.byteStart + "<("+downloader.chunkIndex + ")<" + downloader.byteEnd);
    }

    public static HttpURLConnection openConnection
            (Context context, URL url, boolean turboMode, boolean resumable, boolean turboRestrictions, boolean skipConnTimeout, boolean uploadConnection) {
        // Plain http is always opened. https is opened only in turbo mode, and any other protocol,
        // or https outside turbo mode, throws.
        HttpURLConnection conn = null;

        try {
            int connTimeoutVal = 0;
            if (url.getProtocol().equals("http")) {
                // OkHttp is chosen when its setting for this direction (downloads or uploads) is
                // on and the device runs API 19 or later, or the all-versions override is on. For
                // example, an upload at API 18 with the override off gets the platform connection
                // even when OkHttp uploads is enabled.
                if (((!uploadConnection && SettingsActivity.isOkHttpDownloads(context))
                        || (uploadConnection && SettingsActivity.isOkHttpUploads(context)))
                        && (Build.VERSION.SDK_INT >= 19 || SettingsActivity.isOkHttpAllAndroidVersions(context))) {
                    Logger2.info(logTag, "Enabling HttpUrlConnection with OkHttp for Https");
                    conn = new OkUrlFactory(OkHttpDownloader.CLIENT).open(url);
                } else {
                    // url.openConnection goes through whatever stream handler factory
                    // configureOkHttp installed, so this connection can still be OkHttp-backed
                    // when all connections were switched to OkHttp.
                    conn = (HttpURLConnection) url.openConnection();
                }
            } else if (turboMode && url.getProtocol().equals("https")) {
                if (((!uploadConnection && SettingsActivity.isOkHttpDownloads(context))
                        || (uploadConnection && SettingsActivity.isOkHttpUploads(context)))
                        && (Build.VERSION.SDK_INT >= 19 || SettingsActivity.isOkHttpAllAndroidVersions(context))) {
                    Logger2.info(logTag, "Enabling HttpUrlConnection with OkHttp for Https");
                    conn = new OkUrlFactory(OkHttpDownloader.CLIENT).open(url);
                } else {
                    conn = (HttpsURLConnection) url.openConnection();
                }
                if (resumable && turboRestrictions) {
                    LibRegistry.secondaryTable.containsKey(url.getHost());
                }
            } else {
                throw new Exception("Protocol " + url.getProtocol() + " not supported");
            }
            // One settings value drives both timeouts. The connect timeout can instead come from
            // AppConfig's default, unless skipConnTimeout is set. The read timeout always uses the
            // settings value, and a value of 0 or less leaves both at the connection's own
            // defaults.
            connTimeoutVal = SettingsActivity.getConnTimeout(context);
            // Example: useDefaultConnTimeout on, skipConnTimeout false and a settings value of
            // 15000 give connect timeout = AppConfig.connTimeoutDefault and read timeout = 15000.
            // With skipConnTimeout true, both become 15000.
            if (AppConfig.useDefaultConnTimeout && !skipConnTimeout) {
                Logger2.info(logTag, "Setting TD default connTimeout=" + AppConfig.connTimeoutDefault);
                conn.setConnectTimeout(AppConfig.connTimeoutDefault);
            } else if (connTimeoutVal > 0) {
                Logger2.info(logTag, "Setting connTimeout=" + connTimeoutVal);
                conn.setConnectTimeout(connTimeoutVal);
            } else {
                Logger2.info(logTag, "Skipping connTimeout");
            }
            if (connTimeoutVal > 0) {
                Logger2.info(logTag, "Setting readTimeout=" + connTimeoutVal);
                conn.setReadTimeout(connTimeoutVal);
            } else {
                Logger2.info(logTag, "Skipping readTimeout");
            }
            // The Connection header is always set explicitly: keep-alive when the setting is on,
            // close otherwise.
            if (SettingsActivity.isKeepAlive(context)) {
                conn.setRequestProperty("Connection", "keep-alive");
            } else {
                conn.setRequestProperty("Connection", "close");
            }
            return conn;

        } catch (Throwable t) {
            // Checked exceptions such as MalformedURLException or IOException pass to the caller
            // unchanged, even though this method declares none.
            throw rethrow(t);
        }
    }

    /**
     * downloaderIndex -1 marks a probe connection that has no downloader, for example from
     * fetchContentLength. This method returns true or throws; it never returns false.
     */
    static boolean checkResponse(HttpURLConnection conn, Download download, int downloaderIndex) {
        // Three outcomes are possible. A status of 400 or higher throws DownloadStoppedException.
        // A ranged downloader that did not get 206 throws one of two exception types. Anything
        // else is appended to responseBody.
        String resultStr;
        String tagSuffix = "";
        if (downloaderIndex >= 0) {
            tagSuffix = ":" + "Downloader" + "(" + downloaderIndex + ")";
        }
        try {
            // The first getResponseCode call sends the request if the connection is not yet
            // connected, so network failures can also surface here and are rethrown unchecked.
            if (conn.getResponseCode() >= 400) {
                Logger2.error(logTag + tagSuffix, "Received Error Code: " + conn.getResponseCode() + " " + conn.getResponseMessage());
                // The error is recorded on the download before throwing, so the message stays
                // visible after the exception unwinds the downloader.
                download.addError(logTag + tagSuffix + ":" + conn.getResponseCode() + " " + conn.getResponseMessage());
                throw new DownloadStoppedException("Error: " + conn.getResponseCode() + ": " + conn.getResponseMessage());
            }
            if (downloaderIndex >= 0) {
                // A downloader that starts mid-file needs 206 Partial Content. If the server
                // answers 200 to a Range request from byte 5000, it is sending the whole file from
                // byte 0, and writing that at offset 5000 would misplace every byte.
                if (download.downloaders[downloaderIndex].byteStart > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    download.responseBody = conn.getResponseCode() + " " + conn.getResponseMessage();
                    if (AppConfig.debugMode) {
                        download.addError(logTag + tagSuffix + "Server doesn't support Multithreaded Connections or Resume.\n" +
                                "Tap on Item and Choose \"Restart (Normal Mode)\"" + ": Expecting code: " + HttpURLConnection.HTTP_PARTIAL + " but Received Code: " +  conn.getResponseCode() + " " + conn.getResponseMessage() );
                    }
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        // Setting stopLaunchingDownloaders keeps further downloaders for this
                        // download from being started once one has seen the server ignore ranges.
                        download.stopLaunchingDownloaders = true;
                    }
                    Logger2.error(logTag+tagSuffix, "Server doesn't support Multithreaded Connections or Resume.\n" +
                            "Tap on Item and Choose \"Restart (Normal Mode)\"");
                    // The exception type depends on resumingChunks, so callers can tell a failed
                    // resume (plain Exception) from an aborted multi-connection start
                    // (DownloadAbortedException).
                    if (download.resumingChunks) {
                        throw new Exception("Server doesn't support Multithreaded Connections or Resume.\n" +
                                "Tap on Item and Choose \"Restart (Normal Mode)\"");
                    } else {
                        throw new DownloadAbortedException("Server doesn't support Multithreaded Connections or Resume.\n" +
                                "Tap on Item and Choose \"Restart (Normal Mode)\"");
                    }
                }
            }
            resultStr = "Received Code: " + conn.getResponseCode() + " " + conn.getResponseMessage();
            // responseBody gains one entry per successful check, for example
            // "TDLibCommon:Downloader(0):Received Code: 206 Partial Content", with no separator
            // between entries.
            download.responseBody += logTag + tagSuffix + ":" + resultStr;
            Logger2.info(logTag + tagSuffix, resultStr);
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Makes a probe request for the download's size. A timeout is rethrown as is. Other failures
     * are rethrown unchanged in debug mode, or else replaced by a generic Exception carrying the
     * download's error message. The connection is always disconnected in finally.
     */
    public static long fetchContentLength(Context context, Download download) {
        long contentLength = -1;
        Logger2.info(logTag, "getContentLength start");
        Logger2.info(logTag, "getContentLength url=" + download.urlPath);
        HttpURLConnection conn = null;
        try {
            Logger2.info(logTag, "********* Get Content Length *********** ");
            URL url = new URL(download.urlPath + "");
            // skipConnTimeout is true, so the probe uses the user's timeout setting rather than
            // AppConfig's default connect timeout.
            conn = openConnection(context, url, download.turboMode, download.resumable, download.checkRegistry, true, download.isUpload);
            configureRequest(conn, download);
            if (AppConfig.retryForbidden) {
                // With retryForbidden on, a 403 is retried with backoff before the response is
                // checked. Otherwise a single connect is made.
                retryConnection(conn, download);
            } else {
                conn.connect();
            }
            if (!checkResponse(conn, download, -1)) {
                download.addError("Could not Connect");
                Logger2.error(logTag, download.errorMessage);
                contentLength = -1;
            } else {
                // HttpURLConnection.getContentLength returns an int and gives -1 when the header
                // is missing or exceeds Integer.MAX_VALUE, so large files fall through to the
                // header parse below.
                contentLength = conn.getContentLength();
            }
            if (AppConfig.verboseLogging) {
                Map<String, List<String>> map = conn.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    Logger2.info(logTag, "Response Header Key : " + entry.getKey()
                            + " ,Value : " + entry.getValue());
                }
            }
            if (contentLength <= 0) {
                // The raw header is parsed as a long. For example, a 3 GiB file reports
                // "3221225472", which parses here after getContentLength gave -1.
                contentLength = getContentLengthHeader(conn);
            }
            // The fallbacks run in order: getContentLength, then the parsed header, then a
            // non-zero originalLength from an earlier run.
            if (contentLength <= 0) {
                // allow previously set original to be used here
                if (download.originalLength != 0) {
                    contentLength = download.originalLength;
                }
            }
            if (contentLength <= 0) {
                // Long.MAX_VALUE stands for unknown size, so callers get a positive length to
                // compare against instead of -1 or 0.
                contentLength = Long.MAX_VALUE;
            }
        } catch (SocketTimeoutException e) {
            download.addError("Connection Timeout, could not connect to server");
            Logger2.error(logTag, "getContentLength SocketTimeoutException: " + download.errorMessage);
            throw rethrow(e);
        } catch (Exception e) {
            if (AppConfig.debugMode) {
                download.addError("Downloader Exception: " + e);
                throw rethrow(e);
            } else {
                download.addError("Downloader Exception: Could not get File Size: " + download.contentLength);
                throw rethrow(new Exception(download.errorMessage));
            }
        } finally {
            if (conn != null) {
                Logger2.info(logTag, "getContentLength attempt Closing Conn");
                HttpUtils.disconnect(conn, null, null);
            }
        }
        Logger2.info(logTag, "getContentLength end");
        return contentLength;
    }

    /**
     * A missing or empty header comes back unchanged as null or "". Otherwise the file name is
     * taken from the header by FileNameParser.
     */
    public static String parseContentDisposition(HttpURLConnection conn) {
        String contentDisposition = conn.getHeaderField("Content-Disposition");

        if (contentDisposition == null || contentDisposition.equals("")) {

        } else {
            contentDisposition = FileNameParser.parseFileName(contentDisposition);
        }
        return contentDisposition;
    }

    /**
     * Looks up the server's file name, redirect target and length in one request. Every failure,
     * including a non-200 status, is logged and null is returned, so callers must handle a null
     * FileInfo.
     */
    public static FileInfo fetchContentDisposition(Context context, String urlPath) {
        String contentDisposition;
        FileInfo fileInfo = null;
        Logger2.info(logTag, "getContentDisposition start");
        Logger2.info(logTag, "getContentDisposition url=" + urlPath);
        HttpURLConnection conn = null;
        try {
            Logger2.info(logTag, "********* Get Content Disposition *********** ");
            URL url = new URL(urlPath + "");
            // turboMode is passed as true so https URLs are accepted. The probe is neither
            // resumable nor checked against the registry.
            conn = openConnection(context, url, true, false, false, true, false);
            conn.setInstanceFollowRedirects(true);
            // These 3-second limits replace the timeouts set in openConnection and must be set
            // before connect() to take effect.
            conn.setConnectTimeout(3 * 1000);
            conn.setReadTimeout(3 * 1000);
            conn.connect();
            String redirectUrl = null;

            if (AppConfig.verboseLogging) {
                Map<String, List<String>> map = conn.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    Logger2.info(logTag, "Response Header Key : " + entry.getKey()
                            + " ,Value : " + entry.getValue());
                }
            }

            // Redirects are followed, but HttpURLConnection does not follow a switch between http
            // and https. Such a 301, 302 or 303 arrives here, and its Location is kept as the
            // redirect URL, while name and length are still read from the redirect response.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                    || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                    || conn.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                redirectUrl = conn.getHeaderField("Location");
            } else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String errorStr = conn.getResponseCode() + ": " + conn.getResponseMessage();
                Logger2.error(logTag, "Could not Connect to get Content Disposition" + errorStr);
                throw new Exception("NO content disposition: " + errorStr);
            }
            contentDisposition = parseContentDisposition(conn);
            // The length comes from the raw header, so it can exceed the int range; it is -1 when
            // the header is absent.
            long length = getContentLengthHeader(conn);
            fileInfo = new FileInfo(contentDisposition, redirectUrl, length);
        } catch (SocketTimeoutException e) {
            Logger2.error(logTag, "getContentDisposition SocketTimeoutException: " + e);
        } catch (Exception e) {
            if (AppConfig.debugMode) {
                Logger2.error(logTag, "Downloader Exception: " + e);
            } else {
                Logger2.error(logTag, "Downloader Exception: Could not get File Disposition: " + e);
            }
        } finally {
            if (conn != null) {
                Logger2.info(logTag, "getContentDisposition attempt Closing Conn");
                HttpUtils.disconnect(conn, null, null);
            }
        }
        Logger2.info(logTag, "getContentDisposition end");
        return fileInfo;
    }

    /**
     * Returns the Content-Length header as a long, or -1 when it is missing or not a number; a
     * parse failure is only logged. The first log line always shows -1, the starting value.
     */
    public static long getContentLengthHeader(HttpURLConnection conn) {
        long contentLength = -1;
        Logger2.info(logTag, "getContentLengthHeader getContentLength() = " + contentLength);
        String sizeStr = conn.getHeaderField("Content-Length");
        if (sizeStr != null) {
            try {
                contentLength = Long.parseLong(sizeStr);
            } catch (Exception e) {
                Logger2.error(logTag, "getContentLengthHeader getHeaderField(Content-Length) = " + e);
            }
        }
        Logger2.info(logTag, "getContentLengthHeader getHeaderField(Content-Length) = " + contentLength);
        return contentLength;
    }

    /**
     * Parses the same header as getContentLengthHeader, but on a ranged response it is the size of
     * the returned part. For example, "bytes=1000-" on a 5000-byte file gives 4000.
     */
    public static long getRangeLengthHeader(HttpURLConnection conn) {
        long contentLength = -1;
        Logger2.info(logTag, "getRangeLengthHeader getContentLength() = " + contentLength);
        String sizeStr = conn.getHeaderField("Content-Length");
        if (sizeStr != null) {
            try {
                contentLength = Long.parseLong(sizeStr);
            } catch (Exception e) {
                Logger2.error(logTag, "getRangeLengthHeader getHeaderField(Content-Length) = " + e);
            }
        }
        Logger2.info(logTag, "getRangeLengthHeader getHeaderField(Content-Length) = " + contentLength);
        return contentLength;
    }

    public static void configureOkHttp(Context context) {
        // Only acts when the all-connections setting is on and the device is API 19 or later, or
        // the all-versions override is on. Then it either installs OkHttp for every URL in the
        // process or resets the handler.
        if (SettingsActivity.isOkHttpAllConnections(context)
            && (Build.VERSION.SDK_INT >= 19 || SettingsActivity.isOkHttpAllAndroidVersions(context))) {
            try {
                if (SettingsActivity.isOkHttpDownloads(context)) {
                    Logger2.info(logTag, "Setting All Connections to use OkHttp");
                    // URL.setURLStreamHandlerFactory can be called only once per JVM, and a second
                    // call throws an Error, which the catch below logs. After installation, every
                    // java.net.URL connection in the process uses OkHttp.
                    URL.setURLStreamHandlerFactory(new OkUrlFactory(OkHttpDownloader.CLIENT));
                } else {
                    Logger2.info(logTag, "Attempt to reset All Connections NOT to use OkHttp");
                    UrlFactoryResetter.reset();
                }
            } catch (Error e) {
                Logger2.error(logTag, "Error while setting okHTTP as default stream factory: " + e.getMessage());
            }
        }
    }

    /**
     * Runs at each download start: makes sure the shared instance exists and applies the
     * OkHttp-for-all-connections setting. A download made without a context uses the app context.
     */
    public static void init(Context context) {
        getInstance();
        if (context == null) {
            context = Download.appContext;
        }
        if (context != null) {
            configureOkHttp(context);
        }
    }

    /**
     * Static count of completed downloads used by checkRatingPrompt; it is reloaded from the
     * database only when persistent state is enabled.
     */
    public static int completedDownloads = 0;

    public void handleExit(final Activity activity, boolean alwaysWorkInBackground, String message, final boolean onActivityResult) {
        // The confirmation dialog appears only when downloads are active or the call comes from an
        // activity result, and only when the exit mode is 1 or the app always works in the
        // background. For example, mode 2 with active downloads and alwaysWorkInBackground false
        // skips the dialog and pauses directly.
        if (getActiveDownloadCount() > 0 || onActivityResult) {
            if (SettingsActivity.getExitMode(activity) == 1 || alwaysWorkInBackground) {
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle("Exit?");
                dialog.setMessage(message);
                if (AppConfig.clipboardWatchDefault && !SettingsActivity.isPauseEnabled(activity)) {
                }
                // The Yes listener receives this instance and the activity; applyChoice then
                // carries out the exit mode's action.
                dialog.setButton("Yes", new OwnerActionClickListener(this, activity));
                dialog.setButton2("Cancel", new DismissOwnerOnClickListener(this, dialog));
                dialog.show();
                return;
            }
        }
        // Direct dispatch: mode 1 exits, mode 2 pauses all and exits, and mode 3 moves the task to
        // the background. For example, mode 3 with alwaysWorkInBackground set and no active
        // downloads falls to the last branch and pauses all and exits.
        if (SettingsActivity.getExitMode(activity) == 1) {
            exitApp(activity, AppConfig.exitProcessOnExit);
        } else if (SettingsActivity.getExitMode(activity) == 2) {
            pauseAllAndExit(activity, AppConfig.exitProcessOnExit);
        } else if (SettingsActivity.getExitMode(activity) == 3 && !alwaysWorkInBackground) {
            moveToBackground(activity);
        } else {
            pauseAllAndExit(activity, AppConfig.exitProcessOnExit);
        }
    }

    /**
     * The exit dialog's "Yes": mode 1 exits, every other mode pauses all and exits, as the
     * dispatch in handleExit does for the cases that show the dialog.
     */
    public void applyChoice(Activity activity, boolean exit) {
        if (SettingsActivity.getExitMode(activity) == 1) {
            exitApp(activity, exit);
        } else {
            pauseAllAndExit(activity, exit);
        }
    }

    public int getActiveDownloadCount() {
        // The count is whatever DownloadQueue reports, so the exit dialog decision follows the
        // queue's own idea of active.
        return DownloadQueue.count();
    }

    /**
     * The pause-and-finish work runs on a separate minimum-priority thread with this instance, the
     * activity and the exit flag, so handleExit returns at once.
     */
    private void pauseAllAndExit(final Activity activity, final boolean exitInBackground) {
        Logger2.info(logTag, "pauseAllAndExit()");
        Thread thread = new Thread(new WaitThenFinishRunnable(this, activity, exitInBackground));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void moveToBackground(Activity activity) {
        Logger2.info(logTag, "workInBackground()");
        // When the activity is hosted inside a parent, the parent's task is moved, and
        // moveTaskToBack(true) moves the task whether or not this activity is its root.
        if (activity.getParent() != null) {
            activity.getParent().moveTaskToBack(true);
        } else {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * The order matters. Toasts are cancelled and the queue is stopped before the task moves back,
     * and System.exit, which ends the process at once, runs last and only when exit is true.
     */
    void exitApp(Activity activity, boolean exit) {
        Logger2.info(logTag, "exit()");
        // Cancel pending toasts
        Toasts.cancelToasts(activity.getApplicationContext());
        stopService(false);
        if (activity.getParent() != null) {
            activity.getParent().moveTaskToBack(true);
        } else {
            activity.moveTaskToBack(true);
        }
        if (exit) {
            System.exit(0);
        }
    }

    /**
     * onDestroy is passed straight to DownloadQueue.stopAll; exitApp passes false.
     */
    private void stopService(boolean onDestroy) {
        Logger2.info(logTag, "stopService()");
        DownloadQueue.stopAll(onDestroy);
    }

    public static void sendCancelAllAction(Activity activity) {
        // The cancel-all runnable runs on a minimum-priority thread, so the calling thread returns
        // before the action is handled.
        Thread thread = new Thread(new StartServiceRunnable(activity));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void sendPauseAllAction(Activity activity) {
        // Unlike the other senders, pause-all starts the service synchronously on the calling
        // thread.
        activity.startService(createServiceIntent(activity, AppConfig.ACTION_PAUSE_ALL));
    }

    public static void sendCancelAction(Activity activity, Download download) {
        Thread thread = new Thread(new StartUrlServiceRunnable(activity, download));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void sendPauseAction(Activity activity, Download download) {
        Logger2.info(logTag, "Sending Pause action for: " + download.urlPath);
        Thread thread = new Thread(new StartUrlAltServiceRunnable(activity, download));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void startAutoBatchService(Context context, boolean autoStart, boolean batchStart) {
        // The auto and batch flags travel as boolean extras with the start-queue action.
        Intent intent = createServiceIntent(context, AppConfig.ACTION_START_QUEUE);
        Bundle extras = new Bundle();
        extras.putBoolean("auto", autoStart);
        extras.putBoolean("batch", batchStart);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static void startDownloadAction(Context context, Download download, boolean autoRetry) {
        // The autoRetry flag and the download go to the runnable, which runs on a minimum-priority
        // thread.
        Thread thread = new Thread(new SetAutoStartServiceRunnable(download, autoRetry, context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void sendRemoveAction(Context context, Download download, boolean deleteFromDisk) {
        // deleteFromDisk is handed to the runnable, which runs off the calling thread at minimum
        // priority.
        Thread thread = new Thread(new DeleteDownloadRunnable(context, download, deleteFromDisk));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * The action string doubles as the intent action and is sent to AppConfig.serviceClass.
     */
    public static Intent createServiceIntent(Context context, String arg) {
        return new Intent(arg, null, context, AppConfig.serviceClass);
    }

    /**
     * Shared loader for row thumbnails. It must be assigned, for example from createImageLoader,
     * before getThumbnailSize runs with thumbnails on, because that method uses it without a null
     * check.
     */
    public static ProgressBinder imageLoader;

    public static void updateImageLoader(Activity activity) {
        if (imageLoader == null) {
            Logger2.info(logTag, "Image Loader not intantiated, please instantiate before using");
        } else {
            // Thumbnail display follows the setting on every call.
            if (SettingsActivity.isEnableThumbnails(activity)) {
                imageLoader.thumbnailsEnabled = true;
            } else {
                imageLoader.thumbnailsEnabled = false;
            }
            // Quality 1 maps to sample size 3 and quality 2 to sample size 1. The loader is reset
            // only when the static sample size actually changes, so already-built thumbnails are
            // redrawn at the new size. Other quality values leave everything as is.
            if (SettingsActivity.getThumbnailQuality(activity) == 1
                    && ProgressBinder.thumbnailSampleSize != 3) {

                imageLoader.reset();
                ProgressBinder.thumbnailSampleSize = 3;
            } else if (SettingsActivity.getThumbnailQuality(activity) == 2
                    && ProgressBinder.thumbnailSampleSize != 1) {
                imageLoader.reset();
                ProgressBinder.thumbnailSampleSize = 1;
            }
        }
    }

    public static int getHistoryRowLayout(Activity activity) {
        // The activity is not consulted; the same layout id is always returned.
        return LayoutIds.history_file_row;
    }

    public static int getQueueRowLayout(Activity activity) {
        return LayoutIds.queue_file_row;
    }

    public static ProgressBinder createImageLoader(Context activity) {
        return new ProgressBinder(activity, DrawableId.download_small, null);
    }

    public static int getThumbnailSize(Activity activity) {
        // 48 dp is used when thumbnails are off or the icon-size setting is outside 1 to 4. With
        // thumbnails on, sizes 1 to 4 map to 32, 48, 72 and 96 dp.
        int thumbnailSize = DisplayUtils.dpToPx(activity, 48);
        if (SettingsActivity.isEnableThumbnails(activity)) {
            // Calling this also switches the shared loader's thumbnails on, so its flag follows
            // the setting without updateImageLoader.
            imageLoader.thumbnailsEnabled = true;
            if (SettingsActivity.getIconSize(activity) == 1) {
                thumbnailSize = DisplayUtils.dpToPx(activity, 32);
            }
            if (SettingsActivity.getIconSize(activity) == 2) {
                thumbnailSize = DisplayUtils.dpToPx(activity, 48);
            }
            if (SettingsActivity.getIconSize(activity) == 3) {
                thumbnailSize = DisplayUtils.dpToPx(activity, 72);
            }
            if (SettingsActivity.getIconSize(activity) == 4) {
                thumbnailSize = DisplayUtils.dpToPx(activity, 96);
            }
        }

        return thumbnailSize;
    }

    /**
     * Returns true only when the dialog was shown. When finishAndShowDialog is true, the activity
     * is finished and false is returned, as it is for a null URI, an empty or invalid path, or the
     * check being off.
     */
    public static boolean handleIntentUri(Uri uriData, Activity activity, boolean finishAndShowDialog) {
        if (uriData != null) {
            String path = uriData.getPath();
            if (AppConfig.checkWebPageUri) {
                if (path != null && !path.equals("")) {
                    String checkedPath = validatePath(path);
                    if (checkedPath != null) {
                        // clearPackagePreferredActivities drops any default-handler choice made
                        // for this package, so the system asks which app to use the next time such
                        // a link is opened.
                        activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
                        if (finishAndShowDialog) {
                            activity.finish();
                        } else {
                            showWebPageDialog(activity, uriData.toString());
                            return true;
                        }
                    }
                }

            }
        }
        return false;
    }

    public static void showWebPageDialog(Activity activity, String url) {
        // "Back" finishes the activity, and "Download URL" uses a listener that does nothing, so
        // the dialog closes and the activity stays.
        FinishActivityListener finishActivityListener = new FinishActivityListener(activity);
        NoOpClickListener proceedToDialog = new NoOpClickListener();
        TextView messageTv = new TextView(activity);
        messageTv.setText("This URL seems to be a Web Page, if this is not a download link go \"Back\" and Choose your Web Browser.", TextView.BufferType.SPANNABLE);
        AlertDialog dialog = Logger2.buildDialog(url, (Spannable) messageTv.getText(),
                activity, "Back", finishActivityListener, "Download URL", proceedToDialog, false);
        dialog.setOnCancelListener(new DismissOnCancelListener(dialog,activity));
        dialog.setCanceledOnTouchOutside(true);
    }

    public static String validatePath(String path) {
        // A null path is passed through as null. A non-null path is returned unchanged when
        // StreamUtils accepts it and replaced by null when it does not.
        if (path != null && !StreamUtils.isValidPath(path)) {
            return null;
        }
        return path;
    }

    public static void showRenameDialog(final Download dload, final Activity activity, final SimpleAdapter adapter, final boolean finishActivity, final boolean renameBeforeStart, Handler flipperHandler, boolean displayRenameMulti) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        final EditText fileNameField = new EditText(activity);
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setId(1005);
        final TextView autoRenameTv = new TextView(activity);
        if (dload.isUpload) {
            autoRenameTv.setText("New File");
        } else {
            autoRenameTv.setText("Auto-Rename");
        }
        final CheckBox autoRenameCheckBox = new CheckBox(activity);
        final TextView applyToAllTv = new TextView(activity);
        applyToAllTv.setText("Apply Action to All Files");
        final CheckBox applyToAllCheckBox = new CheckBox(activity);

        // The single-file form shows only the name field. The multi form places the name field,
        // the auto-rename and apply-to-all check boxes and their labels in a RelativeLayout.
        if (!displayRenameMulti) {
            dialog.setView(fileNameField);
        } else {
            RelativeLayout.LayoutParams renameTvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            renameTvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(fileNameField, renameTvLayoutParams);
            // A view's id must be set before another view's layout rule refers to it through
            // getId; otherwise the BELOW and ALIGN_BASELINE rules would point at no id.
            fileNameField.setId(1022);
            RelativeLayout.LayoutParams checkCancelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            checkCancelParams.addRule(RelativeLayout.BELOW, fileNameField.getId());
            checkCancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(autoRenameCheckBox, checkCancelParams);
            autoRenameCheckBox.setId(1023);

            RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvParam.addRule(RelativeLayout.ALIGN_BASELINE, autoRenameCheckBox.getId());
            layout.addView(autoRenameTv, tvParam);


            RelativeLayout.LayoutParams cbParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cbParam.addRule(RelativeLayout.BELOW, autoRenameCheckBox.getId());
            cbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(applyToAllCheckBox, cbParam);
            applyToAllCheckBox.setId(1015);

            RelativeLayout.LayoutParams tip2Param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tip2Param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tip2Param.addRule(RelativeLayout.ALIGN_BASELINE, applyToAllCheckBox.getId());
            layout.addView(applyToAllTv, tip2Param);

            layout.setPadding(5, 5, 5, 5);

            dialog.setView(layout);

        }
        dialog.setTitle("Rename File");
        fileNameField.setText(dload.displayName);
        fileNameField.setEnabled(true);
        fileNameField.setVisibility(View.VISIBLE);
        fileNameField.setSingleLine();
        try {
            // Sets the initial title and text colour for the current name. renameBeforeStart acts
            // as isRename, so an existing file is flagged only in that mode. A failure is printed
            // and the dialog still opens.
            DownloadHelper.checkFileExists(fileNameField, dload, dialog, renameBeforeStart, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        autoRenameCheckBox.setOnClickListener(new FileNameCheckListener(dload, fileNameField));
        // The text watcher re-checks as the user types, so the title and colour follow each edit.
        fileNameField.addTextChangedListener(new RenameTextWatcher(fileNameField, dload, dialog));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new RenameClickListener(fileNameField, renameBeforeStart, dload, adapter, flipperHandler, activity, finishActivity));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DismissFinishClickListener(dialog, finishActivity, activity));
        if (displayRenameMulti) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel All", new DismissFinishClickListener(dialog, finishActivity, activity));
        }
        dialog.setOnCancelListener(new DismissFinishCancelListener(dialog, finishActivity, activity));
        // Touching outside does not close the dialog, so a half-typed name is not lost by
        // accident; back still cancels through the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void openHelpActivity(Activity activity) {
        activity.startActivity(createMainIntent(activity));
    }

    public static Intent createMainIntent(Activity activity) {
        // Uses the base context and AppConfig's main activity class.
        return new Intent(activity.getBaseContext(), AppConfig.mainActivityClass);
    }

    public static void showFoundPausedDialog(Download download, Activity activity, SimpleAdapter adapter, boolean alwaysWorkInBackground, boolean finishException, Handler flipperHandler) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("Found Paused Download");
        final TextView messageTv = new TextView(activity);
        messageTv.setText(download.fileName + "\n" + "Found previous download paused, do you want to ignore?");
        messageTv.setEnabled(true);
        messageTv.setVisibility(View.VISIBLE);
        dialog.setView(messageTv);
        // OK only posts to the flipper handler; Cancel and back both go to listeners that get the
        // background flag and the activity.
        dialog.setButton("OK", new HandlerMessageClickListener(flipperHandler));
        dialog.setButton2("Cancel", new DismissMoveToBackClickListener(dialog, alwaysWorkInBackground, activity));
        dialog.setOnCancelListener(new DismissMoveToBackCancelListener(dialog, alwaysWorkInBackground, activity));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void showFoundDownloadDialog(Download download, Activity activity, SimpleAdapter adapter, boolean alwaysWorkInBackground, boolean finishException, Handler flipperHandler) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("Found Paused Download");
        final TextView messageTv = new TextView(activity);
        messageTv.setText(download.fileName + "\n" + "Found previous download, Restart or Resume?");
        messageTv.setEnabled(true);
        messageTv.setVisibility(View.VISIBLE);
        dialog.setView(messageTv);
        // Restart and Resume each notify the flipper handler through their own listener, and
        // Resume also gets the dialog.
        dialog.setButton("Restart", new HandlerMessageAltClickListener(flipperHandler));
        dialog.setButton2("Resume", new DismissHandlerMessageClickListener(dialog, flipperHandler));
        dialog.setOnCancelListener(new DismissSingleOnCancelListener(dialog));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static boolean checkFileExists(EditText searchView, Download dload, AlertDialog dialog, boolean isRename, Hashtable renameTable) {
        // Overwrite is reported only in rename mode, when the typed name exists on disk under
        // saveDirectory or is already reserved in renameTable. For example, with isRename false it
        // is always false, and the title becomes "New File Name" in black.
        boolean overwriteDownload = false;
        Logger2.info(logTag, "checkFileExists: download.localfilename=" + dload.fileName
                + ", searchView.getText()=" + searchView.getText());

        if ((!StreamUtils.fileExists(dload.saveDirectory + "/" + searchView.getText()) && (renameTable == null || !renameTable.containsKey(dload.saveDirectory + "/" + searchView.getText()))) || !isRename) {
            overwriteDownload = false;
            dialog.setTitle("New File Name");
            searchView.setTextColor(Color.BLACK);
        } else {
            overwriteDownload = true;
            dialog.setTitle("File Exists! Overwrite?");
            searchView.setTextColor(Color.RED);
        }
        return overwriteDownload;
    }

    public static boolean assignUniqueFileName(Download download, Hashtable renameTable) {
        // findUniqueName gives back the display name itself when no numbered name is free, so
        // false comes back only when the display name is empty.
        String newName = findUniqueName(download.saveDirectory, download.displayName, renameTable);
        if (newName.equals("")) {
            return false;
        } else {
            download.fileName = newName;
        }
        return true;
    }

    public static String findUniqueName(String saveDirectory, String displayName, Hashtable renameTable) {
        // Example: "video.mp4" gives "video (001).mp4", and "README" without a dot gives "README
        // (001)". ".bashrc" has its dot at 0, so it gives " (001).bashrc".
        int lastDotPos = displayName.lastIndexOf(".");
        String newName = "";
        if (lastDotPos < 0) {
            lastDotPos = displayName.length();
        }
        // A trailing slash is removed so "dir/" and "dir" build the same "dir/name" key, matching
        // the keys used in renameTable.
        if (saveDirectory.endsWith("/")) {
            saveDirectory = saveDirectory.substring(0, saveDirectory.length()-1);
        }
        String prefixFileName = displayName.substring(0, lastDotPos);
        String extension = displayName.substring(lastDotPos);
        // Tries the suffixes 001 through 999 and takes the first name that is neither on disk nor
        // reserved. If all are taken, the original display name is returned.
        for (int i = 1; i < 1000; i++) {
            newName = prefixFileName + String.format(" (%03d)", i) + extension;
            if (new File(saveDirectory + "/" + newName).exists()
                    || (renameTable != null && renameTable.containsKey(saveDirectory + "/" + newName))) {
            } else {
                displayName = newName;
                break;
            }
        }
        return displayName;
    }

    public static void startDownloadAndNotify(Activity activity, Download download, Handler handler, boolean alwaysWorkInBackground) {
        // The toast runnable is posted to the handler before the service intent is sent, so the
        // queued notice is scheduled first.
        handler.post(new QueueToastRunnable(activity, download));

        startDownloadService(activity, download, alwaysWorkInBackground);
    }


    public static void startDownload(Activity activity, Download download, boolean alwaysWorkInBackground) {
        // startDownload and resumeDownload build the same intent; the download's own restart flag
        // tells the service which to do.
        startDownloadService(activity, download, alwaysWorkInBackground);
    }

    public static void resumeDownload(Activity activity, Download download, boolean alwaysWorkInBackground) {
        startDownloadService(activity, download, alwaysWorkInBackground);
    }

    /**
     * normalMode goes under the extras key "mode"; renaming a key changes what the intent
     * carries. The method is synchronized, so concurrent starts are sent one at a
     * time.
     */
    public static synchronized void startDownloadService(Activity activity, Download download, boolean alwaysWorkInBackground) {
        // autoRetry is stored on the download object itself, not sent as an extra. The "from"
        // extra is always empty.
        download.autoRetry = alwaysWorkInBackground;
        Intent intent = createServiceIntent(activity, AppConfig.ACTION_URL);
        String from = "";
        Bundle extras = new Bundle();
        extras.putString("url", download.urlPath);
        extras.putString("filebasename", download.fileName);
        extras.putString("localDir", download.saveDirectory);
        extras.putString("from", from);
        extras.putBoolean("upload", download.isUpload);
        extras.putString("uploadUrlPath", download.uploadUrl);
        extras.putBoolean("mode", download.normalMode);
        extras.putBoolean("restart", download.restart);
        extras.putString("fileID", download.fileId);
        extras.putString("remoteFileName", download.remoteFileName);
        extras.putString("parentFolderID", download.folderId);
        extras.putString("parentFolderName", download.folderName);
        extras.putBoolean("queueOnly", download.queueOnly);
        extras.putBoolean("overwrite", download.overwrite);
        extras.putLong("contentLength", download.contentLength);
        intent.putExtras(extras);
        activity.startService(intent);
        Logger2.info(logTag, "startDownloadService: " + download.fileName);
    }

    public static void retryConnection(HttpURLConnection conn, Download download) throws IOException, InterruptedException {
        Random random = new Random();
        String fileName = "";
        if (download != null) {
            fileName = download.fileName;
        }
        // Only a 403 is retried, at most AppConfig.maxForbiddenRetries times. A 200 or any other code
        // ends the loop and leaves that response for the caller to inspect. The wait is 2^attempt
        // seconds plus 0–1000 ms of jitter: attempt 0 waits 1000–2000 ms and attempt 3 waits
        // 8000–9000 ms. The int product stays in range only while attempt is 21 or less.
        for (int attempt = 0; attempt < AppConfig.maxForbiddenRetries; attempt++) {
            conn.connect();
            // Wait some time before retry but keep time increasing
            int nextInterval = (1 << attempt) * 1000 + random.nextInt(1001);
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Read the error body
                    InputStream errorStream = conn.getErrorStream();
                    // The 403 error body is read fully and logged with the retry details.
                    String responseBody = null;
                    byte[] errorBytes = StreamUtils.readFully(errorStream);
                    String errorBody = new String(errorBytes, "UTF-8");
                    Logger2.info(logTag, "Error Response: " + errorBody);
                    Logger2.info(logTag, "filename:" + fileName + " Transaction retry #" + (attempt+1)
                            + " scheduled in " + nextInterval + " msec due to " + responseCode + ":" + responseMessage + "\nBody: \n" + responseBody);
                    // Wait for the next time to check
                    Thread.sleep(nextInterval);
                } else {
                    break;
                }
            } else {
                Logger2.info(logTag, "filename:" + fileName + " Transaction retry #" + (attempt+1)
                        + " scheduled in " + nextInterval + " msec Success: " + responseCode + ":" + responseMessage + " : " + null);
                break;
            }
        }
    }


    public static void calculateMd5(Download download, Activity activity, Handler handler) {
        // The indeterminate progress dialog is shown before the task starts and is handed to the
        // task along with the activity and handler.
        final ProgressDialog dialog = ProgressDialog.show(activity, "Please Wait", "Calculating MD5 Hash", true);
        new Md5HashTask(download, dialog, activity, handler).execute();
    }

    public static void showMd5ValidateDialog(Download download, Activity activity, Handler resetMd5Handler, String hash) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        RelativeLayout linearLayout = new RelativeLayout(activity);
        linearLayout.setId(1005);
        final EditText md5TextView = new EditText(activity);
        final EditText md5EditText = new EditText(activity);

        md5EditText.setHint("Enter MD5 Hash");
        final TextView matchTextView = new TextView(activity);

        RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearLayout.addView(md5TextView, tvParam);
        md5TextView.setId(1022);
        RelativeLayout.LayoutParams etParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        etParam.addRule(RelativeLayout.BELOW, md5TextView.getId());
        linearLayout.addView(md5EditText, etParam);
        md5EditText.setId(1023);

        RelativeLayout.LayoutParams tv2Param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv2Param.addRule(RelativeLayout.BELOW, md5EditText.getId());
        matchTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(matchTextView, tv2Param);

        linearLayout.setPadding(5, 5, 5, 5);

        dialog.setView(linearLayout);

        dialog.setTitle("Validate MD5 Hash");
        md5TextView.setText(hash);
        md5TextView.setSingleLine();
        // TYPE_NULL keeps the soft keyboard from opening on the computed hash, so that field is
        // for reading only.
        md5TextView.setInputType(InputType.TYPE_NULL);

        md5EditText.setSingleLine();
        // Without a stored MD5 the user types a hash to compare. With one, the field is locked,
        // and the watcher is attached before setText, so the comparison runs once on the stored
        // value in upper case.
        if (download.md5 == null || download.md5.equals("")) {
            md5EditText.addTextChangedListener(new Md5HashMatchWatcher(md5TextView, md5EditText, matchTextView));
        } else {
            md5EditText.setEnabled(false);
            md5EditText.addTextChangedListener(new Md5MatchTextWatcher(md5TextView, md5EditText, matchTextView));
            md5EditText.setText(download.md5.toUpperCase());
        }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DismissOnClickListener(dialog));
        dialog.setOnCancelListener(new DismissDialogOnCancelListener(dialog));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showQueueProperties(Activity activity, SimpleAdapter adapter, int position) {
        // The adapter row is an ItemMap whose "download" entry holds the Download; its toString is
        // shown as the properties text.
        Logger2.showMessage("Properties",
                ((Download) ((ItemMap) adapter.getItem(position)).get("download")).toString(), activity);
    }

    public static void showHistoryProperties(Activity activity, SimpleAdapter adapter, int position) {
        Logger2.showMessage("Properties",
                ((Download) ((ItemMap) adapter.getItem(position)).get("download")).toString(), activity);
    }

    /**
     * Does nothing here; being an instance method, it can be overridden on a subclass of the
     * shared helper.
     */
    public void onDownloadProgress(Context activity, Downloader downloader, String filePath) {
    }

    /**
     * Returns null in this class; subclasses can supply a status line.
     */
    public String getStatusText(Context context) {
        return null;
    }

    /**
     * Any earlier alarm is cancelled first, so at most one repeating retry alarm exists. It is set
     * only when downloads are pending, interval retry is enabled and an alarm receiver is
     * configured.
     */
    public static synchronized void scheduleRetryAlarm(Context context) {
        cancelRetryAlarm(context);
        if (!DownloadQueue.hasPendingDownloads(context, true)) {
            Logger2.info(logTag, "There are no downloads pending, skipping alarm set");
            return;
        }
        if (!SettingsActivity.isAutoRetryOnInterval(context)) {
            Logger2.info(logTag, "Alarm Retry on time Interval settings off, skipping alarm set");
            return;
        }
        Intent retryIntent = createRetryIntent(context);
        if (retryIntent == null) {
            Logger2.info(logTag, "No alarm receiver configured, skipping alarm set");
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code 0 and
        // intent, so only the new one stays valid.
        PendingIntent downloadPi = PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(downloadPi);

        long interval = SettingsActivity.getAutoRetryInterval(context);
        // The setting is in minutes. For example, 15 gives 900000 ms, and the first alarm fires
        // one interval from now and then repeats at that interval.
        long intervalInMillis = (interval * 60 * 1000);
        Logger2.info(logTag, "Setting next Alarm after " + interval + " mins");

        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when the alarm
        // fires.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP
                , SystemClock.elapsedRealtime() + intervalInMillis, intervalInMillis, downloadPi);
    }

    public boolean commitUpload(Context context, Handler handler, Download download, boolean overwrite) {
        // Always returns true in this class; an override can perform the upload commit.
        return true;
    }

    public static Intent createRetryIntent(Context context) {
        // An explicit intent to the configured receiver, or null when none is configured. Both
        // alarm methods test for null before using it.
        return AppConfig.alarmReceiverClass != null ? new Intent(context, AppConfig.alarmReceiverClass) : null;
    }

    /**
     * When no alarm receiver class is configured there is no intent to match, and nothing is cancelled.
     */
    public static synchronized void cancelRetryAlarm(Context context) {
        Logger2.info(logTag, "Canceling Alarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent retryIntent = createRetryIntent(context);
        if (retryIntent != null) {
            // The same request code 0 and intent match the PendingIntent that scheduleRetryAlarm
            // registered, so am.cancel finds that alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);
        }
    }


    static public boolean checkUrlSupported(final Context context, String url) {
        if (!(AppConfig.allowHttp && url.toUpperCase().startsWith("HTTP:"))
                && !(AppConfig.allowHttps && url.toUpperCase().startsWith("HTTPS:"))
                && !(AppConfig.allowFtp && url.toUpperCase().startsWith("FTP:"))
                && !(AppConfig.allowFtps && url.toUpperCase().startsWith("FTPS:"))
                ) {
            // "FTPS:" does not start with "FTP:", because its fourth character is 'S', not ':', so
            // the two branches never overlap.
            if (url.toUpperCase().startsWith("FTP:")) {
                Logger2.showNotice(context, "FTP links not supported");
            } else if (url.toUpperCase().startsWith("FTPS:")) {
                Logger2.showErrorToast(context, "FTPS (secure) links not supported");
            } else if (url.toUpperCase().startsWith("HTTPS:")) {
                Logger2.showErrorToast(context, "HTTPS (secure) links not supported");
            } else {
                Logger2.showInvalidUrl(context, "Not a Valid URL: \"" + url + "\"");
            }
            return false;
        }
        return true;
    }

    public static boolean isDownloadActive(Download download) {
        // Running counts as active, and so do the in-between cancelling, failing and pausing
        // states; null is never active.
        if (download != null && (download.status == DownloadStatus.DOWNLOAD_RUNNING
                || download.status == DownloadStatus.DOWNLOAD_CANCELING
                || download.status == DownloadStatus.DOWNLOAD_FAILING
                || download.status == DownloadStatus.DOWNLOAD_PAUSING)) {
            return true;
        }
        return false;
    }

    /**
     * The folder picker's result comes back to onActivityResult under this request code.
     */
    public final static int CHOOSE_FILE_REQUESTCODE = 10001;

    public static void openFileManager(Activity activity, Intent intent) {
        String state = Environment.getExternalStorageState();
        // Nothing is launched unless external storage is mounted. Otherwise the picker opens at
        // the last used folder, and a launch failure is only logged.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Logger2.showStorageError(activity.getApplicationContext(), "Error: SD card is not mounted");
        } else {
            String lastDir = SettingsActivity.getLastDir(activity);
            try {
                Intent localIntent = new Intent(activity, AppConfig.folderPickerClass);
                Bundle extras = new Bundle();
                extras.putString("lastDir", lastDir);
                localIntent.putExtras(extras);
                activity.startActivityForResult(localIntent, CHOOSE_FILE_REQUESTCODE);
            } catch (Exception e) {
                Logger2.error(logTag, "Error while starting Filemanager: " + e.getMessage());
            }
        }
    }

    public static void showUpdateUrlDialog(Download download, Activity activity, DownloadListAdapter listAdapter, Handler flipperHandler) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        final EditText linkView = new EditText(activity);
        RelativeLayout linearLayout = new RelativeLayout(activity);
        linearLayout.setId(1005);
        dialog.setView(linkView);

        dialog.setTitle("Update URL");
        linkView.setText(download.urlPath);
        linkView.setEnabled(true);
        linkView.setVisibility(View.VISIBLE);

        // OK hands the edited field and the download to the URL edit listener; Cancel and back
        // only dismiss.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new UrlEditClickListener(linkView, download));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DismissSimpleOnClickListener(dialog));
        dialog.setOnCancelListener(new DismissSimpleOnCancelListener(dialog));

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Chooses one of four views. A null download clears the bar. Pre-allocation shows a yellow
     * bar. A completed download shows the completed bar. Otherwise one cyan bar is drawn, or one
     * segment per downloader or active chunk.
     */
    public static void updateProgressBar(Download download, SegmentedDownloadProgressBar downloadProgress, TextView progressTextView, boolean displaySegmentedBar) {
        if (download == null) {
            downloadProgress.clear();
            return;
        }
        ArrayList<ByteRange> segments;
        if (download.creatingEmptyFile) {
            // The actual file size on disk is preferred over the recorded preallocated count when
            // the file already exists.
            long preallocatedSize = download.preallocatedBytes;
            File allocatingFile = new File(download.getFilePath());
            if (allocatingFile.exists()) {
                preallocatedSize = allocatingFile.length();
            }
            segments = new ArrayList<ByteRange>();
            segments.add(new ByteRange(0, preallocatedSize, download.contentLength));
            downloadProgress.paint.setColor(Color.YELLOW);
            downloadProgress.setSegments(segments);
        } else if (download.status == DownloadStatus.DOWNLOAD_COMPLETED) {
            downloadProgress.paint.setColor(Color.CYAN);
            downloadProgress.showCompleted();
        } else if (!displaySegmentedBar) {
            downloadProgress.paint.setColor(Color.CYAN);
            segments = new ArrayList<ByteRange>();
            // The single-bar case draws bytesRead out of contentLength. For example, 250 of 1000
            // fills a quarter.
            segments.add(new ByteRange(0, download.bytesRead, download.contentLength));
            downloadProgress.setSegments(segments);
        } else {
            segments = new ArrayList<ByteRange>();
            Downloader downloader;
            downloadProgress.paint.setColor(Color.CYAN);
            if (download.downloaders != null) {
                for (int i = 0; i < download.downloaders.length; i++) {
                    downloader = download.downloaders[i];
                    // A segment is (start, done, total). For example, downloaders starting at 0
                    // and 500 with 200 and 100 bytes done on 1000 bytes paint 0–200 and 500–600; a
                    // zero contentLength adds no segments.
                    if (downloader != null && download.contentLength != 0) {
                        segments.add(new ByteRange(downloader.rangeStart, downloader.bytesDone, download.contentLength));
                    }
                }
            } else if (download.activeChunks != null) {
                Iterator<Chunk> chunkIt = download.activeChunks.iterator();
                // At most maxDownloaders chunks are drawn. When fewer chunks exist, the remaining
                // loop passes add nothing.
                for (int i = 0; i < download.maxDownloaders; i++) {
                    Chunk chunk = null;
                    if (chunkIt.hasNext()) {
                        chunk = chunkIt.next();
                    }
                    if (chunk != null && download.contentLength != 0) {
                        segments.add(new ByteRange(chunk.origByteStart, chunk.totalBytesRead, download.contentLength));
                    }
                }
            }
            downloadProgress.setSegments(segments);
        }
    }

    public static void checkRatingPrompt(Activity activity) {
        boolean isRated = SettingsActivity.isRated(activity);
        // The prompt appears at most once. The rated flag is saved before the dialog is built, so
        // it is never asked again whichever button is chosen.
        if (!isRated) {
            try {
                DownloadDatabase db = new DownloadDatabase(activity);

                if (db == null) {
                    Logger2.error(logTag, "getCompletedDownloads Could not get DB");
                } else {
                    if (AppConfig.enablePersistentState) {
                        Logger2.info(logTag, "getCompletedDownloads enable_persistent_state enabled");
                        // The count is refreshed from the database only when enablePersistentState is on;
                        // otherwise the last static value is compared.
                        completedDownloads = db.countCompleted();
                    }

                    // The count must exceed the minimum. For example, with ratePromptMinCompleted
                    // 5, the sixth completed download triggers the prompt.
                    if (completedDownloads > AppConfig.ratePromptMinCompleted) {
                        SettingsActivity.setRated(activity, true);

                        RateAppClickListener rateListener = new RateAppClickListener(activity);
                        NoOpClickListener noThanksListener = new NoOpClickListener();
                        String message = "Thanks for using " + AppInfo.appName + ". Please Rate this app to show us your support!";
                        TextView messageTv = new TextView(activity);
                        messageTv.setText(message, TextView.BufferType.SPANNABLE);
                        AlertDialog dialog = Logger2.buildDialog("Rate App", (Spannable) messageTv.getText(),
                                activity, "Rate", rateListener, "No Thanks", noThanksListener, false);
                        dialog.setOnCancelListener(new DismissDialogOnCancelListener(dialog));
                        dialog.setCanceledOnTouchOutside(true);
                    }
                }
            } catch (Exception e) {
                Logger2.error(logTag, "Could not check Rating App Threshold: " + e);
            }
        }
    }

    // Rethrows any throwable without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the cast never fails and the
        // original throwable propagates unchanged. The RuntimeException return type only lets
        // callers write "throw rethrow(t)".
        throw (T) thrown;
    }

}
