/*
 * Keeps the separate floating-ball package's service running in step with the Secure setting
 * "floating_ball_enabled", and relays calls between it and the up-slide panel. The constructor
 * force-stops that package, reads the setting, starts and binds the service if it is enabled and
 * boot has completed, registers a settings observer, three broadcast receivers and the event bus,
 * and schedules one delayed usage report. Later triggers (setting change, package added, user
 * unlocked, boot completed, reconnect, second keyguard hide) all reach startOrStopService, which
 * acts on the cached enabled flag. The remote service hands back its interface through the
 * callback stub, and each notify method forwards to it only once that interface has been set.
 */
package com.vivo.floatingball;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vivo.floatingball.aidl.IFloatingBallService;
import com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WorkerHandler;
import com.vivo.upslide.UpSlideManager;

import java.util.HashMap;

public class FloatingBallHelper {

    private final static String TAG = "FloatingBallHelper";
    private static final String PACKAGE_NAME = "com.vivo.floatingball";

    private Context context;
    private UpSlideManager upSlideService;
    private Handler handler;
    private DimenUtils configManager;

    /**
     * Cached copy of the setting, written by initFloatingBall and onFloatingBallEnabledChanged;
     * startOrStopService and every report read it, so it must be refreshed before they run.
     */
    private boolean enabled;
    private boolean started = false;
    /**
     * Together with awaitingSecondHide this forms a two-step latch in onKeyguardChanged: the first
     * qualifying hide only arms the latch, the second runs startOrStopService, and after that
     * neither branch fires again.
     */
    private boolean firstKeyguardHide = true;
    private boolean awaitingSecondHide = false;
    /**
     * Last value passed to onKeyguardChanged, starting true; setFloatingBallService replays it so
     * a service that connects late still gets the current shown state.
     */
    private boolean keyguardHidden = true;

