package com.vivo.upslide.utils;

import android.content.res.Resources;

/**
 * The screen's rounded-corner radii (framework dimens), which task thumbnails follow.
 */
public class CornerRadiusUtils {

    public static boolean hasCustomRadius() {
        return getUpRadius() > 0 || getDownRadius() > 0;
    }

    public static int getUpRadius() {
        return getDimen(com.android.internal.R.dimen.rounded_corner_radius_top);
    }

    public static int getDownRadius() {
        return getDimen(com.android.internal.R.dimen.rounded_corner_radius_bottom);
    }

    private static int getDimen(int id) {
        try {
            return Resources.getSystem().getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }
}
