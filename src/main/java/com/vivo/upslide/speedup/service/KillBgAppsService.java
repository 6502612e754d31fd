/*
 * Runs a one-shot pass that kills background apps on a worker thread, then broadcasts how much
 * memory was freed. onStartCommand copies the request extras into fields and posts message 0
 * carrying the reserved packages to a HandlerThread. The handler broadcasts a start intent and
 * runs killApps, which posts message 1 when the pass ends. Message 1 broadcasts the result,
 * reports stats and stops the service. speedupDone lets that result go out only once per request,
 * and onDestroy quits the worker looper.
 */
package com.vivo.upslide.speedup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.speedup.core.SpeedUpManager;
import com.vivo.upslide.speedup.models.RunningAppInfo;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Arrays;

public class KillBgAppsService extends Service {
    public Context service;
    private SpeedUpManager appManager;
    private int killCount = 0;
    /**
     * Free-memory difference from the last kill pass; reset to 0 on each start and left at 0 when
     * nothing was killed.
     */
    private long releaseRam = 0L;
    private boolean includeWhite = false;
    private String pkgName;
    /**
     * Starts true and is re-queried only for requests from the hiboard package, so other requests
     * keep the last value.
     */
    private boolean hasTaskToRemove = true;
    private Handler handler;
    private HandlerThread workerThread;
    /**
     * Guards message 1 so the done broadcast, stats report and stopSelf run at most once per
     * request; cleared when a new pass is posted.
     */
    private boolean speedupDone = false;
    /**
     * Set only in onCreate, so the reported duration counts from service creation, not from each
     * start command.
     */
    long startTime = 0L;
    long endTime = 0L;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        UpSlideLog.logInfo("KillBgAppsService", "KillBgAppsService.onCreate()");
        appManager = SpeedUpManager.getInstance(getApplicationContext());
        // Killing runs on its own looper, off the main thread; its messages run in order, so
        // message 1 posted from inside killApps is handled only after message 0 returns.
        workerThread = new HandlerThread("killBgApps");
        workerThread.start();
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // kill background apps
                        UpSlideLog.logDebug("KillBgAppsService", "handleMessage ::: MSG_KILL_BG_APPS");
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        Intent intent = new Intent("bbk.intent.action.KILL_ALL_APPS_START");
                        sendBroadcast(intent);
                        // Only the super power save package skips the memory measurements in
                        // killApps.
                        boolean isSuperPowerSave = !TextUtils.isEmpty(pkgName) && "com.bbk.SuperPowerSave".equals(pkgName);
                        try {
                            // msg.obj is the reserve_pkgs extra and may be null when the intent
                            // lacks it.
                            appManager.setReservedPkgs((ArrayList<String>) msg.obj);
                            killApps(includeWhite, pkgName, isSuperPowerSave);
                        } catch (Exception e) {
                            // If killApps throws before posting message 1, no done broadcast is
                            // sent and this path does not stop the service.
                            e.printStackTrace();
                        }
                        break;
                    case 1: // killing finished, report the result once
                        if (!speedupDone) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                            final Intent intent1 = new Intent("bbk.intent.action.KILL_ALL_APPS_DONE");
                            intent1.putExtra("PKGNAME", pkgName);
                            intent1.putExtra("releaseRam", releaseRam);
                            intent1.putExtra("HASTASKTOREMOVE",
                                    hasTaskToRemove);
                            intent1.addFlags(16777216);
                            sendBroadcast(intent1);
                            speedupDone = true;
                            UpSlideLog.logDebug("KillBgAppsService",
                                    " send speeding up broadcast complete !!!");
                            endTime = System.currentTimeMillis();
                            UpSlideLog.logDebug("KillBgAppsService", "speeding up time is : "
                                    + (endTime - startTime));
                            // Duration is endTime minus the onCreate time; killCount and
                            // releaseRam come from the last killApps call.
                            appManager.reportSpeedUpStats(pkgName, startTime, endTime, killCount,
                                    releaseRam);
                            // Ends the service, which leads to onDestroy quitting the worker
                            // looper.
                            stopSelf();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpSlideLog.logInfo("KillBgAppsService", "KillBgAppsService.onDestroy ");
        service = null;
        if (workerThread != null) {
            Looper looers = workerThread.getLooper();
            if (looers != null) {
                // Looper.quit drops any messages still queued, so a pending result is not
                // delivered after destroy.
                looers.quit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UpSlideLog.logInfo("KillBgAppsService", "KillBgAppsService.onStartCommand ");
        int startMode;
        // A null intent carries no request, so the service stops at once.
        if (intent == null) {
            stopSelf();
            startMode = super.onStartCommand(intent, flags, startId);
            return startMode;
        }
        service = this;
        // Counters are reset before each pass so an earlier pass's numbers are never reported.
        releaseRam = 0L;
        killCount = 0;
        pkgName = intent.getStringExtra("PKGNAME");
        includeWhite = intent.getBooleanExtra("INCLUDEWHITE", false);
        if ("com.vivo.hiboard".equals(pkgName)) {
            hasTaskToRemove = RecentsManager.getSpeedUpHelper().hasKillableTasks();
        }
        ArrayList<String> reservePkgs = intent.getStringArrayListExtra("reserve_pkgs");
        // Reserved packages go with the kill message, and its pass sets them on the worker;
        // killApps clears them once the pass ends.
        UpSlideLog.logDebug("KillBgAppsService", "mIncludeWhite : "
                + includeWhite + " , intent : " + intent + ", mResourcePkg : " + pkgName
                + ", reservedPkg : "
                + (reservePkgs == null ? "null" : Arrays.toString(reservePkgs.toArray())));
        // Without a requesting package no pass is posted, and nothing in this method stops the
        // service.
        if (pkgName != null) {
            speedupDone = false;
            final Message message = handler.obtainMessage(0, reservePkgs);
            handler.sendMessage(message);
        }
        startMode = super.onStartCommand(intent, flags, startId);
        return startMode;
    }

    /**
     * includeWhite: whether white list apps are killed too.
     * <br/>
     * pkgName: package that requested the speed up.
     * <br/>
     * isSuperPowerSave: whether the request comes from super power save mode; memory is not measured then.
     */
    private void killApps(boolean includeWhite, String pkgName, boolean isSuperPowerSave) {
        // Gets the freed memory by reading free memory before and after the kill and subtracting.
        long release = 0L;
        long startMem = 0L;
        long endMem = 0L;
        // In super power save mode both readings stay 0, so the computed release is 0.
        if (!isSuperPowerSave) {
            appManager.readMemInfo();
            startMem = appManager.getFreeMemSize();
        }
        final ArrayList<RunningAppInfo> results = new ArrayList<RunningAppInfo>();
        // Fills results with the candidate running apps; sorting them comes before the kill call
        // that uses them.
        appManager.computeReleasableMemory(includeWhite, pkgName, results);
        SpeedUpManager.sortByForeground(results);
        appManager.killBgApps(includeWhite, pkgName, results);
        killCount = appManager.getKilledCount();
        if (!isSuperPowerSave) {
            appManager.readMemInfo();
            endMem = appManager.getFreeMemSize();
        }
        if (killCount > 0) {
            // Example: free memory 500000 before and 650000 after gives a release of 150000. The
            // value can be negative if free memory dropped during the pass.
            release = (endMem - startMem);
            releaseRam = release;
        }
        UpSlideLog.logDebug("KillBgAppsService", "mKillAppsNum is : "
                + killCount + " ; mReleaseRam is : " + releaseRam);
        // Queued behind the current message, so the reserved list is cleared on the next line
        // before the result is handled.
        handler.sendEmptyMessage(1);
        appManager.setReservedPkgs(null);
    }
}
