/*
 * Maps a stream itag, given as a string, to a readable label; null input and any itag not listed
 * both give null, so callers must handle unknown formats.
 */
package com.misatix.minecraft.utils;

import android.content.Context;

/** Labels of the known YouTube stream itags. */
public class YoutubeUtils {

    public YoutubeUtils(Context context) {
    }

    public String itag(String itag) {
        if (itag == null) {
            return null;
        }
        // Only these seven itags are known; each label gives resolution and container, or bitrate
        // for audio-only streams.
        switch (itag) {
            case "17":
                return "144p 3GPP";
            case "36":
                return "240p 3GPP";
            case "18":
                return "360p MP4";
            case "22":
                return "720p MP4";
            case "139":
                return "48 kbps AAC audio";
            case "140":
                return "128 kbps AAC audio";
            case "141":
                return "256 kbps AAC audio";
            default:
                return null;
        }
    }
}
