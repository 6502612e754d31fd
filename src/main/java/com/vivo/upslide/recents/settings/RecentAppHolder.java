/*
 * Wraps a single RecentAppInfo, set at construction and read back through getInfo.
 */
package com.vivo.upslide.recents.settings;

public class RecentAppHolder {

    private RecentAppInfo mInfo;

    public RecentAppHolder(RecentAppInfo info) {
        mInfo = info;
    }

    public RecentAppInfo getInfo() {
        return mInfo;
    }
}
