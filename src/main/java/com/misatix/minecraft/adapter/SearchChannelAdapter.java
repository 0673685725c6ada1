package com.misatix.minecraft.adapter;

import android.app.Activity;
import android.content.Intent;

import com.misatix.minecraft.activity.Channel;
import com.misatix.minecraft.network.AdsNetwork;

import org.json.JSONObject;

/**
 * Channels found; a tap opens Channel.
 */
public class SearchChannelAdapter extends RowAdapter {

    public SearchChannelAdapter(Activity activity, AdsNetwork adSakti) {
        super(activity, adSakti);
    }

    @Override
    String info(JSONObject item) {
        return "";
    }

    @Override
    void open(JSONObject item, String id) {
        Intent intent = new Intent(context, Channel.class);
        intent.putExtra("channelId", id);
        intent.putExtra("channelTitle", title(item, id));
        start(intent);
    }
}
