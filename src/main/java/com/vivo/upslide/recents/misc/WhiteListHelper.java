/*
 * Keeps in-memory copies of several package lists and answers membership queries against them. The
 * lists are the speed-up whitelists split by app type, a background-start list, and privacy lists
 * fed by a remote config, the user, a software-lock provider and broadcasts. The single instance
 * made by getInstance starts a HandlerThread, queues a one-time migration and a full load, and
 * registers ContentObservers and broadcast receivers; after that it reloads a list whenever its
 * source changes. Speed-up edits change the in-memory list at once and queue the provider write on
 * the work thread; the resulting provider change then triggers a reload. Privacy state is kept in
 * three SharedPreferences files, and registered WhiteListCallback listeners are notified on the
 * main looper.
 */
package com.vivo.upslide.recents.misc;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;

import com.vivo.upslide.speedup.provider.WhitelistMigrator;
import com.vivo.upslide.utils.BlackListConfigLoader;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.PackageNamesParser;
import com.vivo.upslide.utils.PrivacyConfigLoader;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.SystemFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 白名单工具类。负责加速白名单、禁止后台启动名单、隐私应用名单等列表的加载、增删与持久化。
 */
public class WhiteListHelper extends BroadcastReceiver {

    private static final String TAG = "WhiteListHelper";

    /**
     * Assigned once by getInstance and kept for the life of the process, together with the Context
     * passed on that first call.
     */
    private static WhiteListHelper instance;
    private static final Object lock = new Object();
    /**
     * One provider table holds all three speed-up lists, told apart by its app_type column:
     * reloadSpeedUpLists reads app_type 0, 6 and 5 separately, and the insert and delete helpers
     * write the same three values.
     */
    private static final Uri speedUpWhiteListUri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
    /**
     * Read and observed for the background-start list only when permissionManagerExists is false;
     * otherwise the next URI is used, and updateForbidBgList and registerObservers make the same
     * choice.
     */
    private static final Uri forbidBgStartUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/forbidbgstartappslist");
    private static final Uri permissionBgStartUri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps");
    private static final Uri hideAppsUri = Uri.parse("content://com.android.settings.applications.hideappprovider/hideapps_list");
    /**
     * Queried for rows with locked=1 to fill softwareLockApps, and observed so that list is
     * re-read whenever the provider changes.
     */
    public static final Uri softwareLockAppListUri = Uri.parse("content://com.vivo.settings.secretprovider/software_lock_app_list");
    /**
     * Codes for workHandler. MSG_QUERY_SPEEDUP_WHITELIST carries one of the TASK_ codes below in
     * arg1, and runUpdateTask dispatches on that value.
     */
    private static final int MSG_QUERY_SPEEDUP_WHITELIST = 1000;
    private static final int MSG_REMOVE_FROM_SPEEDUP_WHITELIST = 1001;
    private static final int MSG_ADD_TO_SPEEDUP_WHITELIST = 1002;
    private static final int MSG_CHECK_UPDATE = 1003;
    private static final int MSG_SELF_PRIVACY_UPDATED = 1004;

    /**
     * TASK_INIT_BY_USER runs the work of the other four tasks plus state loading;
     * TASK_UPDATE_EXTRA_LIST only calls noOp.
     */
    private static final int TASK_UPDATE_SPEEDUP_LISTS = 1;
    private static final int TASK_UPDATE_FORBID_BG_LIST = 2;
    private static final int TASK_UPDATE_EXTRA_LIST = 3;
    private static final int TASK_UPDATE_PRIVACY_APPS = 4;
    private static final int TASK_INIT_BY_USER = 5;

    private Context context;
    private List<String> speedUpWhiteList;    // 加速白名单
    private List<String> forbidBgStartList;    // 禁止后台启动应用白名单
    private List<String> extraWhiteList;
    /**
     * Filled by updatePrivacyList from the remote config, or from an asset file when the config
     * loader returns null; it can still be null if the fallback throws.
     */
    private List<String> privacyList = new ArrayList<>();   // 隐私保护白名单
    /**
     * Persisted as one ';'-joined string under pkgs_has_closed_privacy in privacyAppsPrefs, and
     * subtracted from privacyList by getVisiblePrivacyList.
     */
    private List<String> closedPrivacyPkgs = new ArrayList<>();  //存储用户关闭过隐私页面的应用
    private List<String> prohibitedMenus = new ArrayList<>();   // 各种菜单的黑名单
    private List<String> hybridAppSpeedUpWhiteList;    // hybrid应用加速白名单
    private List<String> doubleAppSpeedUpWhiteList;    // 分身应用加速白名单
    /**
     * Fed by HANDLE_PRIVACY_LIST broadcasts whose from_software_lock is false; isPrivacyProtected
     * counts it only while dynamicPrivacyEnabled is true.
     */
    private List<String> dynamicPrivacyList = new ArrayList<>();    // 动态隐私保护名单
    /**
     * Fed by broadcasts whose from_software_lock is true, except packages in
     * closedLockedSoftwareList; closePrivacyForPackageByUser also removes entries.
     */
    private List<String> privacyAppListFromSoftwareLock = new ArrayList<>();  //从软件锁得到的隐私列表
    /**
     * Null until loadPrivacyState creates it; loadSoftwareLockApps clears it before filling, so it
     * must exist first.
     */
    private List<String> softwareLockApps;  //软件锁列表
    /**
     * Persisted one entry per index in lockedPkgsPrefs; a package listed here is skipped by
     * software-lock inserts until a software-lock removal takes it out.
     */
    private List<String> closedLockedSoftwareList = new ArrayList<>(); //软件锁列表下用户关闭过隐私页面的应用
    /**
     * Grows only when a package is newly added to the software-lock privacy list with blur_anyway
     * set, and shrinks on software-lock removals.
     */
    private List<String> blurAnywayList = new ArrayList<>();    // 最近任务缩略图强制虚化列表
    /**
     * Stored in selfPrivacyPrefs as a count plus one string per index, written by
     * saveSelfPrivacyList and read by loadSelfPrivacyList.
     */
    private List<String> selfPrivacyList;
    /**
     * All three are assigned in loadPrivacyState, so any method that reads them needs the init
     * task to have run first.
     */
    private SharedPreferences privacyAppsPrefs;
    private SharedPreferences selfPrivacyPrefs;
    private SharedPreferences lockedPkgsPrefs;
    /**
     * Keyed so a caller can remove its own callback; adding again with the same key replaces the
     * earlier callback.
     */
    private HashMap<Object, WhiteListCallback> listeners = new HashMap<>();
    private ContentObserver speedUpObserver;
    private ContentObserver forbidBgObserver;
    /**
     * One observer is registered on two settings keys, and either change re-reads both flags.
     */
    private ContentObserver settingsObserver;
    private ContentObserver softwareLockObserver;
    private Handler workHandler;
    /**
     * Bound to the main looper; listener callbacks are posted here so they never run on the work
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both default to true until updateSettingsFlags reads the settings. recentPrivacyEnabled
     * gates every check in isPrivacyProtected; dynamicPrivacyEnabled gates only the dynamic list.
     */
    private boolean recentPrivacyEnabled = true;
    private boolean dynamicPrivacyEnabled = true;
    /**
     * Decided once in the constructor. It selects both the URI that is observed and the query that
     * fills forbidBgStartList.
     */
    private boolean permissionManagerExists;

