package com.misatix.minecraft.adapter;

import android.content.Context;

import com.misatix.minecraft.activity.MusicPlayer;
import com.misatix.minecraft.utils.SmartUtils;

import org.json.JSONObject;

/**
 * The player screen's list (related videos or a playlist); a tap plays the video there.
 */
public class MusicPlayerAdapter extends SearchVideoAdapter {

    private final MusicPlayer musicPlayer;

    public MusicPlayerAdapter(MusicPlayer musicPlayer, Context context, SmartUtils smartUtils) {
        super(context, null, smartUtils);
        this.musicPlayer = musicPlayer;
    }

    @Override
    void open(JSONObject item, String id) {
        musicPlayer.onRelateClick(id);
    }
}
