package com.misatix.minecraft.adapter;

import android.content.Context;

import com.misatix.minecraft.network.AdsNetwork;

/**
 * The related videos under a video; a tap opens Video.
 */
public class ViewVideoAdapter extends SearchVideoAdapter {

    public ViewVideoAdapter(Context context, AdsNetwork adSakti) {
        super(context, adSakti);
    }
}
