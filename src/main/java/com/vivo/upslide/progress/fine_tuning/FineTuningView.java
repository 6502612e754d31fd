/*
 * A RelativeLayout for the fine-tuning area that can be inflated from XML; the two-argument
 * constructor passes a default style attribute of 0, and touch interception is left to
 * RelativeLayout's own decision.
 */
package com.vivo.upslide.progress.fine_tuning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FineTuningView extends RelativeLayout {

    public FineTuningView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FineTuningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
