package com.vivo.upslide.utils;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.os.BackgroundThread;
import com.vivo.content.ImageUtil;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.speedup.core.SpeedUpManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton. hybridApps is static and is filled from the BackgroundThread handler by the observer
 * and the initial load.
 */
public class MiniProgrammerUtils {
    private static MiniProgrammerUtils instance = null;
    private Context context;
    private static String TAG = "MiniProgrammerUtils";
    private static String HYBRID_PACKAGE = "com.vivo.hybrid";
    private static List<HybridNode> hybridApps = new ArrayList<>();

    /**
     * A null context returns the existing instance, which is null if none was created yet.
     */
    public static MiniProgrammerUtils getInstance(Context context) {
        if (context != null && instance == null) {
            instance = new MiniProgrammerUtils(context);
        }
        return instance;
    }

    private class HybridUriObserver extends ContentObserver {
        public HybridUriObserver() {
            super(BackgroundThread.getHandler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            try {
                String atomId = uri.getLastPathSegment();
                if (uri.getPathSegments().size() >= 2) {
                    String activity = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
                    HybridNode hybridApp = findHybridNodeByActivity(activity);
                    if (hybridApp != null) {
                        hybridApp.appId = atomId;
                        hybridApp.name = "";
                        hybridApp.icon = null;
                    } else {
                        hybridApps.add(new HybridNode(activity, atomId));
                    }
                    UpSlideLog.logDebug(TAG, "uriOrigin:   ID:" + atomId + " activity:" + activity + " ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                UpSlideLog.logDebug(TAG, "replayceTaskIconAndName  uri e :" + e);
            }
        }
    }

    public class HybridNode {
        private String activityName;
        public String appId;
        public Drawable icon;
        public String name;

        public HybridNode(String activity, String appId) {
            this.activityName = activity;
            this.appId = appId;
        }

        public String getActivityName() {
            return activityName;
        }
    }

    /**
     * Keeps the application context. If the hybrid package is missing or observer registration
     * fails, the initial load is skipped as well.
     */
    private MiniProgrammerUtils(Context context) {
        this.context = context.getApplicationContext();
        if (!DeviceUtils.isPackageInstalled(context, HYBRID_PACKAGE)) {
            UpSlideLog.logError(TAG, HYBRID_PACKAGE + " not PackageExist");
            return;
        }
        try {
            context.getContentResolver().registerContentObserver(Uri.parse("content://com.vivo.hybrid.hybridData/appIdChange"), true, new HybridUriObserver());
        } catch (Exception e) {
            UpSlideLog.logDebug(TAG, "MiniProgrammerUtils, e = " + e);
            return;
        }
        // Runs on the background thread and only when SpeedUpManager reports a running hybrid
        // task. Bundle keys are activity names, and values are app ids.
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean hybridTask = SpeedUpManager.getInstance(MiniProgrammerUtils.this.context).hasHybridTaskRunning();
                if (hybridTask) {
                    Bundle bundle = null;
                    Uri uri = Uri.parse("content://com.vivo.hybrid.hybridData");
                    bundle = MiniProgrammerUtils.this.context.getContentResolver().call(uri, "get_hybrid_running_app", null,null);
                    if (bundle != null) {
                        for (String acitivyName : bundle.keySet()) {
                            String appId = bundle.getString(acitivyName);
                            hybridApps.add(new HybridNode(acitivyName, appId));
                            UpSlideLog.logError(TAG, "MiniProgrammerUtils tasks:" + acitivyName + "  " + appId);
                        }
                    }
                    UpSlideLog.logError(TAG, "MiniProgrammerUtils hydrids:" + hybridApps.size());
                }
            }
        });
    }

    public static boolean isHybridTask(Task task) {
        return isHybridIntent(task.key.baseIntent);
    }

    /**
     * Hybrid means the hybrid package plus a non-empty EXTRA_APP extra.
     */
    public static boolean isHybridIntent(Intent origin) {
        return isHybridPackage(origin.getComponent().getPackageName()) && !TextUtils.isEmpty(getAppIdFromExtra(origin));
    }

    public static boolean isHybridPackage(String pkgName) {
        return HYBRID_PACKAGE.equals(pkgName);
    }

    public static boolean isHybridWithoutAppId(Task task) {
        Intent origin = task.key.baseIntent;
        return isHybridPackage(origin.getComponent().getPackageName()) && TextUtils.isEmpty(getAppIdFromExtra(origin));
    }

