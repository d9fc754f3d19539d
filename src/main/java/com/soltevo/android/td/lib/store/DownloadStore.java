/*
 * Maps Download objects to rows of DownloadDatabase.DOWNLOADS, and their byte ranges to rows of
 * DownloadDatabase.CHUNKS, keyed by the download's seqId. save gives a persistent download its row
 * and seqId the first time; after that, update, updateStatus and updateField each write part of
 * the row, with status written only through updateStatus. Chunks are saved by index and loaded in
 * that order, so a resumed download gets its ranges back. loadAll rebuilds every Download, taking
 * the bytes read from those chunks. The database opens lazily on the first query if init was not
 * called.
 */
package com.soltevo.android.td.lib.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soltevo.android.base.AppUtils;
import com.soltevo.android.td.db.DownloadDatabase;
import com.soltevo.android.td.lib.Chunk;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.prefs.DownloadStatus;

import java.util.ArrayList;

/**
 * Keeps downloads and their chunks in DownloadDatabase. Downloads and downloaders call it from
 * several threads, so every method is synchronized. A download that was never inserted (seqId -1)
 * is ignored. Values are always bound as parameters.
 */
public class DownloadStore {
    /**
     * The single instance that DownloadQueue.store uses; its database and context belong to it.
     */
    public static DownloadStore instance = new DownloadStore();
    private DownloadDatabase database;
    private Context context;

    /**
     * Opens the database with the given context; until then the download's shared context is
     * used.
     */
    public synchronized void init(Context context) {
        // Compares application contexts, so calls from different components of the same app keep
        // the open database. A different application context closes the old database before
        // opening a new one.
        if (database == null || this.context != context.getApplicationContext()) {
            if (database != null) {
                database.close();
            }
            this.context = context.getApplicationContext();
            database = new DownloadDatabase(context);
        }
    }

    private synchronized SQLiteDatabase db() {
        if (database == null) {
            // If nothing has called init yet, this falls back to Download.appContext. Reads use
            // the writable database too.
            init(Download.appContext);
        }
        return database.getWritableDatabase();
    }

    /**
     * STATUS holds the enum ordinal, which loadAll maps back through DownloadStatus.values(), so
     * the order of the constants is part of the stored format. Example: ordinal 2 always reads
     * back as values()[2].
     */
    private ContentValues values(Download d) {
        ContentValues v = new ContentValues();
        v.put("URL", d.urlPath);
        v.put("FILENAME", d.fileName);
        v.put("LOCALDIR", d.saveDirectory);
        v.put("NUMCHUNKS", d.maxDownloaders);
        v.put("STATUS", d.status.ordinal());
        v.put("DATE", d.date);
        v.put("LENGTH", d.contentLength);
        v.put("PROGRESS", d.progressPercent);
        v.put("NORMALMODE", d.normalMode ? 1 : 0);
        v.put("FILEID", d.fileId);
        v.put("TYPE", d.isUpload ? "U" : "D");
        v.put("TRIALS", d.autoRetryTrials);
        v.put("ELAPSED", d.elapsedTime);
        v.put("REMOTEFILENAME", d.remoteFileName);
        v.put("FOLDERID", d.folderId);
        v.put("FOLDERNAME", d.folderName);
        v.put("UPLOADURL", d.uploadUrl);
        v.put("MD5", d.md5);
        v.put("EXTRAINFO", d.extraInfo);
        v.put("ERROR", d.errorMessage);
        return v;
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static String[] id(int seqId) {
        return new String[]{String.valueOf(seqId)};
    }

    public synchronized int insert(Download d) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which leaves the
        // download unstored so that later writes skip it.
        return (int) db().insert(DownloadDatabase.DOWNLOADS, null, values(d));
    }

    /**
     * Writes the row but its status, which only updateStatus writes: a downloader thread's update
     * must not put back a status the timer thread has already changed.
     */
    public synchronized void update(Download d) {
        if (d.seqId == -1) {
            return;
        }
        ContentValues v = values(d);
        v.remove("STATUS");
        db().update(DownloadDatabase.DOWNLOADS, v, "SEQID = ?", id(d.seqId));
    }

    /**
     * Writes the whole row; a download not stored yet gets its row and seqId here.
     */
    public synchronized void save(Download d) {
        // A non-persistent download never gets a row: its seqId stays -1, and every write here
        // skips it. The first save inserts every column, status included; later saves go through
        // update.
        if (d.seqId == -1) {
            if (d.persistent) {
                d.seqId = insert(d);
            }
            return;
        }
        update(d);
    }

    public synchronized void updateStatus(Download d, int status) {
        if (d.seqId == -1) {
            return;
        }
        // Progress, elapsed time and error are written with the status, so a stopped download's
        // last figures are stored alongside the status they belong to.
        ContentValues v = new ContentValues();
        v.put("STATUS", status);
        v.put("PROGRESS", d.progressPercent);
        v.put("ELAPSED", d.elapsedTime);
        v.put("ERROR", d.errorMessage);
        db().update(DownloadDatabase.DOWNLOADS, v, "SEQID = ?", id(d.seqId));
    }

    public synchronized void updateField(Download d, String column, String value) {
        if (d.seqId == -1) {
            return;
        }
        ContentValues v = new ContentValues();
        // column must be one of the DOWNLOADS column names that values writes.
        v.put(column, value);
        db().update(DownloadDatabase.DOWNLOADS, v, "SEQID = ?", id(d.seqId));
    }

    public synchronized void clearChunks(int seqId) {
        if (seqId == -1) {
            return;
        }
        db().delete(DownloadDatabase.CHUNKS, "SEQID = ?", id(seqId));
    }