    /**
     * Order matters here: the handler thread must exist before sendInitMessage and
     * registerObservers, which both use workHandler. Messages run in the order sent, so
     * MSG_CHECK_UPDATE is handled before the TASK_INIT_BY_USER request queued last. A failure
     * while registering observers is logged and construction continues.
     */
    private WhiteListHelper(Context context) {
        this.context = context;
        permissionManagerExists = checkPermissionManagerInstalled();
        UpSlideLog.logDebug(TAG, "WhiteListHelper >>> mIsPermissionManagerAppExisted = " + permissionManagerExists);
        startHandlerThread();
        sendInitMessage();
        try {
            registerObservers();
        } catch (Exception e) {
            e.printStackTrace();
            UpSlideLog.logDebug(TAG, "Initialization occurs an internal error.");
        }
        registerReceivers();
        requestFullUpdate();
    }

    /**
     * Creates the instance lazily under lock; the context is used only on the call that constructs
     * it.
     */
    public static WhiteListHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new WhiteListHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 加速白名单及隐私名单变化的回调接口。
     */
    public interface WhiteListCallback {
        /**
         * Both are posted to the main looper. onSpeedUpChanged follows each reload called with
         * notifyChanged true; onPrivacyChanged follows each HANDLE_PRIVACY_LIST broadcast.
         */
        void onSpeedUpChanged();
        void onPrivacyChanged();
    }

