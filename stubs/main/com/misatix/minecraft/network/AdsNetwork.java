package com.misatix.minecraft.network;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the AdMob and Facebook Audience Network ads: loads and shows none. */
public class AdsNetwork {

    private final Activity activity;

    public AdsNetwork(Activity activity) {
        this.activity = activity;
    }

    public void smartBanner(LinearLayout layout) {
    }

    public void fbBanner50(LinearLayout layout) {
    }

    public void getInterstitial() {
    }

    // No interstitial is ever loaded, so the caller always goes on with the click.
    public boolean showInterstitial() {
        return false;
    }

    public void onDestroy() {
    }
}
