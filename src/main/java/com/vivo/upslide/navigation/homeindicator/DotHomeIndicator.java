/*
 * Supplies the dot-shaped drawables for the start, center and end slots. It fills the shared white
 * and dark arrays, which the base constructor then turns into its three items. The factory uses it
 * for mode 11 when the custom gesture navigation is off.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;

import com.vivo.upslide.R;

public class DotHomeIndicator extends IndicatorStyle {
    public DotHomeIndicator(Context context) {
        super(context);
    }

    @Override
    protected void loadDrawables() {
        // This runs from the base constructor before any subclass code, so it may use only the
        // inherited context. The second index picks the start, center or end item. The two rows
        // become the two drawable choices handed to that item.
        whiteDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_white_v);
        whiteDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_white_v);
        whiteDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_white_v);
        whiteDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_white_h);
        whiteDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_white_h);
        whiteDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_white_h);
        darkDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_dark_v);
        darkDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_dark_v);
        darkDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_dark_v);
        darkDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_dark_h);
        darkDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_dark_h);
        darkDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_dark_h);
    }
}