    /**
     * Built with a null handler, so onChange is not tied to the main thread; the work is posted to
     * the main-looper handler instead.
     */
    private ContentObserver settingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFloatingBallEnabledChanged();
                }
            });
        }
    };

    private IFloatingBallService floatingBallService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UpSlideLog.logDebug(TAG, "onServiceConnected");
            // The binder given here is not used; the service interface arrives through the
            // callback stub. Only the connect time is kept, for the retry delay below.
            connectedTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            UpSlideLog.logDebug(TAG, "onServiceDisconnected");

            // A connection that lived 5000 ms or more restarts at once; a shorter one waits as
            // long as it lived, e.g. a drop after 1200 ms retries 1200 ms later, which slows
            // restarts of a service that keeps dying quickly.
            long durationMs = SystemClock.elapsedRealtime() - connectedTime;
            if (durationMs >= 5000l) {
                startOrStopService();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startOrStopService();
                    }
                }, durationMs);
            }
        }
    };

    private long connectedTime;
    private SharedPreferences preferences;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpSlideLog.logDebug(TAG, "onReceive >> action = " + intent.getAction());
            // For a package-added broadcast the data is a package: URI whose scheme-specific part
            // is the package name, so only this one package triggers a start.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null && PACKAGE_NAME.equals(uri.getSchemeSpecificPart())) {
                    UpSlideLog.logDebug(TAG, "Floating ball package has added.");
                    startOrStopService();
                }
            } else if ("vivo.intent.action.ALARM_ALERT_FB".equals(intent.getAction())) {
                HashMap<String, String> keyValues = new HashMap<>();
                keyValues.put("sw", enabled ? "1" : "0");
                // The receiver's context parameter hides the field, so the outer instance's
                // context is named explicitly.
                reportEvent(FloatingBallHelper.this.context, "109602", keyValues);
            } else if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                UpSlideLog.logDebug(TAG, " receive user unlocked broadcast");
                startOrStopService();
            }
        }
    };

    public FloatingBallHelper(Context context, UpSlideManager upSlideService) {
        configManager = DimenUtils.getInstance(context);
        sInstance = this;
        this.context = context;
        this.upSlideService = upSlideService;
        // The handler must exist before the observer is registered, because onChange posts to it.
        handler = new Handler(Looper.getMainLooper());
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor("floating_ball_enabled"), true, settingsObserver);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final IntentFilter filterSwitch = new IntentFilter();
        filterSwitch.addAction("vivo.intent.action.ALARM_ALERT_FB");
        FloatingBallHelper.this.context.registerReceiver(receiver, filterSwitch);

        final IntentFilter filterPkgAdd = new IntentFilter();
        // Package-added broadcasts carry a package: URI and only match a filter with that scheme;
        // a separate filter is used because adding the scheme to the alarm filter would stop it
        // matching the data-less alarm intent.
        filterPkgAdd.addDataScheme("package");
        filterPkgAdd.addAction(Intent.ACTION_PACKAGE_ADDED);
        FloatingBallHelper.this.context.registerReceiver(receiver, filterPkgAdd);

        final IntentFilter filterUserUnlocked = new IntentFilter();
        filterUserUnlocked.addAction(Intent.ACTION_USER_UNLOCKED);
        FloatingBallHelper.this.context.registerReceiver(receiver, filterUserUnlocked);

        EventBus.getDefault().register(this);

        // Besides the alarm, this force-stops the package and runs initFloatingBall, so the first
        // start happens here.
        scheduleAlarm();
    }

    /**
     * On each collect event, posts two reports to the collect helper's own thread: the current
     * switch state with the package version, and whether the ball was ever enabled, read from the
     * preference that onFloatingBallEnabledChanged sets.
     */
    public final void onBusEvent(CollectDataEvent event) {
        final CollectDataHelper helper = CollectDataHelper.getInstance(context);
        helper.post(new Runnable() {
            @Override
            public void run() {
                String versionName = getVersionName();
                HashMap<String, String> keyValues = new HashMap<>();
                keyValues.put("st", enabled ? "1" : "0");
                keyValues.put("ver", versionName);
                helper.collect("1096", "109615", keyValues);

                boolean onceEnabled = preferences.getBoolean("vivo_floatingball_once_enabled", false);
                HashMap<String, String> keyValues1 = new HashMap<>();
                keyValues1.put("if_once_open", onceEnabled ? "1" : "0");
                keyValues1.put("ver", versionName);
                helper.collect("1096", "109616", keyValues1);
            }
        });
    }

    /**
     * Returns "" when the package is missing or cannot be read, because the exception is caught
     * and printed.
     */
    private String getVersionName() {
        String version = "";
        try {
            final PackageInfo floatingBallInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME,
                    16384);
            if (floatingBallInfo != null) {
                version = floatingBallInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }



    /**
     * Entry points the floating-ball side calls; most forward to upSlideService as a numbered
     * System UI callback and do nothing if that is null.
     */
    private IUpSlideServiceForFloatingBall.UpSlideStub callback = new IUpSlideServiceForFloatingBall.UpSlideStub() {
        @Override
        public void setFloatingBallService(IFloatingBallService service) {
            UpSlideLog.logDebug(TAG, "setFloatingBallService");
            floatingBallService = service;
            // Sent right away so a newly connected ball matches the current keyguard state instead
            // of its own default.
            updateKeyguardState(keyguardHidden);
            // When the shortcut panel is expanded, the height is panel height plus bottom offset;
            // otherwise it is the panel's total height.
            int expandHeight = ShortcutCenterSettings.getInstance(context).isExpanded() ?
                    configManager.getPanelHeight() + configManager.getBottomOffset() :
                    configManager.getPanelTotalHeight();
            // The height is captured in the bundle now; the 200 ms delay only affects when it is
            // sent, as extra code 1.
            if (upSlideService.getUpSlideState() == 2) {
                final Bundle bundle = new Bundle();
                bundle.putInt("expand", expandHeight);

                WorkerHandler.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackToFloatingBall(1, bundle);
                    }
                }, 200);
            }
        }

        @Override
        public void onSlideUp() {
            UpSlideLog.logDebug(TAG, "FloatingBall toggleUpSlide");
            if (upSlideService != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("collapse", true);
                upSlideService.callbackToSystemUI(2, bundle);
                upSlideService.refresh();
            }
        }

        @Override
        public void onSlideDown() {
            UpSlideLog.logDebug(TAG, "FloatingBall toggleRecents");
            if (upSlideService != null) {
                upSlideService.reset();
            }
        }

        @Override
        public void onDragStart() {
            UpSlideLog.logDebug(TAG, "FloatingBall stopLockTask");
            SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
            // The proxy can be null, and lock-task mode is stopped only when it is active.
            if (ssp != null && ssp.isInLockTaskMode()) {
                ssp.stopLockTaskMode();
            }
        }

        @Override
        public void onDragEnd() {
            // Posted to the main-looper handler, where the "speed_up" switcher is looked up and
            // clicked only if it exists.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseSwitcher speedUpSwitcher = SwitcherHelper.getSwitcher(BaseSwitcher.buildSpec(
                            "speed_up", true));
                    UpSlideLog.logDebug(TAG, "FloatingBall launchSpeedUp speedUpSwitcher = " + speedUpSwitcher);
                    if (speedUpSwitcher != null) {
                        speedUpSwitcher.performClick(false);
                    }
                }
            });
        }

        @Override
        public void onFling() {
            if (upSlideService != null) {
                upSlideService.callbackToSystemUI(2, null);
            }
        }

        @Override
        public void setDragEnabled(boolean enabled) {
            if (upSlideService != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("floating_ball_expanded", enabled);
                upSlideService.callbackToSystemUI(3, bundle);
            }
        }

        @Override
        public void onPause() {
            if (upSlideService != null) {
                upSlideService.callbackToSystemUI(4, null);
            }
        }

        @Override
        public void onResume() {
            if (upSlideService != null) {
                upSlideService.onSplitScreenRequest("reas_fb");
            }
        }
    };

    public IUpSlideServiceForFloatingBall.UpSlideStub getCallback() {
        return callback;
    }

    /**
     * Set by the constructor to the most recently built helper; null until one exists.
     */
    public static FloatingBallHelper sInstance;

    /**
     * If the helper was built before boot finished, initFloatingBall skipped the start, and this
     * is one path that catches up.
     */
    public void onBootCompleted() {
        UpSlideLog.logDebug(TAG, "onBootCompleted");

        startOrStopService();
    }

    private void scheduleAlarm() {
        // Force-stopping first means any running ball process is killed before initFloatingBall
        // may start it again.
        SystemServicesProxy.getInstance(context).forceStopPackage(PACKAGE_NAME);
        initFloatingBall();

        // Reports the switch state once, five minutes from now.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("vivo.intent.action.ALARM_ALERT_FB");
        // Limiting the intent to this app lets the receiver registered for this action here handle
        // it.
        intent.setPackage(context.getPackageName());

        // FLAG_ONE_SHOT lets the pending intent fire only once, and ELAPSED_REALTIME_WAKEUP fires
        // even while the device sleeps.
        PendingIntent intent0 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000L, intent0);
    }

    private void initFloatingBall() {
        // Only the value 1 counts as enabled; a missing setting defaults to 0 and reads as
        // disabled.
        enabled = Settings.Secure.getInt(context.getContentResolver(), "floating_ball_enabled", 0) == 1;
        UpSlideLog.logDebug(TAG, "initFloatingBall >> enable = " + enabled);
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("sw", enabled ? "1" : "0");
        reportEvent(context, "109602", keyValues);

        // The state is reported even when the start is skipped; if disabled or not booted, later
        // triggers do the start.
        if (!enabled || !"1".equals(SystemProperties.get("sys.boot_completed", "0"))) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(PACKAGE_NAME, "com.vivo.floatingball.FloatingBallService");
            context.startService(intent);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            UpSlideLog.logError(TAG, "Start or bind service error. e = " + e);
        }
    }

    private void onFloatingBallEnabledChanged() {
        boolean enable = Settings.Secure.getInt(context.getContentResolver(),
                "floating_ball_enabled", 0) == 1;
        enabled = enable;

        // The once-enabled preference is only ever set to true, so after the first enable it stays
        // true.
        if (enable) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("vivo_floatingball_once_enabled", enable);
            editor.apply();
        }
        UpSlideLog.logDebug(TAG, "onFloatingBallEnabledChanged >> enable = " + enable);
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("sw", enabled ? "1" : "0");
        reportEvent(context, "109602", keyValues);

        // The state is reported before the service change, so a failing start does not suppress
        // the report.
        startOrStopService();
    }

    /**
     * Acts only on the cached flag: when enabled it starts the service so it outlives the binding,
     * then binds; when disabled it unbinds and then stops it. Any exception from these calls is
     * caught and printed, so callers never see a failure.
     */
    private void startOrStopService() {
        try {
            Intent intent = new Intent();
            intent.setClassName(PACKAGE_NAME, "com.vivo.floatingball.FloatingBallService");
            if (enabled) {
                context.startService(intent);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                context.unbindService(serviceConnection);
                context.stopService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports through the helper obtained from the field context under group "1096"; a null map
     * sends nothing.
     */
    private void reportEvent(Context context, String viewId, HashMap<String, String> keyValues) {
        if (keyValues == null) {
            return;
        }
        CollectDataHelper.getInstance(this.context).collect("1096", viewId, keyValues);
    }

    /**
     * This and the other notify methods call the remote interface only after
     * setFloatingBallService has stored it; before that they are silent no-ops, and a
     * RemoteException is printed and dropped.
     */
    public void notifyFloatingBall(int side, int topDistance) {
        if (floatingBallService != null) {
            try {
                floatingBallService.setPosition(side, topDistance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void callbackToFloatingBall(int what, Bundle params) {
        UpSlideLog.logInfo(TAG, "callbackToFloatingBall >> reason = " + what + " params = " + params);
        if (floatingBallService != null) {
            try {
                floatingBallService.sendExtras(what, params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyFloatingBallState(boolean enabled) {
        if (floatingBallService != null) {
            try {
                floatingBallService.setEnabled(enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyTimeRange(long startTime, long endTime) {
        if (floatingBallService != null) {
            try {
                floatingBallService.setTimestamps(startTime, endTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trace after boot with the screen interactive: the first call with true arms the latch, and
     * the next call with true runs startOrStopService and clears both flags. A qualifying call
     * before boot completes, or while not interactive, leaves the latch unchanged. Every call
     * stores the value and forwards it.
     */
    public void onKeyguardChanged(boolean visible) {
        UpSlideLog.logDebug(TAG, "keyguard hide ==> " + visible);

        keyguardHidden = visible;

        if (visible && firstKeyguardHide
                && "1".equals(SystemProperties.get("sys.boot_completed", "0"))) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isInteractive()) {
                UpSlideLog.logDebug(TAG, " at first time of hiding keyguard.");
                firstKeyguardHide = false;
                awaitingSecondHide = true;
            }
        } else if (visible && awaitingSecondHide) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isInteractive()) {
                UpSlideLog.logDebug(TAG, "startOrStopFloatingBallService at second time of hiding keyguard.");
                startOrStopService();
                firstKeyguardHide = false;
                awaitingSecondHide = false;
            }
        }

        updateKeyguardState(visible);
    }

    private void updateKeyguardState(boolean visible) {
        if (floatingBallService != null) {
            try {
                // The ball is told it is shown only when the value is false, so true hides it.
                floatingBallService.setShown(!visible);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
