/*
 * A GridLayout with corners clipped to a rounded outline and two horizontal divider lines drawn
 * across it. setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default. The
 * divider insets and Y positions come from dimension resources read on every draw, and each line
 * runs from startX to the width minus endX, so it follows width changes. The outline provider
 * reads the view's current size whenever the outline is queried, with the corner radius read once
 * in the constructor.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.GridLayout;

import com.vivo.upslide.R;

public class ShownAreaCustomView extends GridLayout {
    private Paint dividerPaint;
    private Context context;
    private int cornerRadius;

    public ShownAreaCustomView(Context context) {
        this(context, null);
    }

    public ShownAreaCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ShownAreaCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ShownAreaCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        this.context = context;
        dividerPaint = new Paint();
        dividerPaint.setColor(0xffede9e9);
        dividerPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_height));
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.upslide_switcher_order_corner_radius);
        applyOutline();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int startX = context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_start_X);
        int endX = context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_end_X);
        int height1Y = context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_Y_1);
        int height2Y = context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_Y_2);
        canvas.drawLine(startX, height1Y,
                getWidth() - endX, height1Y, dividerPaint);
        canvas.drawLine(startX, height2Y,
                getWidth() - endX, height2Y, dividerPaint);
    }

    public void applyOutline() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
    }
}
