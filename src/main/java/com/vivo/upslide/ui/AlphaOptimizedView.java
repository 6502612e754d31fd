/*
 * Plain view that reports no overlapping rendering, so fading it needs no extra layer.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AlphaOptimizedView extends View {
    public AlphaOptimizedView(Context context) {
        super(context);
    }

    public AlphaOptimizedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaOptimizedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
