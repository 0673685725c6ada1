/*
 * Reads the app's settings from the default SharedPreferences and falls back to the resource of
 * the same name when a key is unset. String settings go through string(); features and videoPlayer
 * use the typed getters directly. The tests overwrite googleapis and ytWeb here so that network
 * requests go to a local server.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.misatix.minecraft.R;

/** The app's settings, each defaulting to the resource of the same name. */
public class PreferenceUtil {
    private SharedPreferences preferences;
    private Resources resources;

    public PreferenceUtil(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        resources = context.getResources();
    }

    public String ytKey() {
        return string("ytKey", R.string.ytKey);
    }

    public String cipher() {
        return string("cipher", R.string.cipher);
    }

    public boolean features() {
        return preferences.getBoolean("features", resources.getBoolean(R.bool.features));
    }

    public int getVideoPlayer() {
        return preferences.getInt("videoPlayer", resources.getInteger(R.integer.videoPlayer));
    }

    public String googleapis() {
        return string("googleapis", R.string.googleapis);
    }

    public String ytWeb() {
        return string("ytWeb", R.string.ytWeb);
    }

    /** A string setting, read whatever type it was stored as (a key of digits may be an int). */
    private String string(String key, int id) {
        // getAll() avoids the ClassCastException that getString() throws for a value stored as
        // another type; String.valueOf then turns, for example, an Integer into its digits.
        Object value = preferences.getAll().get(key);
        return value != null ? String.valueOf(value) : resources.getString(id);
    }
}
