/*
 * Supplies the plain line drawables for the three slots, in white and dark sets, for the base
 * style to build its items from. The factory uses it outside the custom gesture navigation for
 * modes other than 11 and 12.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;

import com.vivo.upslide.R;

public class LineHomeIndicator extends IndicatorStyle {
    public LineHomeIndicator(Context context) {
        super(context);
    }

    @Override
    protected void loadDrawables() {
        // This is called from the base constructor. Row 0 takes the _v resources and row 1 the _h
        // ones, and every item receives both rows and chooses between them itself.
        whiteDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_white_v);
        whiteDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_white_v);
        whiteDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_white_v);
        whiteDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_white_h);
        whiteDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_white_h);
        whiteDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_white_h);
        darkDrawables[0][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_dark_v);
        darkDrawables[0][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_dark_v);
        darkDrawables[0][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_dark_v);
        darkDrawables[1][0] = context.getDrawable(R.drawable.vivo_indicator_left_line_dark_h);
        darkDrawables[1][1] = context.getDrawable(R.drawable.vivo_indicator_center_line_dark_h);
        darkDrawables[1][2] = context.getDrawable(R.drawable.vivo_indicator_right_line_dark_h);
    }
}
