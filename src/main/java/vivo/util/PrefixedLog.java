/*
 * Wraps android.util.Log so that each message is logged under the caller's tag with "_V_" put in
 * front, letting these entries be filtered together. Each level method forwards to the matching
 * Log call and returns its result.
 */
package vivo.util;

import android.util.Log;

public class PrefixedLog {
    /**
     * Builds the tag that is actually logged; for example "Net" becomes "_V_Net", and a null tag
     * becomes "_V_null" through string concatenation.
     */
    private static String prefixTag(String tag) {
        return "_V_" + tag;
    }

    public static int debug(String tag, String msg) {
        return Log.d(prefixTag(tag), msg);
    }

    public static int debug(String tag, String msg, Throwable tr) {
        return Log.d(prefixTag(tag), msg, tr);
    }

    public static int info(String tag, String msg) {
        return Log.i(prefixTag(tag), msg);
    }

    public static int info(String tag, String msg, Throwable tr) {
        return Log.i(prefixTag(tag), msg, tr);
    }

    public static int warn(String tag, String msg) {
        return Log.w(prefixTag(tag), msg);
    }

    public static int warn(String tag, String msg, Throwable tr) {
        return Log.w(prefixTag(tag), msg, tr);
    }

    public static int error(String tag, String msg) {
        return Log.e(prefixTag(tag), msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(prefixTag(tag), msg, tr);
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }
}
