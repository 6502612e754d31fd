/*
 * Estimates a bitmap's brightness from a weighted sum of its red, green and blue channels, reading
 * every second pixel in each direction, and calls the bitmap light when that average is at least
 * 178.
 */
package com.vivo.upslide.utils;

import android.graphics.Bitmap;

/**
 * 图片工具。
 */
public class BitmapUtils {

    public static int getAverageGray(Bitmap bmp) {
        long graySum = 0;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int step = 2;

        if (bmp != null) {
            // A step of 2 on both axes reads about a quarter of the pixels: in a 4x4 bitmap only
            // (0,0), (0,2), (2,0) and (2,2).
            for (int i = 0; i < width; i += step) {
                for (int j = 0; j < height; j += step) {
                    int color = bmp.getPixel(i, j);
                    int r = getRed(color);
                    int g = getGreen(color);
                    // 计算灰度
                    graySum += (long) (getBlue(color) * 114 + (r * 229 + g * 587));
                }
            }
        }

        // The sum is a long, and the integer division by width * height * 250 truncates toward
        // zero.
        int avg = (int) (graySum / (width * height * 250));
        return avg;
    }

    private static int getRed(int color) {
        // Shifting and masking with 0xFF pulls out one 8-bit channel; for 0xFF336699 red is 0x33 =
        // 51, green 0x66 = 102, blue 0x99 = 153.
        return (color >> 16) & 0x00FF;
    }

    private static int getGreen(int color) {
        return (color >> 8) & 0x00FF;
    }

    private static int getBlue(int color) {
        return (color) & 0x00FF;
    }

    public static boolean isLightBitmap(Bitmap bmp) {
        final String TAG = "BitmapUtils";
        int gray = getAverageGray(bmp);
        int middleGray = 178;
        boolean isLight = true;
        // Values from 0 to 177 count as dark and 178 or more as light; the outcome is logged with
        // the gray value.
        if (gray < middleGray) {
            isLight = false;
        }
        UpSlideLog.logInfo(TAG, " grayVale: " + gray + " result: " + isLight);
        return isLight;
    }

}
