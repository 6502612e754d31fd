package com.vivo.upslide.shared.system;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;

import java.util.List;

/**
 * Task queries for the home gesture (wraps ActivityTaskManager).
 */
public class ActivityManagerHelper {
    private static final ActivityManagerHelper sInstance = new ActivityManagerHelper();

    public static ActivityManagerHelper getInstance() {
        return sInstance;
    }

    /** The top running task, or null. */
    public ActivityManager.RunningTaskInfo getRunningTask() {
        try {
            List<ActivityManager.RunningTaskInfo> tasks =
                    ActivityTaskManager.getService().getTasks(1, false, false, -1);
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
