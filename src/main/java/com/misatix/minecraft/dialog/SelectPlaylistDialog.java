package com.misatix.minecraft.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.misatix.minecraft.R;
import com.misatix.minecraft.sql.MainPlayListSQL;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Picks a stored playlist, or creates one by name, and hands its id to the listener.
 */
public class SelectPlaylistDialog {

    public interface SelectListener {
        void onSelect(int id);
    }

    private final Context context;
    private SelectListener listener;

    public SelectPlaylistDialog(Context context) {
        this.context = context;
    }

    public void SelectListener(SelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        final MainPlayListSQL mainPlayListDB = new MainPlayListSQL(context);
        final ArrayList<JSONObject> playlists = mainPlayListDB.list();
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).optString("name");
        }

        final EditText name = new EditText(context);
        name.setHint(R.string.new_playlist);
        name.setSingleLine(true);

        new AlertDialog.Builder(context)
                .setTitle(R.string.select_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelect(playlists.get(which).optInt("id"));
                    }
                })
                .setView(name)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = name.getText().toString().trim();
                        if (!text.isEmpty()) {
                            int id = mainPlayListDB.create(text);
                            if (id != -1) {
                                listener.onSelect(id);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
