/*
 * Keeps one display label per package name for the whole process, together with the locale those
 * labels were loaded under, so callers can tell when to clear them.
 */
package com.vivo.upslide.recents.settings;

import java.util.concurrent.ConcurrentHashMap;

public class LabelCache {

    private static LabelCache sInstance = null;
    private ConcurrentHashMap<String, String> mLabels = null;
    private String mLocale = null;

    private LabelCache() {
        // Sized up front for about a thousand packages; entries leave only through removeLabel or
        // clearLabels.
        mLabels = new ConcurrentHashMap<>(1000, 0.75f);
    }

    public static LabelCache getInstance() {
        if (sInstance == null) {
            synchronized (LabelCache.class) {
                if (sInstance == null) {
                    sInstance = new LabelCache();
                }
            }
        }
        return sInstance;
    }

    public void putLabel(String packageName, String label) {
        // ConcurrentHashMap rejects null keys and values, so such calls are dropped instead of
        // throwing.
        if (packageName != null && label != null && mLabels != null) {
            mLabels.put(packageName, label);
        }
    }

    public String getLabel(String packageName) {
        if (packageName != null && mLabels != null) {
            return mLabels.get(packageName);
        }
        return null;
    }

    public void removeLabel(String packageName) {
        if (packageName != null && mLabels != null) {
            mLabels.remove(packageName);
        }
    }

    public void clearLabels() {
        if (mLabels != null) {
            mLabels.clear();
        }
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        // The locale is a plain field with no link to the map, so checking it and clearing the
        // labels are separate steps for the caller.
        mLocale = locale;
    }
}
