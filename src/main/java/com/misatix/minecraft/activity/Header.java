package com.misatix.minecraft.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.misatix.minecraft.network.AdsNetwork;

/**
 * Base of the screens that carry ads: creates adSakti before the subclass uses it and leaves the app.
 */
public class Header extends AppCompatActivity {

    protected AdsNetwork adSakti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adSakti = new AdsNetwork(this);
    }

    public void exit() {
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        adSakti.onDestroy();
        super.onDestroy();
    }
}
