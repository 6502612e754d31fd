/*
 * Answers device and package questions for the rest of the app. Build-level switches such as car
 * mode, demo mode, RAM size and file-based encryption come from system properties that are read
 * once when the class loads. Package queries all go through getPackageInfo: isPackageInstalled
 * tests its result for null, and getVersionCode builds on it. The is*New checks compare that
 * version code against fixed thresholds. isUserLocked keeps an unlocked result in static state so
 * that later calls skip UserManager, and a few small helpers cover layout direction, dp conversion
 * and text locale.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class DeviceUtils {
    /**
     * These properties are static and read at class initialization, so a property changed later is
     * not seen by this process.
     */
    private static final String carModeSupport = SystemProperties.get("persist.vivo.carmode.support", "0");
    private static final String joviCarModeSupport = SystemProperties.get("persist.vivo.jovicarmode.support", "0");
    private static final String opDm = SystemProperties.get("ro.vivo.op.dm", "");
    /**
     * Defaults to "4" when the property is absent, so isRamNotTwoGb returns true on devices that
     * lack it.
     */
    private static final String ramSize = SystemProperties.get("ro.vivo.project.ramsize", "4");

    private static final String cryptoType = SystemProperties.get("ro.crypto.type", "unknow");
    private static final String demoMode = SystemProperties.get("ro.device.demo", "0");

    /**
     * True only when ro.crypto.type is exactly "file"; with the "unknow" default, isUserLocked
     * always reports false.
     */
    private static boolean fileEncrypted = "file".equals(cryptoType);
    /**
     * Only queried while false and then set from UserManager, so it either stays false or becomes
     * true; once true, isUserLocked no longer asks UserManager.
     */
    private static boolean userKeyUnlocked = false;

    public static boolean isPackageInstalled(Context context, String packagename) {
        return getPackageInfo(context, packagename) != null;
    }

    public static boolean isRamNotTwoGb() {
        return !"2".equals(ramSize);
    }

    /**
     * A missing package gives a version code of -1, which fails this test and every other version
     * threshold in this class.
     */
    public static boolean isUpnpServerNew(Context context) {
        return getVersionCode(context, "com.vivo.upnpserver") >= 1000;
    }


    public static boolean isFloatingBallNew(Context context) {
        return getVersionCode(context, "com.vivo.floatingball") >= 2000;
    }

    /**
     * True only for "0" or "6"; the empty default gives false.
     */
    public static boolean isOpDmStandard() {
        return "0".equals(opDm) || "6".equals(opDm);
    }


    /**
     * If UserManager is unavailable, userKeyUnlocked stays false and the user is reported as
     * locked.
     */
    public static boolean isUserLocked(Context context) {
        if (fileEncrypted && !userKeyUnlocked) {
            UserManager um = context.getSystemService(UserManager.class);
            if (um != null) {
                userKeyUnlocked = um.isUserUnlocked();
            }
            UpSlideLog.logDebug("isFbeUserLocked", "userKeyUnlocked = " + userKeyUnlocked);
            return !userKeyUnlocked;
        } else {
            return false;
        }
    }

    public static boolean isNotesNew(Context context) {
        return getVersionCode(context, "com.android.notes") >= 5000;
    }

    /**
     * Returns null and logs a warning when the package is not installed; flags 0 request no extra
     * package details.
     */
    public static PackageInfo getPackageInfo(Context context, String packagename) {
        PackageInfo pi = null;
        PackageManager pm = context.getPackageManager();
        try {
            pi = pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            UpSlideLog.logWarn("UpSlideUtils", "check PackageInfo, error = " + packagename);
        }
        return pi;
    }


    /**
     * Returns -1 for a missing package, so a check like ">= 1000" is false. For example, a version
     * code of 1200 passes isUpnpServerNew but fails isFloatingBallNew, which needs 2000.
     */
    public static int getVersionCode(Context context, String packname) {
        PackageInfo pi = getPackageInfo(context, packname);
        if (pi == null) {
            UpSlideLog.logWarn("UpSlideUtils", " PackageInfo:" + packname + "is null");
            return -1;
        }

        int v = pi.versionCode;
        UpSlideLog.logDebug("UpSlideUtils", "pkgname" + packname + ",version = " + v);

        return v;

    }

    /**
     * Returns false for a null context, a missing package, a package with no metadata bundle (the
     * null metaData throws and is caught) or an absent key, since Bundle.getBoolean defaults to
     * false.
     */
    public static boolean isMetaDataEnabled(Context context, String packagename, String metaDataKey) {
        boolean isSupport = false;
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                UpSlideLog.logError("UpSlideUtils", packagename + "isSupport" + metaDataKey + ",appInfo error, e = " + e);
            }
            if (appInfo != null) {
                try {
                    isSupport = appInfo.metaData.getBoolean(metaDataKey);
                    UpSlideLog.logInfo("UpSlideUtils", metaDataKey + "isSupport = " + isSupport);
                } catch (Exception e) {
                    UpSlideLog.logError("UpSlideUtils", packagename + "isSupport" + metaDataKey + ", meteData error, e = " + e);
                    isSupport = false;
                }
            }
        }
        return isSupport;
    }

    public static boolean isVtouchSlideSupported(Context context) {
        boolean vtouchSlideSupport = isMetaDataEnabled(context, "com.vivo.vtouch", "vivo.vtouch.suport.slidecontrol.start");
        return vtouchSlideSupport;
    }

    public static boolean isCarModeSupported() {
        return "1".equals(carModeSupport);
    }

    public static boolean isJoviCarModeSupported() {
        return "1".equals(joviCarModeSupport);
    }

    /**
     * Compares only the language code, so every zh region counts as Chinese.
     */
    public static boolean isChineseLocale() {
        return TextUtils.equals("zh", Locale.getDefault().getLanguage());
    }

    public static boolean isDemoDevice() {
        return "1".equals(demoMode);
    }

    /**
     * Prefers the resource configuration's direction; when res is null, it falls back to the
     * default locale's direction.
     */
    public static boolean isRtl(Resources res) {
        if (res != null) {
            return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5, which truncates to 28. The density comes from system resources, not a caller's context.
     */
    public static int dpToPx(float dp) {
        return (int) (0.5f + dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Sets the locale only when it differs from the view's current one; any exception is printed
     * and swallowed.
     */
    public static void fixTextLocale(TextView tv) {
        try {
            Locale l = Locale.getDefault();
            if (l != null && !l.equals(tv.getTextLocale())) {
                tv.setTextLocale(l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the cached fields above, this property is read on every call.
     */
    public static boolean isPhoneLockEnabled() {
        return "1".equals(SystemProperties.get("ro.vivo.phonelock.enabled", "0"));
    }
}
