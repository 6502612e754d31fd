/*
 * A LinearLayout root that turns off clipping to its padding and to child bounds at construction.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UpSlideContentRootLayout extends LinearLayout {
    public UpSlideContentRootLayout(Context context) {
        this(context, null);
    }

    public UpSlideContentRootLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        // 允许子视图绘制超出自身边界
        setClipChildren(false);
    }
}
