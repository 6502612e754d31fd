/*
 * Describes one launchable activity for the app list: its package name, owning uid, display label
 * and whether it belongs to the dual-app user. Instances start empty and are filled by init. init
 * takes the label from LabelCache and loads and stores it only on a miss.
 */
package com.vivo.upslide.recents.settings;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.UserHandle;

import java.text.Collator;

public class RecentAppInfo {

    private Bitmap mIcon = null;
    private String mLabel = null;
    private String mPackageName = null;
    private int mUid;
    private boolean mDual = false;
    private ActivityInfo mActivityInfo = null;

    public RecentAppInfo() {
        // Default constructor
    }

    public void init(Context context, ActivityInfo activityInfo, boolean dual,
                    PackageManager pm, UserHandle userId){
        mActivityInfo = activityInfo;
        mPackageName = activityInfo.packageName;
        mUid = activityInfo.applicationInfo.uid;

        // Cached labels are dropped whenever the locale changes
        String currentLocale = context.getResources().getConfiguration().locale.toLanguageTag();
        if (!currentLocale.equals(LabelCache.getInstance().getLocale())) {
            LabelCache.getInstance().setLocale(currentLocale);
            LabelCache.getInstance().clearLabels();
        }
        // The cache is keyed by package name alone, so every activity of one package shows the
        // first label stored for it.
        mLabel = LabelCache.getInstance().getLabel(mPackageName);
        if (mLabel == null) {
            mLabel = removeLeadingSymbols(activityInfo.loadLabel(pm).toString());
            LabelCache.getInstance().putLabel(mPackageName, mLabel);
        }
        if (dual) {
            // Badging happens after caching, so the cache keeps the plain label and dual entries
            // are badged again on every init.
            mLabel = pm.getUserBadgedLabel(mLabel, userId).toString();
        }
        mDual = dual;
    }

    private String removeLeadingSymbols(String label) {
        label = label.trim();
        // Drops characters from the front while the collator sorts the whole remaining label
        // before the string "0"; a label made only of such characters ends up empty.
        while (label != null && label.length() > 0
                && Collator.getInstance().compare(label, "0") < 0) {
            label = label.substring(1);
        }
        return label;
    }

    public void recycleIcon() {
        if (mIcon != null && !mIcon.isRecycled()) {
        }
        mIcon = null;
    }

    public ActivityInfo getActivityInfo() {
        return mActivityInfo;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isDual() {
        return mDual;
    }

    public int getUid() {
        return mUid;
    }
}
