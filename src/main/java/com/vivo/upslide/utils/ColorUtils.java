/*
 * Small helpers that read the RGB channels of an ARGB color int: a luma-weighted gray level,
 * threshold tests on gray or on each channel, and forcing alpha to fully opaque.
 */
package com.vivo.upslide.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * 取色值的平均灰度值
     */
    public static int getGrayscale(int color) {
        // The weights add up to 1, so the result stays within 0–255; the cast truncates, so pure
        // red 255 gives 76.245 and then 76.
        return (int) (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f);
    }

    /**
     * 平均灰度值是否不小于阈值
     */
    public static boolean isGrayAtLeast(int color, int threshold) {
        return getGrayscale(color) >= threshold;
    }

    /**
     * 将透明色值改为不透明色值
     */
    public static int toOpaqueColor(int color) {
        // OR-ing sets the alpha byte to FF and keeps RGB: 0x80336699 becomes 0xFF336699.
        return 0xFF000000 | color;
    }

    /**
     * 每个通道值必须不小于阈值
     */
    public static boolean isAllChannelsAtLeast(int color, int threshold) {
        return (Color.red(color) >= threshold) &&
                (Color.green(color) >= threshold) &&
                (Color.blue(color) >= threshold);
    }
}
