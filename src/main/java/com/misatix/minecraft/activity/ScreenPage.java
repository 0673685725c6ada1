package com.misatix.minecraft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.misatix.minecraft.R;

/**
 * The launcher: a query searched as videos, playlists or channels, and the way to Favorites.
 */
public class ScreenPage extends Header {

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_page);

        Toolbar toolbar = findViewById(R.id.toolbars);
        setSupportActionBar(toolbar);

        query = findViewById(R.id.query);
        LinearLayout adView = findViewById(R.id.adsSupport);
        adSakti.smartBanner(adView);
        adSakti.getInterstitial();

        searchButton(R.id.search_video, "video");
        searchButton(R.id.search_playlist, "playlist");
        searchButton(R.id.search_channel, "channel");

        findViewById(R.id.favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ScreenPage.this, Favorites.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
    }

    private void searchButton(int id, final String type) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("query", query.getText().toString().trim());
                bundle.putString("type", type);

                FragmentsSearch fragment = new FragmentsSearch();
                fragment.setArguments(bundle);
                fragment.setAdSakti(adSakti);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
            }
        });
    }
}
