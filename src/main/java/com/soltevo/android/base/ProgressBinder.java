/*
 * Supplies row icons for file lists. For a path or extension it resolves the MIME type, asks the
 * package manager which app opens that type, and caches that app's icon per type, falling back to
 * a default icon. With thumbnails enabled it instead decodes an image or video frame on one
 * background thread, caches it by path and sets it on the view on the main thread. Both caches are
 * guarded by this object's lock, because the loader thread writes them while the main thread
 * reads.
 */
package com.soltevo.android.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Icons of list rows: the icon of the app that opens the file's type, or a thumbnail drawn from
 * the file itself, loaded off the main thread.
 */
public class ProgressBinder {

    /** Sample size thumbnails are decoded with: 1 full quality, 3 lower. */
    public static int thumbnailSampleSize = 1;
    /** Longest side of a scaled thumbnail, in pixels. */
    static final int THUMBNAIL_SIZE = 96;

    public boolean bound;
    /**
     * Gates every thumbnail path; while it is false, loadImage and preload use only type icons.
     */
    public boolean thumbnailsEnabled;

    private final Context context;
    private final int defaultIcon;
    private final Bitmap defaultBitmap;
    /**
     * Keyed by MIME type, including the null key that HashMap allows, so every key without a MIME
     * type shares one default icon.
     */
    private final Map<String, Drawable> typeIcons = new HashMap<String, Drawable>();
    /**
     * Keyed by path; a failed decode is never stored, so a later request tries again.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();
    /**
     * A single daemon thread, so decodes run one at a time in the order they were requested.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param defaultIcon   drawable shown for a type no app opens
     * @param defaultBitmap shown instead of defaultIcon when given
     */
    public ProgressBinder(Context context, int defaultIcon, Bitmap defaultBitmap) {
        // Using the application context when there is one keeps the cached icons from holding an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.defaultIcon = defaultIcon;
        this.defaultBitmap = defaultBitmap;
    }

    /** Forgets the thumbnails, so they are decoded again (after a quality change). */
    public synchronized void reset() {
        // Call this after thumbnailSampleSize changes: that static value applies to every binder,
        // but cached bitmaps keep the old quality. Type icons stay cached.
        thumbnails.clear();
    }

    /**
     * Sets the view's icon: with fromFile (and thumbnails on), the thumbnail of the file at key,
     * loaded in the background and set only if the view's tag still equals key; otherwise at
     * once the icon of the type of key (a path or an extension).
     */
    public void loadImage(final String key, final ImageView view, boolean fromFile) {
        if (key == null || view == null) return;
        // The type icon is set synchronously, without any tag check.
        if (!fromFile || !thumbnailsEnabled) {
            view.setImageDrawable(getTypeIcon(key));
            return;
        }
        Bitmap cached;
        synchronized (this) {
            // Read under the lock because the loader thread writes this map.
            cached = thumbnails.get(key);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadThumbnail(key, true);
                if (bitmap == null) return;
                synchronized (ProgressBinder.this) {
                    thumbnails.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are recycled, so the caller must set the view's tag to key
                        // beforehand; if the row now shows another key, the bitmap is only cached
                        // and not shown.
                        if (key.equals(view.getTag())) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** Loads what loadImage would show for key into the caches. */
    void preload(final String key, boolean fromFile) {
        if (key == null) return;
        if (!fromFile || !thumbnailsEnabled) {
            // This only fills the per-type cache; the returned icon is not needed.
            getTypeIcon(key);
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadThumbnail(key, true);
                if (bitmap != null) synchronized (ProgressBinder.this) {
                    thumbnails.put(key, bitmap);
                }
            }
        });
    }

    /** The icon for the MIME type of key, cached by type. */
    synchronized Drawable getTypeIcon(String key) {
        String mime = StreamUtils.getMimeType(key);
        Drawable icon = typeIcons.get(mime);
        if (icon == null) {
            icon = mime == null ? null : getFileIcon(context, null, mime);
            // A null MIME type skips the package manager and goes straight to the default, where
            // defaultBitmap, when given, wins over the defaultIcon resource.
            if (icon == null)
                icon = defaultBitmap != null ? new BitmapDrawable(context.getResources(), defaultBitmap)
                        : context.getResources().getDrawable(defaultIcon);
            typeIcons.put(mime, icon);
        }
        return icon;
    }

    /**
     * The icon of the app that opens files of this MIME type, as a BitmapDrawable; null if no
     * app does.
     */
    public static Drawable getFileIcon(Context context, File file, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a file, a fixed file: URI is used, so only the scheme and the type decide the
        // match; MATCH_DEFAULT_ONLY limits it to activities declaring the default category.
        intent.setDataAndType(file != null ? Uri.fromFile(file) : Uri.parse("file:///x"), mime);
        PackageManager pm = context.getPackageManager();
        ResolveInfo app = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (app == null) return null;
        Drawable icon = app.loadIcon(pm);
        // Bitmap icons are returned as they are; any other kind is drawn into a bitmap at its
        // intrinsic size.
        if (icon == null || icon instanceof BitmapDrawable) return icon;
        // A drawable with no intrinsic size reports -1, which is clamped here to a 1 by 1 bitmap.
        int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A picture of the image or video file: decoded with thumbnailSampleSize as sample size and, when
     * scaled, fitted into a THUMBNAIL_SIZE square. Null if the file gives none.
     */
    public static Bitmap loadThumbnail(String path, boolean scaled) {
        // A null path or a missing file gives null without any decoding.
        if (path == null || !new File(path).exists()) return null;
        Bitmap bitmap;
        if (StreamUtils.isVideoFile(path)) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size below 1, e.g. 0, is treated as 1, which decodes at full size.
            options.inSampleSize = Math.max(1, thumbnailSampleSize);
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap == null || !scaled) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w <= THUMBNAIL_SIZE && h <= THUMBNAIL_SIZE) return bitmap;
        // Fits the longer side to 96: 400 by 300 gives scale 0.24 and 96 by 72; smaller pictures
        // were already returned unscaled above.
        float scale = THUMBNAIL_SIZE / (float) Math.max(w, h);
        // Each side is at least 1: for 2000 by 10 the 10 scales to 0.48, rounds to 0 and is raised
        // to 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    public static Bitmap loadBitmap(String path, boolean scaled) {
        return loadThumbnail(path, scaled);
    }
}
