/*
 * Creates the two download tables the first time the database is opened, and counts finished
 * downloads. Chunk rows point to their download through SEQID and are ordered by IDX; no foreign
 * key enforces this. onUpgrade is empty, so raising DB_VERSION would change no schema, and a
 * column added to onCreate would reach only new installs.
 */
package com.soltevo.android.td.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltevo.android.td.prefs.DownloadStatus;

/**
 * The downloads database: one row per download (status kept as the DownloadStatus ordinal) and
 * its saved chunks in slot order.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "downloads.db";
    public static final int DB_VERSION = 1;
    public static final String DOWNLOADS = "DOWNLOADS";
    public static final String CHUNKS = "CHUNKS";

    public DownloadDatabase(Context context) {
        // The application context keeps the helper from holding on to an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DOWNLOADS + " (SEQID INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, FILENAME TEXT,"
                + " LOCALDIR TEXT, NUMCHUNKS INTEGER, STATUS INTEGER, DATE TEXT, LENGTH INTEGER, PROGRESS INTEGER,"
                + " NORMALMODE INTEGER, FILEID TEXT, TYPE TEXT, TRIALS INTEGER DEFAULT 0, ELAPSED INTEGER DEFAULT 0,"
                + " REMOTEFILENAME TEXT, FOLDERID TEXT, FOLDERNAME TEXT, UPLOADURL TEXT, MD5 TEXT, EXTRAINFO TEXT, ERROR TEXT)");
        // SEQID links each chunk to a row of DOWNLOADS.
        db.execSQL("CREATE TABLE " + CHUNKS + " (SEQID INTEGER, IDX INTEGER, STARTBYTES INTEGER, ENDBYTES INTEGER,"
                + " TOTALBYTESREAD INTEGER, ORIGBYTESTART INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Number of downloads stored as completed. Closes this helper afterwards: callers open one for
     * this count alone.
     */
    public int countCompleted() {
        // Status is matched by ordinal, so reordering DownloadStatus's constants would make stored
        // rows mean a different status.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + DOWNLOADS + " WHERE STATUS = ?",
                new String[]{String.valueOf(DownloadStatus.DOWNLOAD_COMPLETED.ordinal())});
        try {
            // An empty result gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
            // Closing the helper ends all its open databases; a later call on the same instance
            // opens the database again.
            close();
        }
    }
}