    /**
     * Runs on the white_list_thread looper, so every provider read and write queued through it
     * stays off the main thread.
     */
    class WhiteListHandler extends Handler {
        public WhiteListHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REMOVE_FROM_SPEEDUP_WHITELIST: {
                    deleteFromSpeedUpWhiteListDatabase((String) msg.obj, msg.arg1);
                    break;
                }
                case MSG_ADD_TO_SPEEDUP_WHITELIST: {
                    String pkgName = (String) msg.obj;
                    int userId = msg.arg1;
                    // Maps the caller's code to the stored app_type: 6 stays 6, 999 becomes 5, and
                    // anything else becomes 0. Example: addAppToSpeedUpWhiteList("p", 999) arrives
                    // here with arg1 999 and inserts a row with pkgname and proname "p" and
                    // app_type 5.
                    if (userId == 6) {
                        insertToSpeedUpWhiteListDatabase(pkgName, pkgName,
                                6, userId);
                    } else if (userId == 999){
                        insertToSpeedUpWhiteListDatabase(pkgName, pkgName,
                                5, userId);
                    } else {
                        insertToSpeedUpWhiteListDatabase(pkgName, pkgName,
                                0, userId);
                    }
                    break;
                }
                case MSG_QUERY_SPEEDUP_WHITELIST: {
                    runUpdateTask(msg.arg1);
                    break;
                }
                case MSG_CHECK_UPDATE: {
                    // The has_updated flag in the default preferences makes the migration run only
                    // until it has been written once. On first handling, entries are migrated and
                    // the source is cleared; later runs go straight to the reload.
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean hasUpdated = sharedPrefs.getBoolean("has_updated", false);
                    if (!hasUpdated) {
                        WhitelistMigrator speedUpProvider = new WhitelistMigrator(context);
                        speedUpProvider.migrateFromSecure();
                        speedUpProvider.clearSecureWhitelist();

                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putBoolean("has_updated", true);
                        editor.apply();
                    }
                    // Always reloads and notifies listeners, whether or not a migration ran.
                    reloadSpeedUpLists(true);
                    break;
                }
                case MSG_SELF_PRIVACY_UPDATED: {
                    // Built by onReceive for ACTION_PACKAGE_REMOVED. replacing true means the
                    // package is being updated, and it then stays in selfPrivacyList.
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String pkg = bundle.getString("pkg");
                        boolean replacing = bundle.getBoolean("replacing");
                        updateSelfPrivacyList(pkg, replacing);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void sendInitMessage() {
        Message msg = Message.obtain();
        msg.what = MSG_CHECK_UPDATE;
        workHandler.sendMessage(msg);
    }

    /**
     * Starts the thread before creating the handler so getLooper returns a live looper for
     * workHandler.
     */
    private void startHandlerThread() {
        // 载入列表放到子线程去处理
        HandlerThread workThread = new HandlerThread("white_list_thread");
        workThread.start();
        workHandler = new WhiteListHandler(workThread.getLooper());
    }

    // 负责监听配置项更新、隐私列表变更、系统开机以及应用包变化的广播
    private void registerReceivers() {
        // Broadcasts for this filter are delivered only from senders that hold the named
        // permission.
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_ControlCentre");
        systemFilter.addAction("vivo.intent.action.HANDLE_PRIVACY_LIST");
        systemFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        context.registerReceiver(this, systemFilter, "com.vivo.upslide.permission.SEND_BROADCAST", null);
        // Package broadcasts carry a package: URI, so the filter needs that data scheme to match
        // them. onReceive acts only on ACTION_PACKAGE_REMOVED; the other three actions fall to its
        // default branch.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        packageFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(this, packageFilter);
    }

    /**
     * Runs on the work thread. In TASK_INIT_BY_USER the order matters. loadPrivacyState assigns
     * the three SharedPreferences and softwareLockApps, which loadClosedPrivacyState and later
     * calls read. addDefaultProtectPackages comes after the speed-up lists load because the add
     * methods do nothing while a list is null.
     */
    private void runUpdateTask(int task) {
        switch (task) {
            case TASK_UPDATE_SPEEDUP_LISTS:
                reloadSpeedUpLists(true);
                break;
            case TASK_UPDATE_FORBID_BG_LIST:
                updateForbidBgList();
                break;
            case TASK_UPDATE_EXTRA_LIST:
                noOp();
                break;
            case TASK_UPDATE_PRIVACY_APPS:
                updatePrivacyList();
                updateProhibitedMenus();
                break;
            case TASK_INIT_BY_USER:
                reloadSpeedUpLists(true);
                updateForbidBgList();
                noOp();
                updatePrivacyList();
                updateProhibitedMenus();
                loadPrivacyState();
                loadClosedPrivacyState();
                updateSettingsFlags();
                refreshLockState();
                addDefaultProtectPackages();
                break;
            default:
                break;
        }
    }

    private void loadPrivacyState() {
        // sys.boot_completed equal to "1" means boot has already finished, so the persisted
        // dynamic, software-lock and blur sets are restored. Otherwise the whole privacy_apps file
        // is cleared, which also drops the closed-privacy string that loadClosedPrivacyState reads
        // next.
        boolean bootCompleted = "1".equals(SystemProperties.get("sys.boot_completed"));
        privacyAppsPrefs = context.getSharedPreferences("privacy_apps", Context.MODE_PRIVATE);
        selfPrivacyPrefs = context.getSharedPreferences("upslide_self_privacy_apps", Context.MODE_PRIVATE);
        lockedPkgsPrefs = context.getSharedPreferences("locked_pkgs_has_closed_privacy_name", Context.MODE_PRIVATE);
        // selfPrivacyList is non-null and selfPrivacyPrefs was just assigned, so
        // loadSelfPrivacyList takes its reading branch instead of returning a fresh empty list.
        selfPrivacyList = new ArrayList<>();
        selfPrivacyList = loadSelfPrivacyList();
        // Must be non-null before loadSoftwareLockApps, which calls clear on it.
        softwareLockApps = new ArrayList<>();
        loadSoftwareLockApps();
        // 如果已经启动完成，则恢复上次的数据，否则就清除上次的所有记录
        if (bootCompleted) {
            Set<String> dynamicPrivacyList =
                    privacyAppsPrefs.getStringSet("dynamic_privacy_app_list", new ArraySet<String>());
            // The sets are copied into lists; the order now follows set iteration, not the order
            // in which packages were first added.
            this.dynamicPrivacyList = new ArrayList<>(dynamicPrivacyList);
            Set<String> privacyAppListFromSoftwareLock = privacyAppsPrefs.getStringSet("privacy_app_list_from_software_lock", new ArraySet<String>());
            this.privacyAppListFromSoftwareLock = new ArrayList<>(privacyAppListFromSoftwareLock);
            Set<String> blurAnywayList = privacyAppsPrefs.getStringSet("blur_anyway_set", new ArraySet<String>());
            this.blurAnywayList = new ArrayList<>(blurAnywayList);
            UpSlideLog.logDebug(TAG, "Recover privacy list from sp, mDynamicPrivacyAppList = "
                    + Arrays.toString(this.dynamicPrivacyList.toArray()));
            UpSlideLog.logDebug(TAG, " " + " " + " " + "mPrivacyAppListFromSoftwareLock = "
                    + Arrays.toString(this.privacyAppListFromSoftwareLock.toArray()));
            UpSlideLog.logDebug(TAG, " " + " " + " " + "mBlurAnywayList = "
                    + Arrays.toString(this.blurAnywayList.toArray()));
        } else {
            privacyAppsPrefs.edit().clear().apply();
        }
    }


    /**
     * Each observer delivers onChange through workHandler, so every reload runs on the work
     * thread. notifyForDescendants is true, so a change to any URI under these paths also triggers
     * it.
     */
    private void registerObservers() {
        // 加速白名单数据库发生变化时，重新加载白名单
        speedUpObserver = new ContentObserver(workHandler) {
            @Override
            public void onChange(boolean selfChange) {
                reloadSpeedUpLists(true);
            }
        };
        // 后台启动名单数据发生变化时，重新加载禁止后台列表
        forbidBgObserver = new ContentObserver(workHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateForbidBgList();
            }
        };
        // 系统设置项发生变化时，刷新内存中的状态以保证数据一致性
        settingsObserver = new ContentObserver(workHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateSettingsFlags();
            }
        };
        //软件锁列表更改
        softwareLockObserver = new ContentObserver(workHandler) {
            @Override
            public void onChange(boolean selfChange) {
                loadSoftwareLockApps();
            }
        };
        // Uses the same choice as updateForbidBgList so the observer watches the table that is
        // actually read.
        Uri backgroundValueUri = permissionManagerExists ? permissionBgStartUri : forbidBgStartUri;
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(speedUpWhiteListUri, true, speedUpObserver);
        resolver.registerContentObserver(backgroundValueUri, true, forbidBgObserver);
        resolver.registerContentObserver(Settings.System.getUriFor("recent_privacy_setting"), true, settingsObserver);
        resolver.registerContentObserver(Settings.System.getUriFor("recent_dynamic_privacy_setting"), true, settingsObserver);
        resolver.registerContentObserver(softwareLockAppListUri, true, softwareLockObserver);
    }

    /**
     * Queues the full load behind MSG_CHECK_UPDATE on the same handler.
     */
    private void requestFullUpdate() {
        Message msg = Message.obtain();
        msg.what = MSG_QUERY_SPEEDUP_WHITELIST;
        msg.arg1 = TASK_INIT_BY_USER;
        workHandler.sendMessage(msg);
    }

    /**
     * Callbacks registered here are called later on the main looper, not on the caller's thread.
     */
    public void addListener(Object key, WhiteListCallback l) {
        listeners.put(key, l);
    }

    public void removeListener(Object key) {
        listeners.remove(key);
    }

