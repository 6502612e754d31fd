package com.vivo.upslide.utils;

import android.content.Context;
import android.graphics.Point;

import com.vivo.upslide.multidisplay.DisplayUtils;

/**
 * 异形屏Util
 */
public class IrregularScreenUtils {
    /**
     * Before init all flags are false, the sizes are 0 and portraitEarPosition is null.
     */
    private static boolean initialized = false;

    private static boolean mIsRoundScreen = false;
    private static boolean mIsEarScreen = false;
    private static boolean mIsHoleScreen = false;
    private static boolean mIsIrregularScreen = false;

    private static int upRoundRadius = 0;
    private static int dnRoundRadius = 0;
    private static int earUpWidth = 0;
    private static int earDnWidth = 0;
    private static int earHeight = 0;
    private static Point portraitEarPosition = null;

    private static Context appContext;

    /**
     * initFeature must run first: initFeatureParameters reads sizes only when isIrregularScreen,
     * which depends on the ear and hole flags set by it.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        initFeature();
        initFeatureParameters();
    }

    private static void initFeatureParameters() {
        if (isIrregularScreen()) {
            try {
                // Method names are looked up by reflection, so they must match the platform
                // spelling exactly, including "Raidus".
                Class FtDeviceInfoClazz = ReflectUtils.loadClass("android.util.FtDeviceInfo");
                upRoundRadius = (int) ReflectUtils.invokeStaticMethod(FtDeviceInfoClazz, "getUpRoundRaidus", new Class<?>[] { Context.class }, new Object[] { appContext });
                dnRoundRadius = (int) ReflectUtils.invokeStaticMethod(FtDeviceInfoClazz, "getDnRoundRaidus", new Class<?>[] { Context.class }, new Object[] { appContext });
                earUpWidth = (int) ReflectUtils.invokeStaticMethod(FtDeviceInfoClazz, "getEarUpWidth", new Class<?>[] { Context.class }, new Object[] { appContext });
                earDnWidth = (int) ReflectUtils.invokeStaticMethod(FtDeviceInfoClazz, "getEarDnWidth", new Class<?>[] { Context.class }, new Object[] { appContext });
                earHeight = (int) ReflectUtils.invokeStaticMethod(FtDeviceInfoClazz, "getEarHeight", new Class<?>[] { Context.class }, new Object[] { appContext });
                portraitEarPosition = (Point) ReflectUtils.invokeStaticMethod(FtDeviceInfoClazz, "getPortraitEarPosition", new Class<?>[] { Context.class }, new Object[] { appContext });
            } catch (Exception e) {
                UpSlideLog.logInfo("IrregularScreenUtils", "initFeatureParameters error " + e.toString());
            }
        }
        UpSlideLog.logInfo("IrregularScreenUtils", "initFeatureParameters: " +
                ", mUpRoundRaidus= " + upRoundRadius +
                ", mDnRoundRaidus= " + dnRoundRadius +
                ", mEarUpWidth= " + earUpWidth +
                ", mEarDnWidth= " + earDnWidth +
                ", mEarHeight= " + earHeight +
                ", mPortraitEarPosition= " + portraitEarPosition);
    }


    private static void initFeature() {
        int featureEarPhoneMask = 0;
        int featureRoundPhoneMask = 0;

        try {
            Class SystemPropertyClazz = ReflectUtils.loadClass("android.util.FtFeature");
            featureEarPhoneMask = (int) ReflectUtils.getStaticField(SystemPropertyClazz, "FEATURE_EAR_PHONE_MASK");
            featureRoundPhoneMask = (int) ReflectUtils.getStaticField(SystemPropertyClazz, "FEATURE_ROUND_PHONE_MASK");

            // A zero mask is not queried, so the matching flag stays false.
            if (featureEarPhoneMask != 0) {
                mIsEarScreen = (boolean) ReflectUtils.invokeStaticMethod(SystemPropertyClazz, "isFeatureSupport",
                        new Class<?>[] {int.class}, new Object[] { featureEarPhoneMask });
            }

            if (featureRoundPhoneMask != 0) {
                mIsRoundScreen = (boolean) ReflectUtils.invokeStaticMethod(SystemPropertyClazz, "isFeatureSupport",
                        new Class<?>[] {int.class}, new Object[] { featureRoundPhoneMask });
            }

            // Hole screens are queried through the String overload by feature name.
            mIsHoleScreen = (boolean) ReflectUtils.invokeStaticMethod(SystemPropertyClazz, "isFeatureSupport",
                    new Class<?>[] {String.class}, new Object[] { "vivo.hardware.holescreen" });
        } catch (Exception e) {
            UpSlideLog.logInfo("IrregularScreenUtils", "initFeature error " + e.toString());
        }
        UpSlideLog.logInfo("IrregularScreenUtils", "initFeature: " +
                "featureEarPhoneMask= " + Integer.toHexString(featureEarPhoneMask) +
                ", featureRoundPhoneMask=" + Integer.toHexString(featureRoundPhoneMask) +
                ", mIsEarScreen = " + mIsEarScreen +
                ", mIsRoundScreen = " + mIsRoundScreen +
                ", mIsHoleScreen = " + mIsHoleScreen);
        // Set even when reflection failed, so checkIrregularScreen does not retry initFeature.
        initialized = true;
    }

    public static boolean isEarScreen() {
        return mIsEarScreen;
    }

    public static boolean isRoundScreen() {
        return mIsRoundScreen;
    }

    /**
     * 判断是否为异形屏：
     * displayFrameMetricsCompat为true且已初始化时，屏幕长宽比大于2:1、耳朵屏或打孔屏，满足任何一个就返回true；
     * 否则耳朵屏、圆角屏或打孔屏，满足任何一个就返回true。
     */
    public static boolean checkIrregularScreen(boolean displayFrameMetricsCompat) {
        // Compat path: an aspect ratio above 2 counts, e.g. 1080x2400 gives 2.22. Round screens
        // are ignored here. With one side 0 the ratio is Infinity (true); with both 0 it is NaN
        // (false).
        if (appContext != null && displayFrameMetricsCompat) {
            float width = getDisplayWidth();
            float height = getDisplayHeight();
            if (Math.max(height, width) / Math.min(height, width) > 2 || mIsEarScreen || mIsHoleScreen) {
                mIsIrregularScreen = true;
            } else {
                mIsIrregularScreen = false;
            }
            return mIsIrregularScreen;
        }

        // Fallback path when init was never called: the feature flags are read lazily.
        if (!initialized) {
            initFeature();
        }
        if (isEarScreen() || isRoundScreen() || mIsHoleScreen) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always takes the compat path once init has set appContext.
     */
    public static boolean isIrregularScreen() {
        return checkIrregularScreen(true);
    }

    public static boolean isHoleScreen() {
        return mIsHoleScreen;
    }

    public static int getUpRoundRadius() {
        return upRoundRadius;
    }

    public static int getDnRoundRadius() {
        return dnRoundRadius;
    }

    public static int getEarHeight() {
        return earHeight;
    }

    /**
     * Returns 0 on non-ear screens, even if earHeight was read.
     */
    public static int getEarHeightIfEar() {
        if (isEarScreen()) {
            return earHeight;
        } else {
            return 0;
        }
    }

    public static int getDisplayWidth() {
        return DisplayUtils.getInstance(appContext).getFocusedDataWidth();
    }

    public static int getDisplayHeight() {
        return DisplayUtils.getInstance(appContext).getFocusedDataHeight();
    }
}
