package com.vivo.content;

import android.content.res.Resources;

/**
 * Stand-in for the vendor ROM's theme query (com.vivo.content.VivoTheme): an icon counts as a
 * system icon when its resource belongs to the framework (package id 0x01).
 */
public class VivoTheme {

    private VivoTheme() {
    }

    public static boolean isSystemIcon(Resources resources, int resId) {
        return (resId >>> 24) == 0x01;
    }
}
