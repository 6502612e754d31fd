/*
 * Supplies line drawables for the custom gesture navigation, where the factory uses it for modes
 * other than 11 and 12. It fills the shared white and dark arrays that the base constructor turns
 * into the start, center and end items.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;

import com.vivo.upslide.R;

public class LongLineHomeIndicator extends IndicatorStyle {
    public LongLineHomeIndicator(Context context) {
        super(context);
    }

    @Override
    protected void loadDrawables() {
        // Row 0 is the same set LineHomeIndicator loads. Only row 1 differs, taking the _long
        // variants, so the two styles match wherever an item draws from row 0.
        whiteDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_white_v);
        whiteDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_white_v);
        whiteDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_white_v);
        whiteDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_white_v_long);
        whiteDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_white_v_long);
        whiteDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_white_v_long);
        darkDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_dark_v);
        darkDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_dark_v);
        darkDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_dark_v);
        darkDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_dark_v_long);
        darkDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_dark_v_long);
        darkDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_dark_v_long);
    }
}
