/*
 * Toggles one loading ImageView: show() makes it visible, and hide() uses GONE so the view also
 * gives up its layout space.
 */
package com.misatix.minecraft.utils;

import android.view.View;
import android.widget.ImageView;

/** Shows and hides a loading indicator view. */
public class LoadingUtil {
    private ImageView view;

    public LoadingUtil(ImageView view) {
        this.view = view;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
