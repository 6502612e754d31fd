/*
 * Finds the user's clone profile and keeps a list of packages allowed a second instance. The
 * constructor resolves the clone profile id into static fields. bindWhitelistService connects to a
 * whitelist service; on connection the list is refreshed, a change callback is registered and the
 * service is unbound again. When the callback reports a change, the class binds again, so each
 * update runs the same connect, refresh and unbind cycle.
 */
package com.vivo.upslide.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.IPackageManager;
import android.content.pm.UserInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;

import com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback;
import com.vivo.doubleinstance.aidl.IDIWhitelistQueryFunc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DoubleAppUtils.
 */
public class DoubleAppUtils {

    private static final String TAG = "DoubleAppUtils";

    private static DoubleAppUtils instance = null;

    /**
     * Default entries, used until a successful service refresh replaces the list.
     */
    private List<String> whitelistPackages = new ArrayList<String>(Arrays.asList(
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.taobao.taobao"
    ));

    /**
     * Static, so the results are shared by all callers, including the static getters.
     */
    private static boolean doubleAppUserExist = false; //双应用用户是否存在
    private static int doubleAppUserId;//双应用用户的id

    private Context appContext = null;

    /**
     * Keeps the application context so the singleton does not hold on to the caller's context.
     * Both lookups run once here.
     */
    private DoubleAppUtils(Context context) {
        appContext = context.getApplicationContext();
        init();
    }

    /**
     * Locks on LOCK, a static field set when the class loads, so it exists before the first call.
     */
    public static DoubleAppUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DoubleAppUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the cached id, which is 0 until a query has run and -10000 when no clone profile was
     * found. Any exception from the package service is logged and reported as false.
     */
    public static boolean isPackageAvailable2() {
        boolean isAvailable = false;
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        try {
            isAvailable = pm.isPackageAvailable("com.tencent.mm", doubleAppUserId);
        } catch (Exception e) {
            UpSlideLog.logDebug(TAG, "isPackageAvailable(), e = " + e);
        }
        UpSlideLog.logDebug(TAG, "isPackageAvailable = " + isAvailable);
        return isAvailable;
    }


    /**
     * checkDoubleAppUserExist runs the profile query itself, so the second call repeats the same
     * lookup.
     */
    public void init() {
        checkDoubleAppUserExist(appContext);
        queryDoubleAppUserId(appContext);
    }

    /**
     * The ROM's UserManager.isDoubleAppUserExist is, on Android 15, a clone profile of this user.
     */
    public boolean checkDoubleAppUserExist(Context context) {
        doubleAppUserExist = queryDoubleAppUserId(context) != -10000;
        UpSlideLog.logInfo(TAG, "isDoubleAppUserExistRef-isDoubleAppUserExist = " + doubleAppUserExist);

        return doubleAppUserExist;
    }

    /**
     * The ROM's UserManager.getDoubleAppUserId is, on Android 15, the id of this user's clone
     * profile; -10000 when there is none.
     */
    public int queryDoubleAppUserId(Context context) {
        // Preset to -10000, so a failed lookup or a user with no clone profile leaves this value.
        doubleAppUserId = -10000;
        try {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            for (UserInfo info : um.getProfiles(UserHandle.myUserId())) {
                // If several profiles are clones, the last one in the list wins.
                if (info.isCloneProfile()) {
                    doubleAppUserId = info.id;
                }
            }
        } catch (Exception e) {
            UpSlideLog.logInfo(TAG, "-getDoubleAppUserIdRef-e = " + e);
            e.printStackTrace();
        }
        UpSlideLog.logInfo(TAG, "getDoubleAppUserIdRef-doubleAppUserId = " + doubleAppUserId);
        return doubleAppUserId;
    }

    public static int getDoubleAppUserIdValue() {
        return doubleAppUserId;
    }


    /////////// Double App Whitelist
    private static final Object LOCK = new Object();
    /**
     * Set when the service connects and cleared on unbind, so calls made outside a connection see
     * null and return early.
     */
    private static IDIWhitelistQueryFunc queryFunc = null;


    public void unbindWhitelistService() {
        appContext.unbindService(serviceConnection);
        queryFunc = null;
    }

    /**
     * The bind is asynchronous; the work happens in onServiceConnected.
     */
    public void bindWhitelistService() {
        Intent intent = new Intent("com.vivo.doubleinstance.WhitelistQureyService");
        intent.setClassName("com.vivo.doubleinstance", "com.vivo.doubleinstance.WhitelistQureyService");
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when not connected, so the previous list is kept.
     */
    public void refreshWhitelist() {
        if (queryFunc == null) {
            UpSlideLog.logDebug(TAG, "queryFunc = null, return");
            return;
        }

        // The old list is dropped before the remote call, so a RemoteException leaves an empty
        // list rather than the earlier one.
        whitelistPackages.clear();
        List<String> packageList = new ArrayList<String>();
        try {
            packageList = queryFunc.getPackageList();
            UpSlideLog.logInfo(TAG, "getDoubleInstanceAppList = " + packageList);
        } catch (RemoteException e) {
            UpSlideLog.logError(TAG, "getDoubleInstanceAppList error. e = " + e);
        }
        whitelistPackages = packageList;
    }


    /**
     * Registered with the service and kept across unbinds, so the same stub can be unregistered
     * and registered again.
     */
    private IDIWhitelistQueryCallback.Stub queryCallback =  new IDIWhitelistQueryCallback.Stub() {

        @Override
        public void onWhitelistQueried(List<String> dilist) {
            // Called on a binder thread; rebind from the worker handler.
            WorkerHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    bindWhitelistService();
                }
            });
        }

        @Override
        public void onEnabledChanged(boolean enable) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onResultCode(int state) {

        }
    };


    /**
     * Unregisters first so that repeated connections do not register the same callback twice. Each
     * step catches its own RemoteException, so a failed unregister does not stop the register.
     */
    public void registerQueryCallback() {
        if (queryFunc == null) {
            UpSlideLog.logDebug(TAG, "queryFunc = null, return");
            return;
        }


        try {
            queryFunc.unregisterCallback(queryCallback);
        } catch (RemoteException e) {
            UpSlideLog.logError(TAG, "unregisterCallback error. e = " + e);
        }

        try {
            queryFunc.registerCallback(queryCallback);
        } catch (RemoteException e) {
            UpSlideLog.logError(TAG, "registerCallback error. e = " + e);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UpSlideLog.logInfo(TAG, "service connected");
            queryFunc = IDIWhitelistQueryFunc.Stub.asInterface(service);

            // Order matters: refresh and register need queryFunc, and unbindWhitelistService
            // clears it.
            refreshWhitelist();
            registerQueryCallback();
            unbindWhitelistService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            UpSlideLog.logInfo(TAG, "service disconnected");
        }
    };

    /**
     * Returns the live list object, which a later refresh replaces rather than changes.
     */
    public List<String> getWhitelistPackages() {
        return whitelistPackages;
    }
}
