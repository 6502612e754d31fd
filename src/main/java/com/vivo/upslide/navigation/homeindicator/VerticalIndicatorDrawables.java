/*
 * Fills the two-by-three white and dark drawable tables inherited from IndicatorStyle with the _v
 * resources. Row 0 gets the plain variants and row 1 the _long ones; columns 0, 1 and 2 hold the
 * left, center and right dots.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;

import com.vivo.upslide.R;

public class VerticalIndicatorDrawables extends IndicatorStyle {

    public VerticalIndicatorDrawables(Context context) {
        super(context);
    }

    @Override
    protected void loadDrawables() {
        whiteDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_white_v);
        whiteDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_white_v);
        whiteDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_white_v);

        whiteDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_white_v_long);
        whiteDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_white_v_long);
        whiteDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_white_v_long);

        darkDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_dark_v);
        darkDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_dark_v);
        darkDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_dark_v);

        darkDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_dot_left_dark_v_long);
        darkDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_dot_center_dark_v_long);
        darkDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_dot_right_dark_v_long);
    }

}
