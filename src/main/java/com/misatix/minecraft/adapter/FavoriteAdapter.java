package com.misatix.minecraft.adapter;

import android.app.Activity;

import com.misatix.minecraft.network.AdsNetwork;
import com.misatix.minecraft.sql.FavoriteSQL;
import com.misatix.minecraft.utils.SmartUtils;

/**
 * The saved favorites, newest first; a tap opens Video.
 */
public class FavoriteAdapter extends SearchVideoAdapter {

    public FavoriteAdapter(Activity activity, AdsNetwork adSakti, FavoriteSQL favoriteDB, SmartUtils smartUtils) {
        super(activity, adSakti, smartUtils);
        add(favoriteDB.list());
    }
}
