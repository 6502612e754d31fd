/*
 * Writes a long into the app's private preferences file, which is named after the package.
 */
package com.vivo.upslide.recents.misc;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsUtils {

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background.
     */
    public static void putLong2(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
