package com.misatix.minecraft.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.misatix.minecraft.R;

/**
 * A channel's videos: FragmentsSearch by channelId, the channel title in the toolbar.
 */
public class Channel extends Header {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel);

        Toolbar toolbar = findViewById(R.id.toolbars);
        toolbar.setTitle(getIntent().getStringExtra("channelTitle"));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Bundle bundle = new Bundle();
        bundle.putString("channelId", getIntent().getStringExtra("channelId"));
        bundle.putString("type", "video");

        FragmentsSearch fragment = new FragmentsSearch();
        fragment.setArguments(bundle);
        fragment.setAdSakti(adSakti);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
