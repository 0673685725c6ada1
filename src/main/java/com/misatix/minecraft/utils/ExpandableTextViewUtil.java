/*
 * Subclasses ExpandableTextView under the app's package; the two constructors cover creation from
 * code and inflation from XML with attributes.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.util.AttributeSet;

import at.blogc.android.views.ExpandableTextView;

/** A text view that expands and collapses. */
public class ExpandableTextViewUtil extends ExpandableTextView {

    public ExpandableTextViewUtil(Context context) {
        super(context);
    }

    public ExpandableTextViewUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
