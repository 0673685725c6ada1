/*
 * Stores favorite videos in favorite.db, one row per videoId, and hands them back as JSON objects
 * shaped like YouTube API video items, so lists can show them the same way as fetched results.
 * values() builds the row for an insert and videos() turns a cursor into the JSON list.
 * PlaylistSQL reuses both for its own video table, which has the same columns. Check exists()
 * before add(): adding a videoId that is already stored fails rather than updating the row.
 */
package com.misatix.minecraft.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The saved favorite videos, newest first. */
public class FavoriteSQL extends SQLiteOpenHelper {

    public FavoriteSQL(Context context) {
        super(context, "favorite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT UNIQUE, "
                + "title TEXT, thumbnail TEXT, duration TEXT, channelId TEXT, channelTitle TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean exists(String videoId) {
        // Counts matching rows instead of loading them; any count above zero means the video is
        // already a favorite.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "favorite", "videoId=?", new String[]{videoId}) > 0;
    }

    public boolean add(String videoId, String title, String thumbnail, String duration, String channelId, String channelTitle) {
        // Plain insert: the UNIQUE videoId makes a duplicate insert fail, so insert() returns -1
        // and add() returns false.
        return getWritableDatabase().insert("favorite", null, values(videoId, title, thumbnail, duration, channelId, channelTitle)) != -1;
    }

    public ArrayList<JSONObject> list() {
        // Null columns select every column, which videos() needs; _id DESC puts the most recently
        // added favorite first.
        return videos(getReadableDatabase().query("favorite", null, null, null, null, null, "_id DESC"));
    }

    static ContentValues values(String videoId, String title, String thumbnail, String duration, String channelId, String channelTitle) {
        ContentValues values = new ContentValues();
        values.put("videoId", videoId);
        values.put("title", title);
        values.put("thumbnail", thumbnail);
        values.put("duration", duration);
        values.put("channelId", channelId);
        values.put("channelTitle", channelTitle);
        return values;
    }

    /** Reads every row of the cursor, then closes it, as {id, snippet, contentDetails} like the API's videos. */
    static ArrayList<JSONObject> videos(Cursor cursor) {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // org.json drops a key that is put with a null value, so a NULL column leaves its
                // key out rather than storing JSON null.
                JSONObject medium = new JSONObject().put("url", string(cursor, "thumbnail"));
                JSONObject snippet = new JSONObject()
                        .put("title", string(cursor, "title"))
                        .put("channelId", string(cursor, "channelId"))
                        .put("channelTitle", string(cursor, "channelTitle"))
                        .put("thumbnails", new JSONObject().put("medium", medium));
                // Each item comes out as {id, snippet{title, channelId, channelTitle,
                // thumbnails{medium{url}}}, contentDetails{duration}}.
                list.add(new JSONObject()
                        .put("id", string(cursor, "videoId"))
                        .put("snippet", snippet)
                        .put("contentDetails", new JSONObject().put("duration", string(cursor, "duration"))));
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, so the list holds only the rows read before it.
            e.printStackTrace();
        } finally {
            // Closed on every path, including an exception from getColumnIndexOrThrow; callers
            // must not use the cursor afterwards.
            cursor.close();
        }
        return list;
    }

    private static String string(Cursor cursor, String column) {
        // Throws IllegalArgumentException if the cursor lacks the column, and videos() does not
        // catch that.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