    public static String getAppIdOfTask(Task task) {
        return getAppIdByActivity(task.key.getComponent().getClassName());
    }

    /**
     * Returns "" for an unknown activity.
     */
    public static String getAppIdByActivity(String activity) {
        HybridNode hybridApp = findHybridNodeByActivity(activity);
        if (hybridApp == null) {
            UpSlideLog.logError(TAG, "getAppID null");
            return "";
        } else {
            return hybridApp.appId;
        }
    }

    /**
     * Returns null for an incomplete task chain. Without a topActivity, the node is returned only
     * if the intent's app id equals the cached one. An exception during that check is logged and
     * the node is still returned.
     */
    public static HybridNode findHybridNode(Task task) {
        if (task != null && task.key != null && task.key.baseIntent != null && task.key.baseIntent.getComponent() != null) {
            HybridNode hybridApp = findHybridNodeByActivity(task.key.baseIntent.getComponent().getClassName());
            if (task.topActivity == null) {
                try {
                    String appId = getAppIdFromExtra(task.key.baseIntent);
                    if (appId == null || hybridApp == null || !appId.equals(hybridApp.appId)) {
                        UpSlideLog.logDebug(TAG, "topActivity is null and appIdChanged:" + appId + " base:" + task.key.baseIntent.getComponent().getClassName());
                        return null;
                    }
                } catch (Exception e) {
                    UpSlideLog.logError(TAG, "getHybird e:" + e);
                }
            }
            return hybridApp;
        }
        return null;
    }

    /**
     * The name is queried only after an icon was loaded. Returns true once the name bundle exists,
     * even if the name in it is null. The icon stays set even when the name query fails.
     */
    public boolean loadIconAndName(HybridNode hybridNode) {
        Bundle bundleResult;
        Boolean isSuccess = false;
        try {
            Uri uri = Uri.parse("content://com.vivo.hybrid.hybridData");
            bundleResult = context.getContentResolver().call(uri, "get_hybrid_icon", hybridNode.appId, null);

            if (bundleResult == null) {
                UpSlideLog.logDebug(TAG, "icon, bundleResult is null. hybridNode.appID = " + hybridNode.appId);
            } else {
                Bitmap bitmap = bundleResult.getParcelable("icon_" + hybridNode.appId);
                if (bitmap == null) {
                    UpSlideLog.logDebug(TAG, "icon, icon is null. hybridNode.appID = " + hybridNode.appId);
                } else {
                    Bitmap bmIcon = ImageUtil.getInstance(context).createRedrawIconBitmap(new BitmapDrawable(context.getResources(), bitmap));
                    hybridNode.icon = new BitmapDrawable(context.getResources(), bmIcon);

                    Uri uriTitle = Uri.parse("content://com.vivo.hybrid.hybridData");
                    Bundle bundleNameResult = context.getContentResolver().call(uriTitle, "get_hybrid_name", hybridNode.appId, null);

                    if (bundleNameResult == null) {
                        UpSlideLog.logDebug(TAG, "title, bundleResult is null hybridNode.appID = " + hybridNode.appId);
                    } else {
                        String title = bundleNameResult.getString("name_" + hybridNode.appId);
                        if (title == null) {
                            UpSlideLog.logDebug(TAG, "title, title is null. hybridNode.appID = " + hybridNode.appId);
                        }
                        hybridNode.name = bundleNameResult.getString("name_" + hybridNode.appId);
                        isSuccess = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpSlideLog.logDebug(TAG, "replayceTaskIconAndName  uri e :" + e);
        }
        return isSuccess;
    }

    /**
     * Returns "" when the intent has no extras, and null when extras exist without EXTRA_APP.
     */
    private static String getAppIdFromExtra(Intent origin) {
        String appId = "";
        try {
            appId = origin.getExtras().getString("EXTRA_APP");
        } catch (Exception e) {
            UpSlideLog.logError(TAG, "getAppIdFromExtra e:" + e);
        }
        return appId;
    }

    /**
     * Returns the first node whose activity name matches.
     */
    private static HybridNode findHybridNodeByActivity(String acitvity) {
        for (HybridNode hybridApp : hybridApps) {
            if (hybridApp.getActivityName().equals(acitvity)) {
                return hybridApp;
            }
        }
        return null;
    }

    /**
     * Drops only cached icons; ids and names are kept.
     */
    public void clearIcons() {
        if (hybridApps != null) {
            Iterator<HybridNode> it = hybridApps.iterator();
            while (it.hasNext()) {
                ((HybridNode)it.next()).icon = null;
            }
        }
    }
}
