/*
 * Changes the notification zen mode by calling NotificationManager.setZenMode through reflection
 * with an int code, a null Uri and an empty string. Muting passes code 0; unmuting passes 1 or 2,
 * depending on a system setting read by isPriorityMode. Reflection failures are logged and leave
 * the mode unchanged.
 */
package com.vivo.upslide.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.Method;

public class CompatibilityUtils {
    public static class ZenModeCompatibility {
        public static String TAG = "CompatibilityUtils.ZenModeCompatibility";
        
        public static boolean isPriorityMode(Context context) {
            // A missing setting reads as the default 1, which counts as priority mode.
            int settingsValue = Settings.System.getInt(context.getContentResolver(), "priority_interruptions_state" , 1);
            if (settingsValue == 1) {
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Sets the notification zen mode through reflection.
         */
        public static void setZenMode(Context context, boolean mute) {
            // The setting is read again on every call, so it reflects its value at that moment.
            applyZenMode(context, mute, isPriorityMode(context));
        }
        
        private static void applyZenMode(Context context, boolean mute, boolean isPriorityMode) {
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Class managerClass = mNotificationManager.getClass();
            try {
                // getDeclaredMethod only finds a setZenMode(int, Uri, String) declared on the
                // runtime class itself, not one inherited; if none exists, the
                // NoSuchMethodException is caught below.
                Method setZenMode = managerClass.getDeclaredMethod("setZenMode", new Class[]{Integer.TYPE, Uri.class, String.class});
                if (mute) {
                    // Mute sends code 0 and returns before the unmute call below.
                    setZenMode.invoke(mNotificationManager, new Object[]{0, null, ""});
                    return;
                }
                // Unmute sends 1 when the priority setting is on and 2 when it is off.
                setZenMode.invoke(mNotificationManager, new Object[]{!isPriorityMode ? 2 : 1, null, ""});
            } catch (Exception reflectException) {
                UpSlideLog.logDebug(TAG, "internal error in setZenMode6_0!");
                reflectException.printStackTrace();
            }
        }
    }
}
