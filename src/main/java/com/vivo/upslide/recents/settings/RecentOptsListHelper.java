/*
 * Builds a label-sorted list of launcher activities for the main user and for a separate dual-app
 * user, then keeps it current. Broadcast receivers turn package installs and removals, wallpaper
 * tone changes and icon radius changes into messages for EventHandler. handleMessage edits
 * mAppList, re-sorts it and calls every registered listener. The helper must be created on a
 * thread with a Looper. loadAppList should run before dual adds, since it sets mUserHandle, and
 * register must be paired with unregister.
 */
package com.vivo.upslide.recents.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;

import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class RecentOptsListHelper {
    private final static String TAG = "RecentOptsListHelper";

    private Context mContext;
    /**
     * A tone broadcast with no tone extra reads as TONE_UNSET, so it is ignored while mTone is
     * still unset.
     */
    private static int TONE_UNSET = -1;
    private static int MODE_FIRST = 0;
    private static int MODE_SECOND = 1;
    private static int MODE_THIRD = 2;

    private int mTone = TONE_UNSET;
    private PackageManager mPackageManager;
    private boolean mRegistered = false;

    private EventHandler mHandler;
    /**
     * Set only once queryLauncherApps has read the dual-app user id; init uses it only for dual
     * entries.
     */
    public UserHandle mUserHandle;

    private HashSet<OnAppListChangedListener> mListeners
            = new HashSet<>();

    /**
     * Handler-driven adds, removals and sorts lock on this object while changing mAppList.
     */
    public List<RecentAppInfo> mAppList = new ArrayList<>();

    /**
     * Package names of main-user entries kept by queryLauncherApps, used to hold that part of the
     * list to one entry per package; addAppByPackage does not update it.
     */
    private ArrayList<String> mPackageNames = new ArrayList<String>();

    public RecentOptsListHelper(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        // The no-argument Handler constructor binds to the calling thread's Looper, so every list
        // change triggered by a broadcast runs on that thread.
        mHandler = new EventHandler();
    }

    BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG, "receive action: " + action);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // For package broadcasts the data URI has the form package:<name>, so the
                // scheme-specific part is the bare package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                UpSlideLog.logDebug(TAG, "packageName: " + packageName);
                // Adds are not coalesced; every install is queued.
                Message msg = mHandler.obtainMessage(
                        EventHandler.PACKAGE_ADDED, packageName);
                mHandler.sendMessage(msg);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                // During an app update the system sends this removal with EXTRA_REPLACING true and
                // then a fresh PACKAGE_ADDED, so the entry is dropped and rebuilt.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                UpSlideLog.logDebug(TAG, "packageName: " + packageName + "  replacing: " +replacing);

                Message msg = mHandler.obtainMessage(EventHandler.PACKAGE_REMOVED);
                Bundle data = new Bundle();
                data.putString("pkg", packageName);
                data.putBoolean("replacing", replacing);
                msg.setData(data);

                mHandler.sendMessage(msg);
            } else if ("vivo.intent.action.WALLPAPER_COLORTONE".equals(action)) {
                int tone = intent.getIntExtra("tone", TONE_UNSET);
                UpSlideLog.logDebug(TAG, "color tone = " + tone);
                // Only a changed tone queues work; removeMessages first collapses any reload still
                // pending, so a burst of changes costs one rebuild.
                if(mTone != tone) {
                    mTone = tone;
                    mHandler.removeMessages(EventHandler.COLOR_CHANGED);
                    Message msg = mHandler.obtainMessage(EventHandler.COLOR_CHANGED);
                    mHandler.sendMessage(msg);
                }
            } else if ("vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                // A radius change has no value to compare, so it always reloads, with the same
                // coalescing as a tone change.
                mHandler.removeMessages(EventHandler.COLOR_CHANGED);
                Message msg = mHandler.obtainMessage(EventHandler.COLOR_CHANGED);
                mHandler.sendMessage(msg);
            }
        }
    };

    public void registerDuplicateAppReceiver() {
        IntentFilter duplicateAppFilter = new IntentFilter();
        duplicateAppFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        duplicateAppFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        duplicateAppFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        duplicateAppFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        duplicateAppFilter.addDataScheme("package");
        // The filter also accepts REPLACED and CHANGED, but onReceive takes no action for them.
        duplicateAppFilter.setPriority(1000);
        // Listening as the dual-app user means these broadcasts describe that user's packages,
        // which is why the messages sent from here mark their entries as dual.
        mContext.registerReceiverAsUser(mDuplicateAppReceiver,new UserHandle(DoubleAppUtils.getDoubleAppUserIdValue()), duplicateAppFilter, null, null);
    }

    BroadcastReceiver mDuplicateAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG, "mDuplicateAppBroadcastReceiver receive broadcast, action = " + action);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                    UpSlideLog.logDebug(TAG, "packageName: " + packageName);
                    // The package name travels in msg.obj, as with PACKAGE_ADDED, but the handler
                    // makes addAppByPackage query the dual-app user.
                    Message msg = mHandler.obtainMessage(EventHandler.DUAL_PACKAGE_ADDED, packageName);
                    mHandler.sendMessage(msg);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                UpSlideLog.logDebug(TAG, "packageName: " + packageName + "  replacing: " +replacing);

                // Dual-user removals share PACKAGE_REMOVED, which removes the dual entry with
                // that package name.
                Message msg = mHandler.obtainMessage(EventHandler.PACKAGE_REMOVED);
                Bundle data = new Bundle();
                data.putString("pkg", packageName);
                data.putBoolean("replacing", replacing);
                data.putBoolean("dual", true);
                msg.setData(data);

                mHandler.sendMessage(msg);
            }
        }
    };

    public void loadAppList() {
        queryLauncherApps();
        sortByLabel(mAppList);
    }

    private void queryLauncherApps(){
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = mPackageManager.queryIntentActivities(intent, 0);
        // Both lists are cleared together so that the package-name filter matches the rebuilt
        // list.
        mAppList.clear();
        mPackageNames.clear();
        for(ResolveInfo info : apps){
            if (info.activityInfo == null){
                continue;
            }
            // Explicitly disabled apps are skipped; the lookup in this branch only logs a package
            // that can no longer be found.
            if(!isEnabled(info.activityInfo.applicationInfo)){
                String packageName = info.activityInfo.packageName;
                try {
                    final PackageInfo pi = mPackageManager.getPackageInfo(packageName, 0);
                    final int uid = pi.applicationInfo.uid;
                } catch(Exception e){
                    UpSlideLog.logError(TAG, "RecentOptsListHelper.initContentInfo e = " + e);
                }
                continue;
            }

            RecentAppInfo item = new RecentAppInfo();
            item.init(mContext,info.activityInfo, false, mPackageManager, mUserHandle);
            String pckgName = info.activityInfo.packageName;

            // RecentAppInfo does not override equals, so contains is false for a new item, and the
            // package-name list alone keeps the first launcher activity of each package.
            if( pckgName != null && !mAppList.contains(item) && !mPackageNames.contains(pckgName)){
                mAppList.add(item);
                mPackageNames.add(pckgName);
            }
        }

        try{
            UserManager um = (UserManager) mContext.getSystemService(mContext.USER_SERVICE);
            // getDoubleAppUserId is looked up by reflection; if it is absent, the catch leaves a
            // list of main-user entries only, and mUserHandle keeps its old value.
            Method method = UserManager.class.getMethod("getDoubleAppUserId");
            int userId = (Integer) method.invoke(um);

            mUserHandle = UserHandle.of(userId);

            final List<ResolveInfo> duplicateApps = mPackageManager.queryIntentActivitiesAsUser(intent, 0, userId);
            for(ResolveInfo info : duplicateApps){
                // Chrome is left out of the dual list, and dual entries get no package-name
                // filter, so several launcher activities of one package can appear.
                if ("com.android.chrome".equals(info.activityInfo.packageName)){
                    continue;
                }
                if(!isEnabled(info.activityInfo.applicationInfo)){
                    continue;
                }
                RecentAppInfo item = new RecentAppInfo();
                item.init(mContext,info.activityInfo, true, mPackageManager, mUserHandle);

                if( !mAppList.contains(item)) {
                    mAppList.add(item);
                }
            }
        }catch(Exception e) {
            UpSlideLog.logDebug(TAG, " Exception: " + e);
        }
    }

    private void sortByLabel(List<RecentAppInfo> list) {
        // Locking on this keeps sorting apart from the locked add, remove and icon-release blocks;
        // a comparison that throws is logged instead of propagating.
        synchronized (this) {
            LabelComparator comparator = new LabelComparator();

            try {
                Collections.sort(list, comparator);
            } catch(Exception e) {
                UpSlideLog.logDebug(TAG, "RecentOptsListHelper.sortByLabel, e = " + e);
            }
        }
    }

    public void register() {
        registerPackageReceiver();
        registerDuplicateAppReceiver();
        mRegistered = true;
    }

    public void unregister() {
        // unregisterReceiver throws for a receiver that is not registered, so the flag skips it
        // when register has not run since the last unregister.
        if(mRegistered){
            mContext.unregisterReceiver(mPackageReceiver);
            mContext.unregisterReceiver(mDuplicateAppReceiver);
            mRegistered = false;
        }
    }

    private void registerPackageReceiver() {
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, pkgFilter);

        IntentFilter colorFilter = new IntentFilter();
        colorFilter.addAction("vivo.intent.action.WALLPAPER_COLORTONE");
        colorFilter.addAction("vivo.intent.action.ICON_RADUIS_CHANGE");
        // The same receiver gets a second registration for the tone and radius actions, delivered
        // only from senders holding this permission; one unregisterReceiver call removes both.
        mContext.registerReceiver(mPackageReceiver, colorFilter, "com.vivo.upslide.permission.SEND_BROADCAST", null);
    }

    /**
     * Raw Comparator that orders RecentAppInfo by label with the default-locale Collator; any
     * other element type fails the cast.
     */
    static class LabelComparator implements Comparator {

        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(Object obj1, Object obj2) {
            return mCollator.compare(((RecentAppInfo) obj1).getLabel(), ((RecentAppInfo) obj2).getLabel());
        }
    }

    public void releaseIcons(){
        // Holding the list lock keeps handler edits from changing mAppList mid-iteration.
        synchronized (this){
            for(RecentAppInfo item : mAppList){
                item.recycleIcon();
            }
        }
    }

    private boolean isEnabled(ApplicationInfo applicationInfo) {
        // Only the explicit DISABLED state is excluded; default, enabled, user-disabled and
        // disabled-until-used apps pass.
        return applicationInfo.enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private void addAppByPackage(String packageName, boolean isDual) {
        UpSlideLog.logDebug(TAG, "addContentInfo, dual = " + isDual);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = null;
        // The dual query takes its user id from DoubleAppUtils, while init badges with
        // mUserHandle, which stays null until loadAppList has read the dual-app user id.
        if (isDual) {
               appList = mPackageManager.queryIntentActivitiesAsUser(intent, 0, DoubleAppUtils.getDoubleAppUserIdValue());
        } else {
               appList = mPackageManager.queryIntentActivities(intent, 0 );
        }
        synchronized (this) {
            for(ResolveInfo info : appList) {
                if(!isEnabled(info.activityInfo.applicationInfo))
                     continue;
                // Every enabled launcher activity of the package is added, unlike
                // queryLauncherApps, which keeps one per package for the main user.
                if (packageName.equals(info.activityInfo.packageName)) {
                    RecentAppInfo item = new RecentAppInfo();
                    item.init(mContext,info.activityInfo, isDual, mPackageManager, mUserHandle);

                    if(!mAppList.contains(item)) {
                        mAppList.add(item);
                        UpSlideLog.logDebug(TAG, "add pkg name = " + item.getPackageName());
                    }
                }
            }
        }
    }

    public class EventHandler extends Handler {

        public static final int PACKAGE_ADDED = 10002;
        public static final int PACKAGE_REMOVED = 10003;
        public static final int DUAL_PACKAGE_ADDED = 10004;
        public static final int COLOR_CHANGED = 10005;

        @Override
        public void handleMessage(Message msg) {
            // Adds and removals re-sort after their edit, and COLOR_CHANGED rebuilds and sorts the
            // whole list through loadAppList; every case ends by calling the listeners.
            switch (msg.what) {
                case PACKAGE_ADDED:
                    addAppByPackage((String)msg.obj,false);
                    sortByLabel(mAppList);
                    notifyListeners();
                    break;
                case PACKAGE_REMOVED:
                    Bundle data = msg.getData();
                    boolean replacing = data.getBoolean("replacing");
                    String pkg =data.getString("pkg");
                    // A missing "dual" key reads as false, so removals from the main receiver only
                    // match main-user entries.
                    boolean dual = data.getBoolean("dual");
                    // Both branches end in removePackageEntry; for an update, the following
                    // PACKAGE_ADDED puts the entry back.
                    if (replacing) {
                        removePackageEntry(pkg, dual);
                    } else {
                        removePackage(pkg, dual);
                    }
                    sortByLabel(mAppList);
                    notifyListeners();
                    break;
                case DUAL_PACKAGE_ADDED:
                    addAppByPackage((String)msg.obj, true);
                    sortByLabel(mAppList);
                    notifyListeners();
                    break;
                case COLOR_CHANGED:
                    loadAppList();
                    notifyListeners();
                    break;
            }
        }
    }

    private void removePackage(String pkg, boolean dual) {
        removePackageEntry(pkg, dual);
    }

    private void removePackageEntry(String pkg, boolean dual) {
        synchronized (this) {
            // Only the first matching entry is removed, and the break right after remove keeps the
            // for-each iterator from throwing ConcurrentModificationException.
            for(RecentAppInfo item : mAppList) {
                if(pkg.equals(item.getPackageName()) && item.isDual() == dual) {
                    mAppList.remove(item);
                    item.recycleIcon();
                    // Labels are keyed by package, so this also drops the cached label shared with
                    // the other user's entry of that package; the next init reloads it.
                    LabelCache.getInstance().removeLabel(pkg);
                    UpSlideLog.logDebug(TAG, "remove pkg name = " + item.getPackageName());
                    break;
                }
            }
        }
    }

    private void notifyListeners() {
        if (mListeners.size() != 0) {
            // Listeners run on the handler thread; adding or removing a listener from onChanged
            // changes the HashSet mid-iteration and can throw ConcurrentModificationException.
            for (OnAppListChangedListener l : mListeners) {
                l.onChanged();
            }
        }
    }

    public interface OnAppListChangedListener {
        void onChanged();
    }

    /**
     * Registers a listener that is notified when the app list changes.
     */
    public void addListener(OnAppListChangedListener listener) {
        // HashSet.add returns false for a listener already present, so a repeat registration is
        // logged and the listener is still notified only once.
        if (!mListeners.add(listener)) {
            UpSlideLog.logWarn(TAG, "Warning: double register by " + listener);
        }
    }

    /**
     * Removes the specified OnAppListChangedListener.
     */
    public void removeListener(OnAppListChangedListener listener) {
        mListeners.remove(listener);
    }
}
