/*
 * Stores the videos of the user's playlists in playlist.db, tagging each row with the playlist id
 * from MainPlayListSQL.create(). add() reuses FavoriteSQL.values() for the video columns. list()
 * reuses FavoriteSQL.videos() to return API-shaped JSON. playlist() narrows that list to the video
 * ids, optionally shuffled, for playback.
 */
package com.misatix.minecraft.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/** The videos of the stored playlists, in the order they were added. */
public class PlaylistSQL extends SQLiteOpenHelper {

    public PlaylistSQL(Context context) {
        super(context, "playlist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (playlist, videoId) lets a video sit in several playlists, but only once in each.
        db.execSQL("CREATE TABLE IF NOT EXISTS video (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist INTEGER, videoId TEXT, "
                + "title TEXT, thumbnail TEXT, duration TEXT, channelId TEXT, channelTitle TEXT, UNIQUE (playlist, videoId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean exists(String videoId, int id) {
        // The arguments bind in where-clause order, playlist id first and then videoId, although
        // the method takes them the other way round.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "video", "playlist=? AND videoId=?",
                new String[]{String.valueOf(id), videoId}) > 0;
    }

    public boolean add(int id, String videoId, String title, String thumbnail, String duration, String channelId, String channelTitle) {
        ContentValues values = FavoriteSQL.values(videoId, title, thumbnail, duration, channelId, channelTitle);
        values.put("playlist", id);
        // A video already in this playlist breaks the UNIQUE pair, so insert() returns -1 and
        // add() returns false.
        return getWritableDatabase().insert("video", null, values) != -1;
    }

    public ArrayList<JSONObject> list(int id) {
        return FavoriteSQL.videos(getReadableDatabase().query("video", null, "playlist=?",
                new String[]{String.valueOf(id)}, null, null, "_id"));
    }

    public ArrayList<String> playlist(int id, boolean shuffle) {
        ArrayList<String> ids = new ArrayList<>();
        for (JSONObject video : list(id)) {
            // optString gives an empty string for a row whose id key was left out.
            ids.add(video.optString("id"));
        }
        if (shuffle) {
            // Only this list of ids is shuffled; the order stored in the table is unchanged.
            Collections.shuffle(ids);
        }
        return ids;
    }
}
