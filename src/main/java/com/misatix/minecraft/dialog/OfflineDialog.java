package com.misatix.minecraft.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.misatix.minecraft.R;

/**
 * Says there is no connection; its one button calls onExit().
 */
public class OfflineDialog {

    public interface OfflineListener {
        void onExit();
    }

    private final AlertDialog dialog;

    public OfflineDialog(Activity activity, final OfflineListener listener) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.offline_title)
                .setMessage(R.string.offline_message)
                .setCancelable(false)
                .setPositiveButton(R.string.offline_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
