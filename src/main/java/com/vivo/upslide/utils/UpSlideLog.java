package com.vivo.upslide.utils;

import android.os.Build;
import android.os.SystemProperties;

import vivo.util.PrefixedLog;

/**
 * 日志工具类
 */
public final class UpSlideLog {
    private static final boolean DEBUG = (PrefixedLog.isLoggable("UpSlide", 2) || "eng".equals(Build.TYPE));

    /**
     * Read at class load; refreshLogCtrl re-reads the property.
     */
    public static boolean logCtrlEnabled = "yes".equals(SystemProperties.get("persist.sys.log.ctrl"));

    /**
     * logInfo writes at PrefixedLog debug level, and logDebug writes at info level.
     */
    public static void logInfo(String tag, String msg) {
        PrefixedLog.debug(tag, formatTag("UpSlide", msg));
    }

    public static void logInfoWithThrowable(String tag, String msg, Throwable tr) {
        PrefixedLog.debug(tag, formatTag("UpSlide", msg), tr);
    }

    public static void logError(String tag, String msg) {
        PrefixedLog.error(tag, formatTag("UpSlide", msg));
    }

    public static void logError(String tag, String msg, Throwable tr) {
        PrefixedLog.error(tag, formatTag("UpSlide", msg), tr);
    }

    public static void logWarnWithThrowable(String tag, String msg, Throwable tr) {
        PrefixedLog.warn(tag, formatTag("UpSlide", msg), tr);
    }

    public static void logDebug(String tag, String msg) {
        PrefixedLog.info(tag, formatTag("UpSlide", msg));
    }

    public static void logWarn(String tag, String msg) {
        PrefixedLog.warn(tag, formatTag("UpSlide", msg));
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable tr) {
        PrefixedLog.info(tag, formatTag("UpSlide", msg), tr);
    }

    /**
     * Produces "UpSlide|<msg>".
     */
    private static String formatTag(String mainTag, String subTag) {
        return mainTag + "|" + subTag;
    }

    public static void refreshLogCtrl() {
        logCtrlEnabled = "yes".equals(SystemProperties.get("persist.sys.log.ctrl"));
    }
}
