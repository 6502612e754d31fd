package com.vivo.common.brightmapping;

import android.content.Context;

/**
 * Stand-in for the vendor ROM's brightness mapping (com.vivo.common.brightmapping.BrightMapping).
 * The device maps a finer slider range onto the 1..255 brightness setting along a square curve, so
 * the low end of the slider moves the brightness in small steps.
 */
public class BrightMapping {

    private static final int PROGRESS_MIN = 0;
    private static final int PROGRESS_MAX = 2047;
    private static final int SETTING_MIN = 1;
    private static final int SETTING_MAX = 255;

    public BrightMapping(Context context) {
    }

    public boolean isNeedBrightMapping() {
        return true;
    }

    public int getBrightProgressMin() {
        return PROGRESS_MIN;
    }

    public int getBrightProgressMax() {
        return PROGRESS_MAX;
    }

    public int progressMappingToSetting(int progress) {
        double x = (double) (clamp(progress, PROGRESS_MIN, PROGRESS_MAX) - PROGRESS_MIN)
                / (PROGRESS_MAX - PROGRESS_MIN);
        return SETTING_MIN + (int) Math.round(x * x * (SETTING_MAX - SETTING_MIN));
    }

    public int settingMappingToProgress(int setting) {
        double y = (double) (clamp(setting, SETTING_MIN, SETTING_MAX) - SETTING_MIN)
                / (SETTING_MAX - SETTING_MIN);
        return PROGRESS_MIN + (int) Math.round(Math.sqrt(y) * (PROGRESS_MAX - PROGRESS_MIN));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
