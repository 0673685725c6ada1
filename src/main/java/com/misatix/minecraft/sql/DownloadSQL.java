/*
 * Keeps a record of finished downloads in download.db, one row per dlid, holding the video it
 * belongs to and the absolute path of the written file. DownloadUtils adds a row only once a file
 * is fully written, and later turns a dlid back into a path through file(). dlid() finds the
 * newest download of a video. The static first() helper is shared with MainPlayListSQL for its
 * single-value lookups.
 */
package com.misatix.minecraft.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;

/** The finished downloads: dlid (videoId_itag), videoId and the file written. */
public class DownloadSQL extends SQLiteOpenHelper {

    public DownloadSQL(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS download (dlid TEXT PRIMARY KEY, videoId TEXT, file TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String dlid(String videoId) {
        // rowid DESC picks the row inserted last. add() replaces on a repeated dlid, so a re-added
        // dlid gets a new rowid and counts as newest. Returns null when the video has no row.
        return first(getReadableDatabase(), "SELECT dlid FROM download WHERE videoId=? ORDER BY rowid DESC LIMIT 1", videoId);
    }

    public boolean add(String dlid, String videoId, String file) {
        ContentValues values = new ContentValues();
        values.put("dlid", dlid);
        values.put("videoId", videoId);
        values.put("file", file);
        // CONFLICT_REPLACE makes a second download of the same dlid overwrite the old row instead
        // of failing; -1 means the insert failed.
        return getWritableDatabase().insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public String file(String dlid) {
        return first(getReadableDatabase(), "SELECT file FROM download WHERE dlid=?", dlid);
    }

    /** The first column of the first row, or null when there is none. */
    static String first(SQLiteDatabase db, String sql, String arg) {
        try {
            // stringForQuery throws SQLiteDoneException when the query yields no row, which
            // becomes null here; a NULL in the column also comes back as null.
            return DatabaseUtils.stringForQuery(db, sql, new String[]{arg});
        } catch (SQLiteDoneException e) {
            return null;
        }
    }
}
