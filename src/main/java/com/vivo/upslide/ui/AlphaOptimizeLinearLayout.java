/*
 * Linear layout that takes alpha changes without an offscreen layer; its constructors chain to the
 * four-argument super constructor.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AlphaOptimizeLinearLayout extends LinearLayout {
    public AlphaOptimizeLinearLayout(Context context) {
        this(context, null);
    }

    public AlphaOptimizeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaOptimizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AlphaOptimizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reporting no overlapping content lets the framework fade the whole group without first
        // rendering it to a buffer.
        return false;
    }
}
