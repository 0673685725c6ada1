/*
 * Subclasses the library FloatingActionMenu under the app's package; the constructors cover
 * creation from code and inflation from XML with attributes.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionMenu;

/** The option menu of floating buttons. */
public class FloatingActionMenuUtil extends FloatingActionMenu {

    public FloatingActionMenuUtil(Context context) {
        super(context);
    }

    public FloatingActionMenuUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
