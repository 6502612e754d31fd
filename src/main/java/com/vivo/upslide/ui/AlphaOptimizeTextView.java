/*
 * Text view that takes alpha changes without an offscreen layer; its constructors chain to the
 * four-argument super constructor.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlphaOptimizeTextView extends TextView {
    public AlphaOptimizeTextView(Context context) {
        this(context, null);
    }

    public AlphaOptimizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaOptimizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AlphaOptimizeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // No overlap is reported, so alpha is applied while the text is drawn, with no extra
        // layer.
        return false;
    }
}
