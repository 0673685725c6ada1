/*
 * Subclasses the library FloatingActionButton under the app's package; the constructors cover
 * creation from code and inflation from XML with attributes.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionButton;

/** A button of the floating option menu. */
public class FloatingActionButtonUtil extends FloatingActionButton {

    public FloatingActionButtonUtil(Context context) {
        super(context);
    }

    public FloatingActionButtonUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
