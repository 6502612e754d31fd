package com.vivo.upslide.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.vivo.content.ImageUtil;

/**
 * Icon相关的工具类
 */
public class IconBitmapUtils {

    /**
     * Picks the ImageUtil overload by drawSputnik: true uses the four-argument form with a
     * trailing true, false uses the three-argument form.
     */
    public static Bitmap createIconBitmap2(Context context, Drawable d, Resources resources, int thumbnailSize, boolean drawSputnik) {
        return drawSputnik ? ImageUtil.getInstance(context).createIconBitmap(d, resources, thumbnailSize, true) :
                    ImageUtil.getInstance(context).createIconBitmap(d, resources, thumbnailSize);
    }

    public static Bitmap createRedrawIconBitmap2(Context context, Drawable icon, boolean needCropAdaptive) {
        return needCropAdaptive ? ImageUtil.getInstance(context).createRedrawIconBitmap(icon, true) :
            ImageUtil.getInstance(context).createRedrawIconBitmap(icon);
    }

    /**
     * Replaces near-white border pixels (every channel checked against 245) with opaque black
     * (0xFF000000).
     */
    public static Bitmap trimBorder(Bitmap bitmap) {
        int borderEdgeColor = 0xFF000000;
        int decisionWhiteColor = 245;
        return trimBorderColor(decisionWhiteColor,borderEdgeColor, bitmap);
    }

    /**
     * Scans every row from both ends toward the middle, then every column from top and bottom. A
     * near-white pixel is replaced only when its inward neighbour is also near-white. Only row
     * replacements are counted, and a new bitmap is built only when that count exceeds (w + h) /
     * 2. For a 100x100 icon, more than 100 row replacements are needed; otherwise the input bitmap
     * is returned untouched.
     */
    public static Bitmap trimBorderColor(int decisionWhiteColor,int borderEdgeColor,Bitmap bitmap){
        int result = 0;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int tmpw = (w + h)/2;//tmpw：取w、h之和的一半作为阈值，若替换的像素点大于这个阈值则说明是白边
        long startTime = System.currentTimeMillis();
        try {
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for(int y = 0; y < h; y++) {
                boolean missARSign = false;
                boolean missSASign = false;
                for(int x = 0; x < w; x++) {
                    // w - x > x keeps x below w / 2, so the left scan stays in the left half and
                    // position + 1 stays in the same row. For w = 5, x runs 0, 1, 2.
                    if (!missARSign && w - x > x) {//限定宽高，防止越出数组
                        int position = y * w + x;
                        int pix = pixels[position];
                        int a = Color.alpha(pix);
                        if(ColorUtils.isAllChannelsAtLeast(pix, decisionWhiteColor)) {
                            if(ColorUtils.isAllChannelsAtLeast(pixels[position + 1], decisionWhiteColor)) {
                                pixels[position] = borderEdgeColor;//边缘设置为指定颜色
                                result ++;
                            }
                        }
                        // This side stops after the first pixel with non-zero alpha. That pixel is
                        // still checked before the side stops.
                        missARSign = a != 0 ;
                    }
                    if (!missSASign && w - x > x) {//右侧
                        int position = y * w +(w - 1 - x);
                        int pix = pixels[position];
                        int a = Color.alpha(pix);

                        if(ColorUtils.isAllChannelsAtLeast(pix, decisionWhiteColor)) {
                            if(ColorUtils.isAllChannelsAtLeast(pixels[position - 1], decisionWhiteColor)) {
                                pixels[position] = borderEdgeColor;//边缘设置为指定颜色
                                result ++;
                            }
                        }

                        missSASign = a != 0 ;
                    }
                    // Once both sides have reached visible content, the middle of the row is left
                    // as is.
                    if (missSASign && missARSign) {
                        break;
                    }
                }
            }

            // The column pass writes into pixels but never increments result, so it cannot by
            // itself trigger the new bitmap.
            for(int x = 0; x < w; x++) {
                boolean missARSign = false;
                boolean missSASign = false;
                for(int y = 0; y < h; y++) {
                    if (!missSASign && h - y > y) {//顶部
                        int position = y * w + x;
                        int pix = pixels[position];
                        int a = Color.alpha(pix);

                        if(ColorUtils.isAllChannelsAtLeast(pix, decisionWhiteColor)) {
                            if(ColorUtils.isAllChannelsAtLeast(pixels[position + w], decisionWhiteColor)) {
                                pixels[position] = borderEdgeColor;//边缘设置为指定颜色
                            }
                        }

                        missSASign = a != 0 ;
                    }
                    if (!missARSign && h - y > y) {//限定宽高，防止越出数组
                        int position = (h - y - 1) * w + x;
                        int pix = pixels[position];
                        int a = Color.alpha(pix);
                        if(ColorUtils.isAllChannelsAtLeast(pix, decisionWhiteColor)) {
                            if(ColorUtils.isAllChannelsAtLeast(pixels[position - w], decisionWhiteColor)) {
                                pixels[position] = borderEdgeColor;//边缘设置为指定颜色
                            }
                        }
                        missARSign = a != 0 ;
                    }

                    if (missSASign && missARSign) {
                        break;
                    }

                }
            }
            // Below the threshold, edits in pixels are discarded and the original bitmap is
            // returned.
            if(result > tmpw) {
                bitmap = Bitmap.createBitmap(pixels, w, h, bitmap.getConfig());
            }
        } catch (Exception e) {
            UpSlideLog.logInfo("ImageUtilProxy","handle error");
            return bitmap;
        }
        UpSlideLog.logInfo("ImageUtilProxy", "cost: " + (System.currentTimeMillis() - startTime));
        return bitmap;
    }
}
