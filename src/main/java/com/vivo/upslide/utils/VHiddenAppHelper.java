/*
 * Reads and sets a per-package hidden state by calling methods on
 * android.app.ApplicationPackageManager. These methods are looked up by reflection once, in the
 * static initializer. The user-aware variants are preferred, and the single-user legacy ones are
 * looked up only when a newer one is missing. Both accessors skip all work when supported is
 * false. isHiddenApp and hideApp both treat state 2 as hidden.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class VHiddenAppHelper {
    private static Method getHiddenAppStateLegacyMethod;
    private static Method setHiddenAppStateLegacyMethod;

    private static Method getHiddenAppStateMethod;
    private static Method setHiddenAppStateMethod;

    /**
     * Starts true and is cleared only when the second lookup block cannot find the class or a
     * needed legacy method.
     */
    private static boolean supported = true;  //默认支持隐藏方式

    static {
        // Failures here are only logged. Because both lookups share one try, a missing setter also
        // leaves the getter unresolved, and the second block then tries the legacy form of each.
        try {
            Class<?> classType = Class.forName("android.app.ApplicationPackageManager");
            setHiddenAppStateMethod = classType.getDeclaredMethod("setVHiddenApplicaiton", String.class, int.class, int.class);
            getHiddenAppStateMethod = classType.getDeclaredMethod("getVHiddenApplicaiton", String.class, int.class);
        } catch (Exception e) {
            UpSlideLog.logError("VHiddenAppHelper", "UserMethod  static error, e = " + e);
        }
        try {
            Class<?> classType = Class.forName("android.app.ApplicationPackageManager");

            // When both newer methods were found, this block looks up nothing and supported stays
            // true.
            if (getHiddenAppStateMethod == null) {
                getHiddenAppStateLegacyMethod = classType.getDeclaredMethod("getVHiddenApplicaiton", String.class);
            }

            if (setHiddenAppStateMethod == null) {
                setHiddenAppStateLegacyMethod = classType.getDeclaredMethod("setVHiddenApplicaiton", String.class, int.class);
            }

        } catch (ClassNotFoundException e) {
            UpSlideLog.logError("VHiddenAppHelper", "static error, e = ClassNotFoundException");
            supported = false;
        } catch (NoSuchMethodException e) {
            UpSlideLog.logError("VHiddenAppHelper", "static error, e = NoSuchMethodException");
            supported = false;
        } catch (Exception e) {
            UpSlideLog.logError("VHiddenAppHelper", "static error, e = " + e);
        }
        UpSlideLog.logInfo("VHiddenAppHelper", "mIsSupportVHiddenApp = " + supported);
    }

    public static boolean isHiddenApp(Context context, String pkg, int userId) {
        return getHiddenAppState(context, pkg, userId) == 2;
    }

    public static int getHiddenAppState(Context context, String pkg, int userId) {
        // The state stays 1 when unsupported, when no method resolved or when invoke fails, so
        // isHiddenApp is then false.
        int state = 1;
        if (supported) {
            try {
                PackageManager apm = context.getPackageManager();
                if (getHiddenAppStateMethod != null) {
                    state = (Integer) getHiddenAppStateMethod.invoke(apm, pkg, userId);
                } else if (getHiddenAppStateLegacyMethod != null) {
                    // The legacy call takes no user id, so userId is ignored on that path.
                    state = (Integer) getHiddenAppStateLegacyMethod.invoke(apm, pkg);
                }
            } catch (Exception e) {
                UpSlideLog.logError("VHiddenAppHelper", "getHiddenAppState error, e = " + e);
            }
        }
        return state;
    }

    public static boolean setHiddenAppState(Context context, String pkg, int state, int userId) {
        // Stays false when unsupported, when no method resolved or when the call throws; a null
        // result fails on unboxing and is caught the same way.
        boolean success = false;
        if (supported) {
            try {
                PackageManager apm = context.getPackageManager();
                if (setHiddenAppStateMethod != null) {
                    success = (Boolean) setHiddenAppStateMethod.invoke(apm, pkg, state, userId);
                } else if (setHiddenAppStateLegacyMethod != null) {
                    success = (Boolean) setHiddenAppStateLegacyMethod.invoke(apm, pkg, state);
                }
            } catch (Exception e) {
                UpSlideLog.logError("VHiddenAppHelper", "setHiddenAppState error, e = " + e);
            }
        }
        return success;
    }

    public static boolean hideApp(Context context, String pkg, int userId) {
        // Sets state 2, the same value isHiddenApp tests for.
        boolean success = setHiddenAppState(context, pkg, 2, userId);
        return success;
    }
}
