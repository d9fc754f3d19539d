/*
 * Keeps one process-wide icon loader, whose ProgressBinder caches type icons and thumbnails for
 * list rows, and maps file extensions to MIME types.
 */
package com.soltevo.android.base;

import android.content.Context;

import com.soltevo.android.resources.DrawableId;

/**
 * The app-wide icon loader and MIME type lookup.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final ProgressBinder binder;

    private ImageLoader(Context context) {
        binder = new ProgressBinder(context, DrawableId.download_small, null);
    }

    public static synchronized void init(Context context) {
        // Only the first call creates the instance and later contexts are ignored; synchronized
        // keeps two threads from creating two instances.
        if (instance == null) instance = new ImageLoader(context);
    }

    public static ImageLoader get(Context context) {
        init(context);
        return instance;
    }

    public static ImageLoader forContext(Context context) {
        return get(context);
    }

    /**
     * The MIME type of a file extension (".gz" or "gz"); for an unknown one null if strict, else
     * the wildcard type.
     */
    public String mimeTypeFor(String extension, boolean strict) {
        String type = StreamUtils.getMimeType(extension);
        if (type == null && !strict) type = "*/*";
        return type;
    }

    /** Loads the icon (or, fromFile, the thumbnail) of key ahead of its row. */
    public void load(String key, boolean fromFile) {
        binder.preload(key, fromFile);
    }
}