    public synchronized void saveChunks(int seqId, ArrayList<Chunk> chunks) {
        if (seqId == -1 || chunks == null) {
            return;
        }
        SQLiteDatabase db = db();
        // All chunk rows commit together in one transaction. An exception ends the transaction
        // without setTransactionSuccessful, which rolls every insert back.
        db.beginTransaction();
        try {
            // Only inserts, with IDX set to the list position; rows already stored for this seqId
            // stay unless clearChunks has removed them.
            for (int i = 0; i < chunks.size(); i++) {
                Chunk c = chunks.get(i);
                ContentValues v = new ContentValues();
                v.put("SEQID", seqId);
                v.put("IDX", i);
                v.put("STARTBYTES", c.startBytes);
                v.put("ENDBYTES", c.endBytes);
                v.put("TOTALBYTESREAD", c.totalBytesRead);
                v.put("ORIGBYTESTART", c.origByteStart);
                db.insert(DownloadDatabase.CHUNKS, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The saved chunks in slot order; null when none are stored, so the download starts afresh.
     */
    public synchronized ArrayList<Chunk> loadChunks(int seqId) {
        ArrayList<Chunk> chunks = new ArrayList<Chunk>();
        // Ordered by IDX, so each chunk returns to the slot it was saved from. The getLong indices
        // follow the order of the projection's columns.
        Cursor c = db().query(DownloadDatabase.CHUNKS, new String[]{"STARTBYTES", "ENDBYTES", "TOTALBYTESREAD", "ORIGBYTESTART"},
                "SEQID = ?", id(seqId), null, null, "IDX");
        try {
            while (c.moveToNext()) {
                chunks.add(new Chunk(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)));
            }
        } finally {
            c.close();
        }
        return chunks.isEmpty() ? null : chunks;
    }

    /**
     * The elapsed time saved with the download, so that a resumed download keeps counting.
     */
    public synchronized long loadPausedDuration(int seqId) {
        Cursor c = db().query(DownloadDatabase.DOWNLOADS, new String[]{"ELAPSED"}, "SEQID = ?", id(seqId), null, null, null);
        try {
            // Returns 0 when the row is missing, so the elapsed count starts afresh.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Every stored download, newest first, rebuilt with the context given.
     */
    public synchronized ArrayList<Download> loadAll(Context context) {
        ArrayList<Download> list = new ArrayList<Download>();
        Cursor c = db().query(DownloadDatabase.DOWNLOADS, null, null, null, null, null, "SEQID DESC");
        try {
            while (c.moveToNext()) {
                // A stored ordinal that is out of range becomes DOWNLOAD_NULL instead of throwing.
                // Example: a stored value equal to values().length is out of range.
                DownloadStatus[] statuses = DownloadStatus.values();
                int status = c.getInt(c.getColumnIndexOrThrow("STATUS"));
                // Every loaded download is marked persistent through the true argument, since it
                // came from a row.
                Download d = new Download(context, str(c, "LOCALDIR"), str(c, "FILENAME"), c.getInt(c.getColumnIndexOrThrow("NUMCHUNKS")),
                        str(c, "URL"), status >= 0 && status < statuses.length ? statuses[status] : DownloadStatus.DOWNLOAD_NULL,
                        str(c, "DATE"), c.getInt(c.getColumnIndexOrThrow("SEQID")), c.getLong(c.getColumnIndexOrThrow("LENGTH")),
                        c.getInt(c.getColumnIndexOrThrow("PROGRESS")), c.getInt(c.getColumnIndexOrThrow("NORMALMODE")) != 0, true,
                        str(c, "FILEID"), str(c, "TYPE"));
                d.autoRetryTrials = c.getInt(c.getColumnIndexOrThrow("TRIALS"));
                d.elapsedTime = c.getLong(c.getColumnIndexOrThrow("ELAPSED"));
                d.elapsedTimeText = AppUtils.formatDuration(d.elapsedTime, 1.0);
                // the bytes read: all of a completed download, else what its saved chunks hold
                if (d.status == DownloadStatus.DOWNLOAD_COMPLETED) {
                    d.bytesRead = d.contentLength;
                } else {
                    ArrayList<Chunk> chunks = loadChunks(d.seqId);
                    // The loop condition also handles null from loadChunks. Example: chunks with
                    // 100 and 250 bytes read add 350 to bytesRead.
                    for (int i = 0; chunks != null && i < chunks.size(); i++) {
                        d.bytesRead += chunks.get(i).totalBytesRead;
                    }
                }
                d.remoteFileName = str(c, "REMOTEFILENAME");
                d.folderId = str(c, "FOLDERID");
                d.folderName = str(c, "FOLDERNAME");
                // A null UPLOADURL or EXTRAINFO leaves whatever the constructor set, while the
                // other text columns are copied even when null.
                if (str(c, "UPLOADURL") != null) {
                    d.uploadUrl = str(c, "UPLOADURL");
                }
                d.md5 = str(c, "MD5");
                if (str(c, "EXTRAINFO") != null) {
                    d.extraInfo = str(c, "EXTRAINFO");
                }
                d.errorMessage = str(c, "ERROR");
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Deletes the download's row and chunks.
     */
    public synchronized void delete(Download d) {
        if (d.seqId == -1) {
            return;
        }
        // The chunks are deleted before the row, so no chunk rows remain for a seqId without a
        // download.
        clearChunks(d.seqId);
        db().delete(DownloadDatabase.DOWNLOADS, "SEQID = ?", id(d.seqId));
    }
}
