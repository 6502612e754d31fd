/*
 * Resolves an app's display label through PackageManager and returns the package name itself when
 * the app can't be found.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 获取app相关信息
 */

public class ApplicationUtils {
    private static ApplicationUtils instance = null;
    private Context context;
    private PackageManager packageManager;

    public ApplicationUtils(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * The first context passed is kept, and later calls return that instance whatever context they
     * pass.
     */
    public static ApplicationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationUtils(context);
        }

        return instance;
    }

    public String getAppLabel(String appPackage) {
        ApplicationInfo applicationInfo = null;
        String label;

        PackageManager pm = context.getPackageManager();
        try {
            if (pm != null) {
                // These flags let the lookup also find disabled apps and packages that were
                // uninstalled with their data kept.
                applicationInfo = pm.getApplicationInfo(appPackage, PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
            }
        } catch (PackageManager.NameNotFoundException e) {
            UpSlideLog.logWarn("ApplicationUtils", "get label of pkg_" + appPackage + " failed, " + e);
        }

        if (pm != null && applicationInfo != null) {
            label = String.valueOf(pm.getApplicationLabel(applicationInfo));
        } else {
            label = appPackage;
        }

        return label;
    }
}
