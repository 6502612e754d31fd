/*
 * Maps a Surface rotation constant to a Configuration orientation: 0 and 180 degrees give
 * portrait, 90 and 270 give landscape, and any other value gives undefined.
 */
package com.vivo.upslide.utils;

import android.content.res.Configuration;
import android.view.Surface;

public class OrientationMapper {
    public static int mapOrientation(int rotation) {
        int orientation;
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            default:
                orientation = Configuration.ORIENTATION_UNDEFINED;
        }
        return orientation;
    }
}
