/*
 * Records watched videos in history.db with one row per videoId. add() writes a video's title,
 * thumbnail and duration. Watching a video again replaces its earlier row, because the column is
 * UNIQUE and the insert uses CONFLICT_REPLACE.
 */
package com.misatix.minecraft.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The watch history: one row per video, a video seen again moving to the top. */
public class HistorySQL extends SQLiteOpenHelper {

    public HistorySQL(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id rising and never reuses a value, so ordering by _id gives the
        // order in which videos were watched.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT UNIQUE, "
                + "title TEXT, thumbnail TEXT, duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean add(String videoId, String title, String thumbnail, String duration) {
        ContentValues values = new ContentValues();
        values.put("videoId", videoId);
        values.put("title", title);
        values.put("thumbnail", thumbnail);
        values.put("duration", duration);
        // REPLACE deletes the old row and inserts a new one, with a new, higher _id.
        return getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
