/*
 * Loads drawables through AppCompatResources, which can also inflate vector drawables on API
 * levels without native support for them.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

/** Loads a drawable, vector or not, on every API level. */
public class Vector {

    public Drawable getDrawable(Context context, Resources resources, int id) {
        return AppCompatResources.getDrawable(context, id);
    }
}
