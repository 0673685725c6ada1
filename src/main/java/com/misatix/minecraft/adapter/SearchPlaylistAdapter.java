package com.misatix.minecraft.adapter;

import android.app.Activity;
import android.content.Intent;

import com.misatix.minecraft.R;
import com.misatix.minecraft.activity.MusicPlayer;
import com.misatix.minecraft.network.AdsNetwork;

import org.json.JSONObject;

/**
 * Playlists found: title and video count; a tap plays the playlist in MusicPlayer.
 */
public class SearchPlaylistAdapter extends RowAdapter {

    public SearchPlaylistAdapter(Activity activity, AdsNetwork adSakti) {
        super(activity, adSakti);
    }

    @Override
    String info(JSONObject item) {
        JSONObject details = item.optJSONObject("contentDetails");
        return details != null && details.has("itemCount") ? context.getString(R.string.video_count, details.optInt("itemCount")) : "";
    }

    @Override
    void open(JSONObject item, String id) {
        Intent intent = new Intent(context, MusicPlayer.class);
        intent.putExtra("playlistId", id);
        start(intent);
    }
}
