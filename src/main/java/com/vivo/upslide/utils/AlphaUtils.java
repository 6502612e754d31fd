/*
 * Maps a mode code to an alpha value in the 0–255 range: 0 gives 20, 2 gives 130, 3 gives 255, and
 * any other code, 1 included, gives 114.
 */
package com.vivo.upslide.utils;

public class AlphaUtils {


    /**
     * 获取透明度的值。
     *
     * @param darkMode 透明度类型
     * @return 透明度的值
     */
    public static int getAlpha(int darkMode) {
        int defAlpha = 114;
        switch (darkMode) {
            case 0:
                defAlpha = 20;
                break;
            case 2:
                defAlpha = 130;
                break;
            case 3:
                defAlpha = 255;
                break;
            default:
                break;
        }
        return defAlpha;
    }
}
