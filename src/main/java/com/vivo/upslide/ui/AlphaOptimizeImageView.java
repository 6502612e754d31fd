/*
 * Image view whose alpha changes are drawn without an offscreen layer; every constructor chains
 * down to the four-argument super constructor.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlphaOptimizeImageView extends ImageView {
    public AlphaOptimizeImageView(Context context) {
        this(context, null);
    }

    public AlphaOptimizeImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaOptimizeImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AlphaOptimizeImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Tells the framework the content never overlaps itself, so alpha is applied while drawing
        // instead of through a separate layer.
        return false;
    }
}
