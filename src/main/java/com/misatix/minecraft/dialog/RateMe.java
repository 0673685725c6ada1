package com.misatix.minecraft.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.misatix.minecraft.R;

/**
 * Counts its calls and every fifth time asks the user to rate the app in the store.
 */
public class RateMe {

    public RateMe(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("rate_me", Context.MODE_PRIVATE);
        int count = preferences.getInt("count", 0) + 1;
        preferences.edit().putInt("count", count).apply();

        if (count % 5 == 0) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                // No store app on the device: nothing to open.
                            }
                        }
                    })
                    .setNegativeButton(R.string.rate_no, null)
                    .show();
        }
    }
}