    /**
     * Replaces all three lists with fresh provider reads selected by app_type 0, 6 and 5. It is
     * synchronized on the instance, so it cannot interleave with addAppToSpeedUpWhiteList or
     * removeAppFromSpeedUpWhiteList. queryList returns an empty list on failure, so these fields
     * are not set to null here.
     */
    private synchronized void reloadSpeedUpLists(boolean notifyChanged) {
        speedUpWhiteList = queryList(speedUpWhiteListUri, new String[]{"pkgname"}, "app_type=0", null, null);
        UpSlideLog.logDebug(TAG, "mSpeedUpWhiteList = " + speedUpWhiteList);

        hybridAppSpeedUpWhiteList = queryList(speedUpWhiteListUri, new String[]{"pkgname"}, "app_type=6", null, null);
        UpSlideLog.logDebug(TAG, "mHyBridAppSpeedUpWhiteList = " + hybridAppSpeedUpWhiteList);

        doubleAppSpeedUpWhiteList = queryList(speedUpWhiteListUri, new String[]{"pkgname"}, "app_type=5", null, null);
        UpSlideLog.logDebug(TAG, "mDoubleAppSpeedUpWhiteList = " + doubleAppSpeedUpWhiteList);

        // Posts only when notifyChanged is set and at least one listener is registered; callbacks
        // run later on the main looper.
        if (notifyChanged && listeners != null && listeners.size() >= 1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (WhiteListCallback callback : listeners.values()) {
                        callback.onSpeedUpChanged();
                    }
                }
            });
        }
    }

    // 处理预置白名单
    private void addDefaultProtectPackages() {
        // Runs only when SystemFeatures.isPd1832F() is true. The default_protect_apps_added flag
        // makes it one-time: a fixed package is added for code 0 and for code 999, and the flag is
        // then written.
        if (SystemFeatures.isPd1832F()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean isAdded = sharedPrefs.getBoolean("default_protect_apps_added", false);
            UpSlideLog.logDebug(TAG, "addDefaultProtectPackageList, isAdded = " + isAdded);
            if (!isAdded) {
                addAppToSpeedUpWhiteList("jp.naver.line.android", 0);
                addAppToSpeedUpWhiteList("jp.naver.line.android", 999);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("default_protect_apps_added", true);
                editor.apply();
            }
        }
    }

    /**
     * Removes the package from the in-memory list for the code right away and queues the provider
     * delete. The resulting provider change makes speedUpObserver reload the lists. Nothing
     * happens if the list is not loaded yet or lacks the package. Any code other than 6 and 999
     * uses the app_type 0 list.
     */
    public synchronized void removeAppFromSpeedUpWhiteList(String pkgName, int appType) {
        UpSlideLog.logDebug(TAG, "removeAppFromSpeedUpWhiteList >>> pkgName = " + pkgName + " userId = " + appType);
        if (appType == 6) {
            if (hybridAppSpeedUpWhiteList != null && hybridAppSpeedUpWhiteList.contains(pkgName)) {
                // Removes by index, so only the first matching entry goes.
                hybridAppSpeedUpWhiteList.remove(hybridAppSpeedUpWhiteList.indexOf(pkgName));
                Message msg = Message.obtain();
                msg.what = MSG_REMOVE_FROM_SPEEDUP_WHITELIST;
                msg.obj = pkgName;
                msg.arg1 = appType;
                workHandler.sendMessage(msg);
            }
        } else if (appType == 999) {
            if (doubleAppSpeedUpWhiteList != null && doubleAppSpeedUpWhiteList.contains(pkgName)) {
                doubleAppSpeedUpWhiteList.remove(doubleAppSpeedUpWhiteList.indexOf(pkgName));
                Message msg = Message.obtain();
                msg.what = MSG_REMOVE_FROM_SPEEDUP_WHITELIST;
                msg.obj = pkgName;
                msg.arg1 = appType;
                workHandler.sendMessage(msg);
            }
        } else {
            if (speedUpWhiteList != null && speedUpWhiteList.contains(pkgName)) {
                speedUpWhiteList.remove(speedUpWhiteList.indexOf(pkgName));
                Message msg = Message.obtain();
                msg.what = MSG_REMOVE_FROM_SPEEDUP_WHITELIST;
                msg.obj = pkgName;
                msg.arg1 = appType;
                workHandler.sendMessage(msg);
                // The weather package and its provider package are kept together in the type-0
                // list: removing the first also removes the second, both in memory and in the
                // provider.
                String anotherImportantPkg = null;
                if ("com.vivo.weather".equals(pkgName)) {
                    anotherImportantPkg = "com.vivo.weather.provider";
                    speedUpWhiteList.remove(anotherImportantPkg);
                }

                if (anotherImportantPkg != null) {
                    msg = Message.obtain();
                    msg.what = MSG_REMOVE_FROM_SPEEDUP_WHITELIST;
                    msg.obj = anotherImportantPkg;
                    // arg1 is left at Message.obtain's default of 0, so the handler deletes the
                    // provider entry with app_type 0.
                    workHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Mirrors removeAppFromSpeedUpWhiteList. The contains check stops duplicates, and a list that
     * is still null makes the call do nothing, including the provider write.
     */
    public synchronized void addAppToSpeedUpWhiteList(String pkgName, int appType) {
        UpSlideLog.logDebug(TAG, "addAppToSpeedUpWhiteList >>> pkgName = " + pkgName + " userId = " + appType);
        if (appType == 6) {
            if (hybridAppSpeedUpWhiteList != null && !hybridAppSpeedUpWhiteList.contains(pkgName)) {
                hybridAppSpeedUpWhiteList.add(pkgName);
                Message msg = Message.obtain();
                msg.what = MSG_ADD_TO_SPEEDUP_WHITELIST;
                msg.obj = pkgName;
                msg.arg1 = appType;
                workHandler.sendMessage(msg);
            }
        } else if (appType == 999) {
            if (doubleAppSpeedUpWhiteList != null && !doubleAppSpeedUpWhiteList.contains(pkgName)) {
                doubleAppSpeedUpWhiteList.add(pkgName);
                Message msg = Message.obtain();
                msg.what = MSG_ADD_TO_SPEEDUP_WHITELIST;
                msg.obj = pkgName;
                msg.arg1 = appType;
                workHandler.sendMessage(msg);
            }
        } else {
            if (speedUpWhiteList != null && !speedUpWhiteList.contains(pkgName)) {
                speedUpWhiteList.add(pkgName);
                Message msg = Message.obtain();
                msg.what = MSG_ADD_TO_SPEEDUP_WHITELIST;
                msg.obj = pkgName;
                msg.arg1 = appType;
                workHandler.sendMessage(msg);
                String anotherImportantPkg = null;
                // Adding the weather package also adds its provider package to the type-0 list.
                if ("com.vivo.weather".equals(pkgName)) {
                    anotherImportantPkg = "com.vivo.weather.provider";
                    speedUpWhiteList.add(anotherImportantPkg);
                }

                if (anotherImportantPkg != null) {
                    msg = Message.obtain();
                    msg.what = MSG_ADD_TO_SPEEDUP_WHITELIST;
                    msg.obj = anotherImportantPkg;
                    // As with removal, arg1 stays 0, so the handler inserts this entry with
                    // app_type 0.
                    workHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Uses the same code mapping as the insert path: 6 deletes app_type 6, 999 deletes app_type 5,
     * and others delete app_type 0. Returns the number of rows the provider reports as deleted.
     */
    private int deleteFromSpeedUpWhiteListDatabase(String pkgName, int userId) {
        final ContentResolver resolver = context.getContentResolver();
        int result;
        if (userId == 6) {
            result = resolver.delete(speedUpWhiteListUri, "pkgname=? AND app_type=?", new String[]{pkgName, "6"});
        } else if (userId == 999) {
            result = resolver.delete(speedUpWhiteListUri, "pkgname=? AND app_type=?", new String[]{pkgName, "5"});
        } else {
            result = resolver.delete(speedUpWhiteListUri, "pkgname=? AND app_type=?", new String[]{pkgName, "0"});
        }
        UpSlideLog.logDebug(TAG, "deleteFromSpeedUpWhiteListDatabase >>> pkgName = " + pkgName + " userId = " + userId + ", result = " + result);
        return result;
    }

    /**
     * Returns true when the provider returns a row URI. userId is only logged; the stored type
     * comes from appType.
     */
    private boolean insertToSpeedUpWhiteListDatabase(String pkgName, String procName, int appType, int userId) {
        boolean result = false;
        final ContentValues values = new ContentValues();
        final ContentResolver resolver = context.getContentResolver();
        values.put("pkgname", pkgName);
        values.put("proname", procName);
        values.put("app_type", Integer.valueOf(appType));
        if (resolver.insert(speedUpWhiteListUri, values) != null) {
            result = true;
        }
        UpSlideLog.logDebug(TAG, "insertToSpeedUpWhiteListDatabase >>> pkgName = " + pkgName + " userId = " + userId + ", success = " + result);
        return result;
    }

    /** 判断是否在白名单中 */
    public boolean isInSpeedUpWhiteList(String pkgName, int userId) {
        boolean inList;
        // Not synchronized; it reads whichever list object the last reload or edit left. The codes
        // map as in the add and remove methods, so a code such as 10 checks the main list.
        if (userId == 6) {
            inList = hybridAppSpeedUpWhiteList != null && hybridAppSpeedUpWhiteList.contains(pkgName);
        } else if (userId == 999) {
            inList = doubleAppSpeedUpWhiteList != null && doubleAppSpeedUpWhiteList.contains(pkgName);
        } else {
            inList = speedUpWhiteList != null && speedUpWhiteList.contains(pkgName);
        }
        return inList;
    }

    private void updateForbidBgList() {
        // The same field holds either the permission-manager rows or the other provider's rows,
        // depending on permissionManagerExists.
        if (permissionManagerExists) {
            forbidBgStartList = queryAutoStartPackages();
        } else {
            forbidBgStartList = queryList(forbidBgStartUri, new String[]{"pkgname"}, null, null, null);
        }
    }

    /** 判断是否在禁止后台启动白名单中 */
    public boolean isInForbidBgList(String pkgName) {
        // Returns false while the list has not been loaded.
        if (forbidBgStartList == null) {
            return false;
        } else {
            return forbidBgStartList.contains(pkgName);
        }
    }

    private void noOp() {
        // 暂不加载额外名单
    }

    /**
     * Only calls noOp, so the extra list stays as it was.
     */
    public void ensureExtraList() {
        if (extraWhiteList == null || extraWhiteList.size() == 0) {
            noOp();
        }
    }

    public boolean isInExtraList(String pkgName) {
        // Returns false while extraWhiteList is null.
        if (extraWhiteList == null) {
            return false;
        } else {
            return extraWhiteList.contains(pkgName);
        }
    }

    /**
     * With recentPrivacyEnabled false, every package reports as unprotected. Otherwise the checks
     * run in order: visible config list, user list, software-lock list, and the dynamic list only
     * while dynamicPrivacyEnabled. Example: a package found only in dynamicPrivacyList is
     * protected while recent_dynamic_privacy_setting is 1 and not while it is 0.
     */
    public boolean isPrivacyProtected(String pkgName) {
        boolean isProtected = false;
        if (recentPrivacyEnabled) {
            if (getVisiblePrivacyList().contains(pkgName)) {
                isProtected = true;
            } else if (selfPrivacyList != null && selfPrivacyList.contains(pkgName)) {
                isProtected = true;
            } else if (privacyAppListFromSoftwareLock != null && privacyAppListFromSoftwareLock.contains(pkgName)) {
                isProtected = true;
            } else if (dynamicPrivacyEnabled && dynamicPrivacyList != null && dynamicPrivacyList.contains(pkgName)) {
                isProtected = true;
            }
        }
        return isProtected;
    }

    /**
     * Independent of both privacy switches; it only checks blurAnywayList.
     */
    public boolean isBlurAnyway(String pkgName) {
        return blurAnywayList != null && blurAnywayList.contains(pkgName);
    }

    /**
     * Tries the remote config first and falls back to the bundled asset when the loader returns
     * null. If the fallback throws, privacyList stays null, and getVisiblePrivacyList treats that
     * as empty.
     */
    public void updatePrivacyList() {
        UpSlideLog.logDebug(TAG, "updatePrivacyList");
        privacyList = PrivacyConfigLoader.loadPrivacyConfig(context, "content://com.vivo.abe.unifiedconfig.provider/configs", "ControlCentre", "1", "1.0.0");
        UpSlideLog.logDebug(TAG, "updatePrivacyList >>> mPrivacyList = " + privacyList);
        if (privacyList == null) {
            try {
                privacyList = PackageNamesParser.loadPackageNamesFromAssets(context, "com.vivo.upslide_PravacyAppList.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same fallback pattern as updatePrivacyList, so getProhibitedMenus can return null when both
     * sources fail.
     */
    public void updateProhibitedMenus() {
        prohibitedMenus = BlackListConfigLoader.queryConfigList(context, "content://com.vivo.abe.unifiedconfig.provider/configs", "ControlCentre", "1", "1.0.0");
        UpSlideLog.logDebug(TAG, "updateProhibitedMenus >>> mSwitcherBlackList = " + prohibitedMenus);
        if (prohibitedMenus == null) {
            try {
                prohibitedMenus = PackageNamesParser.loadPackageNamesFromAssets(context, "com.vivo.upslide_PravacyMenusList.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the field itself, so later reloads replace what new callers get but not what earlier
     * callers hold.
     */
    public List<String> getProhibitedMenus() {
        return prohibitedMenus;
    }

    /**
     * Called from onReceive on the main thread. Software-lock packages are filtered by
     * closedLockedSoftwareList; other packages go to the dynamic list.
     */
    private void insertPackageToPrivacyList(List<String> packageList, boolean blurAnyway, boolean privacyStateFromSoftwareLock) {
        UpSlideLog.logDebug(TAG, "insertPackageToPrivacyList >>> blurAnyway = " + blurAnyway + " fromSoftwareLock = " + privacyStateFromSoftwareLock);
        if (privacyStateFromSoftwareLock) {
            for (String pkg : packageList) {
                //如果用户关闭过该应用的隐私页面，那么不将该应用加入列表
                if (closedLockedSoftwareList.contains(pkg)) {
                    UpSlideLog.logDebug(TAG, "Privacy closed by user. It will not add to list before remove from software lock.");
                    continue;
                }
                //应用若按要求加入进去了，但是并不代表从加入的顺序是软件锁里应用加入顺序，如有需要需在更改
                if (!privacyAppListFromSoftwareLock.contains(pkg)) {
                    privacyAppListFromSoftwareLock.add(pkg);
                    if (blurAnyway) {
                        if (!blurAnywayList.contains(pkg)) {
                            blurAnywayList.add(pkg);
                        }
                    }
                }
            }
        } else {
            // The dynamic path ignores blurAnyway and skips packages already present.
            for (String pkg : packageList) {
                if (!dynamicPrivacyList.contains(pkg)) {
                    dynamicPrivacyList.add(pkg);
                }
            }
        }
        // Persists all three sets after every call, even when nothing changed.
        savePrivacyState();
    }

    /**
     * Software-lock removals also clear the package from closedLockedSoftwareList, blurAnywayList
     * and selfPrivacyList; dynamic removals touch only dynamicPrivacyList.
     */
    private void removePackageFromPrivacyList(List<String> packageList, boolean privacyStateFromSoftwareLock) {
        UpSlideLog.logDebug(TAG, "removePackageFromPrivacyList >>> fromSoftwareLock = " + privacyStateFromSoftwareLock);
        for (String pkg : packageList) {
            if (privacyStateFromSoftwareLock) {
                privacyAppListFromSoftwareLock.remove(pkg);
                //如果privacyAppListFromSoftwareLock中有该应用，则该应用必然在软件锁列表中。如果
                //用户在该应用设置成隐私应用后关闭自己的隐私页面，那么该应用应该从closedLockedSoftwareList
                //中移除，因为该应用在软件锁列表中而不在隐私最近列表中，不符合closelocked列表的含义
                closedLockedSoftwareList.remove(pkg);
                saveClosedLockedSoftwareList();
                blurAnywayList.remove(pkg);
                // Passing replacing false means the package also leaves selfPrivacyList, and that
                // list is saved again.
                updateSelfPrivacyList(pkg, false);
            } else {
                dynamicPrivacyList.remove(pkg);
            }
        }
        savePrivacyState();
    }

    /**
     * Stored as sets, so duplicates collapse and order is not kept; loadPrivacyState restores them
     * in set iteration order.
     */
    private synchronized void savePrivacyState() {
        privacyAppsPrefs = context.getSharedPreferences("privacy_apps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = privacyAppsPrefs.edit();
        editor.putStringSet("dynamic_privacy_app_list", new HashSet<String>(dynamicPrivacyList));
        editor.putStringSet("privacy_app_list_from_software_lock", new HashSet<String>(privacyAppListFromSoftwareLock));
        editor.putStringSet("blur_anyway_set", new HashSet<String>(blurAnywayList));
        editor.apply();
    }

    /**
     * Collects every requested column of each row into one list, skipping values already present.
     * Example: rows "a", "b", "a" give ["a", "b"]. An exception is logged and the list read so far
     * is returned, and the cursor is closed in finally.
     */
    private List<String> queryList(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        UpSlideLog.logDebug(TAG, "queryDatabase >>> uri = " + uri);
        Cursor cursor = null;
        List<String> outList = new ArrayList<>();
        final ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(uri, columns, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    for (int i = 0; i < columns.length; i++) {
                        String pkgName = cursor.getString(i);
                        if (outList.contains(pkgName)) {
                            continue;
                        }
                        UpSlideLog.logDebug(TAG, "queryDatabase >>> insert [" + pkgName + "] to list");
                        outList.add(pkgName);
                    }
                }
            } else {
                UpSlideLog.logDebug(TAG, "queryDatabase >>> no data exists!");
            }
        } catch (Exception e) {
            UpSlideLog.logDebug(TAG, "queryDatabase >>> error!");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return outList;
    }

    /**
     * Runs on the main thread because both receivers were registered without a scheduler Handler.
     * Boot and config broadcasts only queue tasks for the work thread; privacy-list broadcasts are
     * applied here directly; package removals are passed to the work thread in a Bundle.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        UpSlideLog.logDebug(TAG, "onReceive >>> action = " + action);
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                Message msg = Message.obtain();
                msg.what = MSG_QUERY_SPEEDUP_WHITELIST;
                msg.arg1 = TASK_UPDATE_FORBID_BG_LIST;
                workHandler.sendMessage(msg);
                break;
            case "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_ControlCentre": {
                msg = Message.obtain();
                msg.what = MSG_QUERY_SPEEDUP_WHITELIST;
                msg.arg1 = TASK_UPDATE_PRIVACY_APPS;
                workHandler.sendMessage(msg);
                break;
            }
            case "vivo.intent.action.HANDLE_PRIVACY_LIST": {
                // Merges the list extra and the single-package extra. Example: package_list ["a"]
                // with package "b", to_insert true and from_software_lock false add "a" and "b" to
                // dynamicPrivacyList.
                ArrayList<String> pkgList = intent.getStringArrayListExtra("package_list");
                if (pkgList == null) {
                    pkgList = new ArrayList<>();
                }
                String pkg = intent.getStringExtra("package");
                if (pkg != null) {
                    pkgList.add(pkg);
                }
                UpSlideLog.logDebug(TAG, "onReceive >>> pkgList = " + pkgList);
                if (pkgList.size() > 0) {
                    // to_insert defaults to false, so a broadcast that omits it removes the
                    // packages.
                    boolean insertOrDelete = intent.getBooleanExtra("to_insert", false);
                    boolean blurAnyway = intent.getBooleanExtra("blur_anyway", false);
                    boolean privacyStateFromSoftwareLock = intent.getBooleanExtra("from_software_lock", false);
                    if (insertOrDelete) {
                        insertPackageToPrivacyList(pkgList, blurAnyway, privacyStateFromSoftwareLock);
                    } else {
                        removePackageFromPrivacyList(pkgList, privacyStateFromSoftwareLock);
                    }
                }
                // Listeners are notified even when the broadcast carried no packages.
                if (listeners != null && listeners.size() >= 1) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (WhiteListCallback callback : listeners.values()) {
                                callback.onPrivacyChanged();
                            }
                        }
                    });
                }
                break;
            }
            case Intent.ACTION_PACKAGE_REMOVED: {
                Uri uri = intent.getData();
                String packageName = null;
                if (uri != null) {
                    // For a package: URI the scheme-specific part is the package name.
                    packageName = uri.getSchemeSpecificPart();
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    UpSlideLog.logDebug(TAG, "packageName: " + packageName + "  replacing: " + replacing);
                    msg = Message.obtain();
                    msg.what = MSG_SELF_PRIVACY_UPDATED;
                    msg.arg1 = 6;
                    Bundle data = new Bundle();
                    data.putString("pkg", packageName);
                    data.putBoolean("replacing", replacing);
                    msg.setData(data);
                    workHandler.sendMessage(msg);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checked once, from the constructor, so installing or removing that package later has no
     * effect until a new instance is made.
     */
    private boolean checkPermissionManagerInstalled() {
        return DeviceUtils.isPackageInstalled(context, "com.vivo.permissionmanager");
    }

    /**
     * 查询应用是否可自启动
     */
    private List<String> queryAutoStartPackages() {
        Cursor cursor = null;
        final ContentResolver resolver = context.getContentResolver();
        List<String> autoStartPackageList = new ArrayList<>();
        try {
            // Collects rows with currentstate=0 without removing duplicates, unlike queryList. On
            // error, the list holds whatever was read before the failure.
            cursor = resolver.query(permissionBgStartUri, new String[]{"pkgname"}, "currentstate=0", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    autoStartPackageList.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        UpSlideLog.logDebug(TAG, "getAutoStartPackageList >>> autoStartPackageList = " + autoStartPackageList);
        return autoStartPackageList;
    }

    /**
     * A missing setting reads as 1, so each switch counts as enabled until it is explicitly set to
     * another value.
     */
    private void updateSettingsFlags() {
        final ContentResolver resolver = context.getContentResolver();
        recentPrivacyEnabled = Settings.System.getInt(resolver, "recent_privacy_setting", 1) == 1;
        dynamicPrivacyEnabled = Settings.System.getInt(resolver, "recent_dynamic_privacy_setting", 1) == 1;
    }

    /**
     * Reached on the work thread for package removals and from removePackageFromPrivacyList.
     * During an update (replacing true) the package stays. selfPrivacyList must be non-null, so
     * loadPrivacyState must have run.
     */
    private void updateSelfPrivacyList(String pkg, boolean replacing) {
        UpSlideLog.logDebug(TAG, "updateSelfPrivacyList, replacing = " + replacing);
        if (!replacing && pkg != null && selfPrivacyList.contains(pkg)) {
            selfPrivacyList.remove(pkg);
            saveSelfPrivacyList(selfPrivacyList);
        }
    }

    /**
     * Makes the given list the field and rewrites the file. clear drops keys left over from a
     * longer earlier list, then the count and one key per index are written. Example: ["x", "y"]
     * writes count 2, "0"="x" and "1"="y". selfPrivacyPrefs must already be assigned.
     */
    public void saveSelfPrivacyList(List<String> privacyList) {
        this.selfPrivacyList = privacyList;
        final SharedPreferences.Editor editor = selfPrivacyPrefs.edit();
        editor.clear();
        editor.putInt("upslide_self_privacy_count", privacyList.size());
        for (int i = 0; i < privacyList.size(); i++) {
            editor.putString(i + "", privacyList.get(i));
        }
        editor.apply();
    }

    public List<String> loadSelfPrivacyList() {
        // Before loadPrivacyState has assigned the prefs, returns a new empty list and makes it
        // the field. Otherwise it refills the existing list in place from the file, skipping
        // indexes whose key is missing.
        if (selfPrivacyList == null || selfPrivacyPrefs == null) {
            selfPrivacyList = new ArrayList<>();
            return selfPrivacyList;
        }
        int size;
        selfPrivacyList.clear();
        size = selfPrivacyPrefs.getInt("upslide_self_privacy_count", 0);
        for (int i = 0; i < size; i++) {
            String pkg = selfPrivacyPrefs.getString(i + "", null);
            if (pkg != null) {
                selfPrivacyList.add(pkg);
            }
        }
        return selfPrivacyList;
    }

    /**
     * Returns an empty list when privacyList is null; otherwise returns privacyList without the
     * packages in closedPrivacyPkgs.
     */
    public List<String> getVisiblePrivacyList() {
        List<String> privacyListAfterClosedApps = new ArrayList<>();
        if (privacyList != null) {
            privacyListAfterClosedApps = privacyList;
            privacyListAfterClosedApps.removeAll(closedPrivacyPkgs);
        }
        return privacyListAfterClosedApps;
    }

    /**
     * Concatenates the user list (re-read from its file), the visible config list and the
     * software-lock list without removing duplicates, so a package found in two sources appears
     * twice.
     */
    public List<String> getAllPrivacyPackages() {
        List<String> privacyPackages = new ArrayList<>();
        privacyPackages.addAll(loadSelfPrivacyList());
        privacyPackages.addAll(getVisiblePrivacyList());
        privacyPackages.addAll(privacyAppListFromSoftwareLock);
        UpSlideLog.logDebug(TAG, "mPrivacyAppListFromSoftwareLock = " + privacyAppListFromSoftwareLock);
        return privacyPackages;
    }

    /**
     * Appends to the in-memory lists without clearing them first, so it relies on being called
     * once during the init task. Example: a stored string "a;b" adds "a" and "b" to
     * closedPrivacyPkgs.
     */
    private void loadClosedPrivacyState() {
        int size;
        String pkgsHaveClosedPrivacy = privacyAppsPrefs.getString("pkgs_has_closed_privacy", "");
        if (!TextUtils.isEmpty(pkgsHaveClosedPrivacy)) {
            String[] closedApps = pkgsHaveClosedPrivacy.split(";");
            for (String pkg : closedApps) {
                closedPrivacyPkgs.add(pkg);
            }
        }
        size = lockedPkgsPrefs.getInt("locked_pkgs_has_closed_privacy_count", 0);
        for (int i = 0; i < size; i++) {
            String pkg = lockedPkgsPrefs.getString(i + "", null);
            if (pkg != null) {
                closedLockedSoftwareList.add(pkg);
            }
        }
    }

    /**
     * Takes the package out of the software-lock privacy list and, if it is a locked app, records
     * it in closedLockedSoftwareList so later software-lock inserts skip it. It then appends it to
     * the ';'-joined closed string: existing "a" plus "b" becomes "a;b". Needs the init task to
     * have set the prefs and softwareLockApps.
     */
    public void closePrivacyForPackageByUser(String pkg) {
        UpSlideLog.logDebug(TAG, "closePrivacyForPackageByUser pkg = " + pkg);
        if (privacyAppListFromSoftwareLock.contains(pkg)) {
            privacyAppListFromSoftwareLock.remove(pkg);
            savePrivacyState();
        }
        if (softwareLockApps.contains(pkg) && !closedLockedSoftwareList.contains(pkg)) {
            closedLockedSoftwareList.add(pkg);
            saveClosedLockedSoftwareList();
        }
        String pkgsHaveClosedPrivacy = privacyAppsPrefs.getString("pkgs_has_closed_privacy", "");
        SharedPreferences.Editor editor = privacyAppsPrefs.edit();
        if (!TextUtils.isEmpty(pkgsHaveClosedPrivacy)) {
            pkgsHaveClosedPrivacy += ";" + pkg;
        } else {
            pkgsHaveClosedPrivacy = pkg;
        }
        editor.putString("pkgs_has_closed_privacy", pkgsHaveClosedPrivacy);
        editor.apply();
        closedPrivacyPkgs.add(pkg);
    }

    /**
     * Uses the same count-plus-index layout as saveSelfPrivacyList, written to lockedPkgsPrefs;
     * clear drops indexes from a longer earlier list.
     */
    private void saveClosedLockedSoftwareList() {
        UpSlideLog.logDebug(TAG, "updateClosedLockedSoftwareList, mPrivacyClosedAppsInSoftwareLockList = " + closedLockedSoftwareList);
        final SharedPreferences.Editor editor = lockedPkgsPrefs.edit();
        editor.clear();
        editor.putInt("locked_pkgs_has_closed_privacy_count", closedLockedSoftwareList.size());
        for (int i=0; i<closedLockedSoftwareList.size(); i++) {
            editor.putString(i + "", closedLockedSoftwareList.get(i));
        }
        editor.apply();
    }

    /**
     * Runs during init and on every software-lock provider change. Clearing first means packages
     * removed from the provider drop out; on a query error the list stays empty or partly filled.
     */
    private void loadSoftwareLockApps() {
        Cursor cursor = null;
        softwareLockApps.clear();
        final ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(softwareLockAppListUri, new String[] {"packagename"}, "locked=?", new String[] {"1"}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    softwareLockApps.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    UpSlideLog.logDebug(TAG, "getSoftwareLockApps >>> mSoftwareLockAppsList = " + softwareLockApps);
    }

    /**
     * Run near the end of the init task; it calls bindWhitelistService on the DoubleAppUtils
     * singleton.
     */
    private void refreshLockState() {
        DoubleAppUtils.getInstance(context).bindWhitelistService();
    }

    /**
     * Returns the field itself, not a copy, so callers see later in-memory edits until a reload
     * replaces the object.
     */
    public List<String> getSpeedUpWhiteList() {
        return speedUpWhiteList;
    }

    public List<String> getSelfPrivacyList() {
        return selfPrivacyList;
    }

    /**
     * Works on the type-0 list only. Each current entry goes through removeAppFromSpeedUpWhiteList
     * and each new one through addAppToSpeedUpWhiteList, so every change queues its own provider
     * write. The null check makes sure the add calls, which skip a null list, take effect.
     */
    public void setSpeedUpWhiteList(List<String> speedUpWhiteList) {
        if (this.speedUpWhiteList == null) {
            this.speedUpWhiteList = new ArrayList<>();
        }
        removeAllSpeedUpWhiteList();
        addAllSpeedUpWhiteList(speedUpWhiteList);
    }

    private void removeAllSpeedUpWhiteList() {
        if (speedUpWhiteList != null && !speedUpWhiteList.isEmpty()) {
            // Iterates over a copy because removeAppFromSpeedUpWhiteList changes speedUpWhiteList
            // during the loop, which would otherwise throw ConcurrentModificationException.
            List<String> whiteList = new ArrayList<>();
            whiteList.addAll(speedUpWhiteList);
            for (String pkg : whiteList) {
                removeAppFromSpeedUpWhiteList(pkg, 0);
            }
        }
    }

    private void addAllSpeedUpWhiteList(List<String> whiteList) {
        if (whiteList != null && !whiteList.isEmpty()) {
            for (String pkg : whiteList) {
                addAppToSpeedUpWhiteList(pkg, 0);
            }
        }
    }

    /**
     * Refills the existing list object instead of replacing it, so a list returned earlier by
     * getSelfPrivacyList sees the new contents, then saves it to selfPrivacyPrefs.
     */
    public void setSelfPrivacyList(List<String> selfPrivacyList) {
        if (this.selfPrivacyList == null) {
            this.selfPrivacyList = new ArrayList<>();
        }
        this.selfPrivacyList.clear();
        this.selfPrivacyList.addAll(selfPrivacyList);
        saveSelfPrivacyList(this.selfPrivacyList);
    }
}
