/*
 * Wraps reads and writes of the Android Secure, System and Global settings tables. A
 * SQLiteDiskIOException from the settings provider is logged and turned into a fallback result
 * instead of being thrown. Every call in the three nested classes runs under one shared static
 * lock, so settings access through this class is serialized across all threads and all three
 * tables. Each tagged method has an overload without a tag that passes null, and logging then uses
 * the tag "CommonUtils". Reads return the caller's default on failure and writes return false.
 * Only SQLiteDiskIOException is caught; any other exception goes up to the caller.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.provider.Settings;

/** 对系统 Settings 的读写做了异常判断和处理，
*  使用了对象锁，并提供带 String TAG 的重载版本，方便异常log输出
*/
public final class SettingsUtils {

    /**
     * One monitor shared by all nested classes, so a slow Secure read also holds up System and
     * Global calls.
     */
    private static final Object lock = new Object();

    /**
     * Secure table access; the System and Global classes below follow the same contract.
     */
    public static final class SecureSettings {

        /* 获取一个 int 类型的 secure 值
         * @param 当前 app 的 Context, 一般 由 getContext()返回得到
         * @param settings 对应的系统设置项key
         * @param def 当异常发生时的默认返回值*/
        public static int getInt(Context context, String settings, int def) {
            return getInt(context, settings, def, null);
        }

        // 并提供 异常发生时的输出log字符串 TAG
        public static int getInt(Context context, String settings, int def, String TAG) {
            // Preset to def, so the default is still returned when the read throws before mode is
            // assigned.
            int mode = def;
            synchronized (lock) {
                try {
                    // The platform call already returns def when the key is absent or not a valid
                    // integer; the catch adds the disk-error case.
                    mode = Settings.Secure.getInt(
                            context.getContentResolver(), settings, def);
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "getIntSecureSettings[" +
                            settings + "] catch SQLiteDiskIOException, return default[" + def
                            + "]");
                }
            }
            return mode;
        }

        // 设置一个 secure int 值
        public static boolean putInt(Context context, String settings, int value) {
            return putInt(context, settings, value, null);
        }

        // 并提供 异常发生时的输出log字符串 TAG
        public static boolean putInt(Context context, String settings, int value, String TAG) {
            synchronized (lock) {
                try {
                    // Passes on the platform's result, which is true when the value was stored.
                    boolean errorOrNot = Settings.Secure.putInt(
                            context.getContentResolver(), settings, value);
                    return errorOrNot;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "putIntSecureSettings["
                            + settings + "] catch SQLiteDiskIOException, put value[" + value
                            + "]");
                    // A disk error is reported as a failed write, the same as a false platform
                    // result.
                    return false;
                }
            }
        }

        public static String getString(Context context, String settings, String def) {
            return getString(context, settings, def, null);
        }

        public static String getString(Context context, String settings, String def, String TAG) {
            synchronized (lock) {
                try {
                    String s = Settings.Secure.getString(context.getContentResolver(), settings);
                    // A missing key comes back as null and is mapped to def, so callers get def
                    // both for absent keys and on disk errors.
                    String mode = (s != null) ? s : def;
                    return mode;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "getStirngSecureSettings["
                            + settings + "] catch SQLiteDiskIOException, return default[" + def
                            + "]");
                    return def;
                }
            }
        }

    }

    /**
     * System table access, with the same default and locking rules as Secure.
     */
    public static final class SystemSettings {

        public static int getInt(Context context, String settings, int def) {
            return getInt(context, settings, def, null);
        }

        public static int getInt(Context context, String settings, int def, String TAG) {
            synchronized (lock) {
                try {
                    // def covers missing or unparsable values through the platform call, and disk
                    // errors through the catch.
                    int mode = Settings.System.getInt(context.getContentResolver(), settings, def);
                    return mode;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "getIntSystemSettings["
                            + settings + "] catch SQLiteDiskIOException, return default[" + def
                            + "]");
                    return def;
                }
            }
        }

        public static boolean putInt(Context context, String settings, int value) {
            return putInt(context, settings, value, null);
        }

        public static boolean putInt(Context context, String settings, int value, String TAG) {
            synchronized (lock) {
                try {
                    boolean errorOrNot = Settings.System.putInt(
                            context.getContentResolver(), settings, value);
                    // Returns the platform's own success flag for the write.
                    return errorOrNot;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "putIntSystemSettings[" + settings
                            + "] catch SQLiteDiskIOException, put value[" + value + "]");
                    return false;
                }
            }
        }

        public static String getString(Context context, String settings, String def) {
            return getString(context, settings, def, null);
        }

        public static String getString(Context context, String settings, String def, String TAG) {
            synchronized (lock) {
                try {
                    String s = Settings.System.getString(
                            context.getContentResolver(), settings);
                    // A null result for a missing key is mapped to def, as in the Secure version.
                    String mode = (s != null) ? s : def;
                    return mode;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "getStringSystemSettings["
                            + settings + "] catch SQLiteDiskIOException, return default["
                            + def + "]");
                    return def;
                }
            }
        }

        /**
         * Builds the content Uri for a System key, which can be used to register a
         * ContentObserver. There is no tag overload, so failures always log under "CommonUtils",
         * and a caught exception gives null.
         */
        public static Uri getUriFor(String name) {
            synchronized (lock) {
                Uri uri = null;
                try {
                    uri = Settings.System.getUriFor(name);
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError("CommonUtils", "getUriFor[" + name + "] catch SQLiteDiskIOException, e: " + e);
                }
                return uri;
            }
        }
    }

    /**
     * Global table access, offering only int reads and writes.
     */
    public static final class GlobalSettings {

        /**
         * Held as a public, non-final static, so any code can reassign this key name.
         */
        public static String wifiDisplayOnKey = "wifi_display_on";

        public static int getInt(Context context, String settings, int def) {
            return getInt(context, settings, def, null);
        }

        public static int getInt(Context context, String settings, int def, String TAG) {
            synchronized (lock) {
                try {
                    // Returns def when the key is missing or not an integer, and after a disk
                    // error.
                    int mode = Settings.Global.getInt(context.getContentResolver(), settings, def);
                    return mode;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "getIntGlobalSettings["
                            + settings + "] catch SQLiteDiskIOException, return default[" + def
                            + "]");
                    return def;
                }
            }
        }

        public static boolean putInt(Context context, String settings, int value) {
            return putInt(context, settings, value, null);
        }

        public static boolean putInt(Context context, String settings, int value, String TAG) {
            synchronized (lock) {
                try {
                    // Only SQLiteDiskIOException is caught here; a SecurityException from the
                    // platform, for example when the caller lacks write permission, goes up to the
                    // caller.
                    boolean errorOrNot = Settings.Global.putInt(
                            context.getContentResolver(), settings, value);
                    return errorOrNot;
                } catch (SQLiteDiskIOException e) {
                    UpSlideLog.logError(null == TAG ? "CommonUtils" : TAG, "putIntGlobalSettings["
                            + settings + "] catch SQLiteDiskIOException, put value[" + value + "]");
                    return false;
                }
            }
        }
    }
}
