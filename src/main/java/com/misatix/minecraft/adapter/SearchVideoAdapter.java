package com.misatix.minecraft.adapter;

import android.content.Context;
import android.content.Intent;

import com.misatix.minecraft.activity.Video;
import com.misatix.minecraft.network.AdsNetwork;
import com.misatix.minecraft.utils.SmartUtils;

import org.json.JSONObject;

/**
 * Videos in the API video shape: title, channel and duration; a tap opens Video.
 */
public class SearchVideoAdapter extends RowAdapter {

    private final SmartUtils smartUtils;

    public SearchVideoAdapter(Context context, AdsNetwork adSakti) {
        this(context, adSakti, new SmartUtils(context));
    }

    SearchVideoAdapter(Context context, AdsNetwork adSakti, SmartUtils smartUtils) {
        super(context, adSakti);
        this.smartUtils = smartUtils;
    }

    @Override
    String info(JSONObject item) {
        JSONObject snippet = item.optJSONObject("snippet");
        JSONObject details = item.optJSONObject("contentDetails");
        String channel = snippet != null ? snippet.optString("channelTitle") : "";
        String duration = details != null ? smartUtils.duration(details.optString("duration", null)) : "";
        return channel.isEmpty() || duration.isEmpty() ? channel + duration : channel + " \u00b7 " + duration;
    }

    @Override
    void open(JSONObject item, String id) {
        Intent intent = new Intent(context, Video.class);
        intent.putExtra("videoId", id);
        start(intent);
    }
}
