package com.misatix.minecraft.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.misatix.minecraft.R;
import com.misatix.minecraft.network.AdsNetwork;
import com.misatix.minecraft.utils.DownloadUtils;
import com.misatix.minecraft.utils.ShareUtils;
import com.misatix.minecraft.utils.YoutubeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a video's formats; the one picked is downloaded (mode 0), shared to Facebook (1) or shared (2).
 */
public class MenuVideoDialog {

    private final Context context;
    private final AdsNetwork adSakti;
    private final ShareUtils shareUtils;
    private final YoutubeUtils ytUtils;
    private final String title;
    private final JSONArray formats;
    private final int mode;

    public MenuVideoDialog(Context context, AdsNetwork adSakti, ShareUtils shareUtils, YoutubeUtils ytUtils, String videoId, String thumbnail, String title, JSONArray formats, int mode) {
        this.context = context;
        this.adSakti = adSakti;
        this.shareUtils = shareUtils;
        this.ytUtils = ytUtils;
        this.title = title;
        this.formats = formats;
        this.mode = mode;
    }

    public void show() {
        String[] labels = new String[formats.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject format = formats.optJSONObject(i);
            String itag = format.optString("itag");
            String label = ytUtils.itag(itag);
            labels[i] = "(" + itag + ") " + (label != null ? label : format.optString("quality") + " " + format.optString("ext"));
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_format)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!adSakti.showInterstitial()) {
                            pick(formats.optJSONObject(which));
                        }
                    }
                })
                .show();
    }

    private void pick(JSONObject format) {
        switch (mode) {
            case 0:
                new DownloadUtils(context).download(format);
                break;
            case 1:
                shareUtils.shareFacebook(title, format.optString("url"));
                break;
            default:
                shareUtils.share(title, format.optString("url"));
        }
    }
}
