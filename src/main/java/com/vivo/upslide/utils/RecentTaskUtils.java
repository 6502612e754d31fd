/*
 * Keeps a shared, publicly writable list of recent package names and reads the package of the top
 * running task from ActivityManager.
 */
package com.vivo.upslide.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RecentTaskUtils {
    public static ArrayList<String> recentPackages = new ArrayList<>();
    public static ArrayList<String> getRecentPackages() {
        // The setter can store null, so the getter replaces a null list with a new empty one.
        if (recentPackages == null) {
            recentPackages = new ArrayList<>();
        }
        return recentPackages;
    }

    public static void setRecentPackages(ArrayList<String> recentPackages) {
        RecentTaskUtils.recentPackages = recentPackages;
    }

    public static String getTopPackageName(Context context) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, and index 0 holds the most recent one.
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
        return runningTasks.get(0).topActivity.getPackageName();
    }
}
