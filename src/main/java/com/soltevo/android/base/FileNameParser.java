/*
 * Derives local file names from download URLs and from Content-Disposition headers, and hands size
 * and date values on to their text form. parseName works on the URL string alone, and parse is
 * another name for it. parseFileName tries the extended filename*= form first, then a quoted
 * filename=, then a bare one.
 */
package com.soltevo.android.base;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File names from URLs and Content-Disposition headers, and the texts of list rows.
 */
public class FileNameParser {

    static final String DEFAULT_NAME = "index.html";

    private static final Pattern EXTENDED = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN = Pattern.compile("filename\\s*=\\s*([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The decoded last segment of the URL's path, without query or fragment; "index.html" when
     * the path names no file. Never null.
     */
    public static String parseName(String url) {
        if (url == null) return DEFAULT_NAME;
        String path = url.trim();
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // Plus is escaped first so URLDecoder keeps it as a plus rather than a space;
            // "b%20c.zip" decodes to "b c.zip", and a malformed escape keeps the raw segment.
            name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // keep the raw segment
        }
        // This runs after decoding, so an encoded slash is replaced too, e.g. "a%2Fb" becomes
        // "a_b".
        name = name.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        return name.length() == 0 ? DEFAULT_NAME : name;
    }

    public static String parse(String url) {
        return parseName(url);
    }

    /**
     * The file name a Content-Disposition header gives (filename*= before filename=), or null if
     * it gives none.
     */
    public static String parseFileName(String contentDisposition) {
        if (contentDisposition == null) return null;
        Matcher m = EXTENDED.matcher(contentDisposition);
        if (m.find()) {
            try {
                String charset = m.group(1).trim();
                // For filename*=UTF-8''na%20me.txt the groups are UTF-8 and na%20me.txt, giving
                // "na me.txt"; an empty charset means UTF-8, and an unknown one throws and falls
                // through.
                return URLDecoder.decode(m.group(2).trim(), charset.length() == 0 ? "UTF-8" : charset);
            } catch (Exception e) {
                // fall back to filename=
            }
        }
        // The asterisk keeps QUOTED and PLAIN from matching filename*=, so only a separate
        // filename= parameter is read here.
        m = QUOTED.matcher(contentDisposition);
        if (m.find()) return m.group(1);
        m = PLAIN.matcher(contentDisposition);
        if (m.find()) return m.group(1);
        return null;
    }

    public static String formatSize(long bytes) {
        return AppUtils.formatSize(bytes);
    }

    /**
     * A stored date as it is, null as "".
     */
    public static String formatDate(String date) {
        return date == null ? "" : date;
    }
}
