/*
 * Keeps the user's own playlists in mainplaylist.db. create() returns the new playlist's id, and
 * PlaylistSQL files videos under that id. list() returns every playlist as {id, name} in creation
 * order. The thumb column is written separately through updateThumb() and read through getThumb();
 * it stays NULL until updateThumb() is called for that id.
 */
package com.misatix.minecraft.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The stored playlists: id, name and the thumbnail of their first video. */
public class MainPlayListSQL extends SQLiteOpenHelper {

    public MainPlayListSQL(Context context) {
        super(context, "mainplaylist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, thumb TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int create(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // insert() returns the new rowid, or -1 on failure; the cast to int keeps ids only while
        // they fit in an int.
        return (int) getWritableDatabase().insert("playlist", null, values);
    }

    public ArrayList<JSONObject> list() {
        ArrayList<JSONObject> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("playlist", new String[]{"_id", "name"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Column indexes 0 and 1 follow the projection above: _id, then name.
                list.add(new JSONObject().put("id", cursor.getInt(0)).put("name", cursor.getString(1)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    public String getThumb(int id) {
        // Returns null when the playlist does not exist or has no thumb yet.
        return DownloadSQL.first(getReadableDatabase(), "SELECT thumb FROM playlist WHERE _id=?", String.valueOf(id));
    }

    public boolean updateThumb(int id, String thumb) {
        ContentValues values = new ContentValues();
        values.put("thumb", thumb);
        // True only when a row with that id was updated; an unknown id gives false.
        return getWritableDatabase().update("playlist", values, "_id=?", new String[]{String.valueOf(id)}) > 0;
    }
}
