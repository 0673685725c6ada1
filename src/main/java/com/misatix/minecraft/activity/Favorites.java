/*
 * Shows the saved favorites in a vertical list under a toolbar with an up arrow. When the device
 * is offline it only shows OfflineDialog, whose exit callback calls exit(). When online it first
 * sets up the banner and interstitial on the inherited adSakti, then attaches a FavoriteAdapter
 * built from FavoriteSQL and SmartUtils. The up arrow and the back key take the same path:
 * showInterstitial() is tried first, and the activity closes with a slide animation only when that
 * call returns false.
 */
package com.misatix.minecraft.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.misatix.minecraft.R;
import com.misatix.minecraft.adapter.FavoriteAdapter;
import com.misatix.minecraft.dialog.OfflineDialog;
import com.misatix.minecraft.network.UtilsNetwork;
import com.misatix.minecraft.sql.FavoriteSQL;
import com.misatix.minecraft.utils.SmartUtils;

public class Favorites extends Header{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);

        Toolbar toolbar = findViewById(R.id.toolbars);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        UtilsNetwork netUtils = new UtilsNetwork(this);
        FavoriteSQL favoriteDB = new FavoriteSQL(this);
        SmartUtils smartUtils = new SmartUtils(this);

        LinearLayout adView = findViewById(R.id.adsSupport);

        RecyclerView recyclerView = findViewById(R.id.recyclerViews);

        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        OfflineDialog dialogOffline = new OfflineDialog(this, new OfflineDialog.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // In the offline branch no adapter is set, so the list stays empty behind the dialog.
        if(!netUtils.isOnline()){
            dialogOffline.show();
        }else{
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            FavoriteAdapter adapterFavorite = new FavoriteAdapter(this, adSakti, favoriteDB, smartUtils);
            recyclerView.setAdapter(adapterFavorite);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item is handled here, and it always reports the event as consumed; other
        // items defer to the superclass result.
        boolean boleh = true;

        switch (item.getItemId()){
            case android.R.id.home:
                // A true return leaves the activity open, so closing is left to whatever follows
                // the interstitial.
                boolean dialogShow = adSakti.showInterstitial();
                if(!dialogShow){
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                break;
            default:
                boleh = super.onOptionsItemSelected(item);
        }

        return boleh;
    }

    @Override
    public void onBackPressed() {

        // The superclass onBackPressed is never called, so closing happens only through the
        // finish() below.
        boolean dialogShow = adSakti.showInterstitial();
        if(!dialogShow){
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
