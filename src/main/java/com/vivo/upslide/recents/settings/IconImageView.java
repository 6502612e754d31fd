/*
 * Draws like an ImageView, but catches any exception thrown by the normal drawing and logs it, so
 * the draw pass does not fail.
 */
package com.vivo.upslide.recents.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vivo.upslide.utils.UpSlideLog;

public class IconImageView extends ImageView {
    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // Every exception gets the same log message, whatever its cause.
            UpSlideLog.logInfo("IconImageView",
                    "MyImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
        }
    }
}
