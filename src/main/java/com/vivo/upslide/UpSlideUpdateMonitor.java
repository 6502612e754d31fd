/*
 * Turns system broadcasts, settings changes and split-screen callbacks into calls on an
 * UpSlideManager, UpSlideListener callbacks and EventBus events. The caller constructs the
 * monitor, sets the controller with setController, then calls registerReceivers, because most
 * handlers call the controller without a null check. Broadcasts and settings observers run on the
 * main-looper thread. Close-dialog, power-save and visit-mode changes are re-posted to one
 * Handler, which runs them later and drops stale ones. The bootCompleted flag is shared by the
 * constructor, the BOOT_COMPLETED branch and the one-shot USER_PRESENT receiver, and it decides
 * whether the first unlock disposes the controller.
 */
package com.vivo.upslide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.IDockedStackListener;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.vivo.upslide.event.ChildModeChangedEvent;
import com.vivo.upslide.event.SideSlideBackAvailabilityEvent;
import com.vivo.upslide.event.StatusBarStateEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.multidisplay.backtoolbar.BackToolbarUtils;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.AppLists;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;

public class UpSlideUpdateMonitor {
    /**
     * The what codes for the private handler. Each receiving branch removes pending messages with
     * the same code before posting, so only the latest value per code is handled.
     */
    private static final int MSG_CLOSE_SYSTEM_DIALOGS = 1001;
    private static final int MSG_SPS_MODE_CHANGED = 1002;
    private static final int MSG_VISIT_MODE_CHANGED = 1003;
    private static final String TAG = "UpSlideUpdateMonitor";
    private UpSlideManager controller;
    private Context context = null;
    /**
     * Starts as the sys.boot_completed property read in the constructor. It is set true again when
     * BOOT_COMPLETED arrives, so a USER_PRESENT that comes before boot completes triggers a
     * controller dispose.
     */
    private boolean bootCompleted = false;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the monitor. It is declared before the observers because they pass it to
     * ContentObserver while the fields are being set up.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UpSlideUpdateMonitor.MSG_CLOSE_SYSTEM_DIALOGS /* 1001 */:
                    UpSlideUpdateMonitor.this.handleCloseSystemDialogs((Intent) msg.obj);
                    return;
                case UpSlideUpdateMonitor.MSG_SPS_MODE_CHANGED /* 1002 */:
                    UpSlideUpdateMonitor.this.handleSuperPowerSave(((Boolean) msg.obj).booleanValue());
                    return;
                case UpSlideUpdateMonitor.MSG_VISIT_MODE_CHANGED /* 1003 */:
                    UpSlideUpdateMonitor.this.handleVisitMode(((Boolean) msg.obj).booleanValue());
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Reads the visit_mode system setting on each change. A value of 1 means on, and any other
     * value or a missing setting (default 0) means off. The result is handed to handleVisitMode
     * 100 ms later through the handler.
     */
    ContentObserver visitModeObserver = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            boolean isVisitModeOn = SettingsUtils.SystemSettings.getInt(UpSlideUpdateMonitor.this.context, "visit_mode", 0) == 1;
            UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "mVisitModeObserver, isVisitModeOn = " + isVisitModeOn);
            Message msg = UpSlideUpdateMonitor.this.handler.obtainMessage(UpSlideUpdateMonitor.MSG_VISIT_MODE_CHANGED, Boolean.valueOf(isVisitModeOn));
            UpSlideUpdateMonitor.this.handler.sendMessageDelayed(msg, 100);
        }
    };
    /**
     * Any change to the secure default_input_method setting makes the controller release its
     * recents state. The new value is not read.
     */
    ContentObserver defaultInputMethodObserver = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            UpSlideUpdateMonitor.this.controller.releaseRecents();
        }
    };
    ContentObserver childModeObserver = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only the exact string "true" counts as enabled. A missing setting falls back to "",
            // which counts as disabled, so the event carries false.
            boolean isOpen = "true".equals(SettingsUtils.SystemSettings.getString(UpSlideUpdateMonitor.this.context, "vivo_children_mode_enable", ""));
            EventBus.getDefault().send(new ChildModeChangedEvent(isOpen));
        }
    };
    /**
     * A one-shot receiver for the first unlock. After it handles USER_PRESENT it unregisters
     * itself, so later unlocks never reach it.
     */
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "mUserPresentReceiver action = " + intent.getAction());
            if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                // If the device had not finished booting when the monitor was built, and
                // BOOT_COMPLETED has not been seen since, the controller is disposed on this first
                // unlock.
                if (!UpSlideUpdateMonitor.this.bootCompleted) {
                    UpSlideUpdateMonitor.this.controller.dispose();
                }
                UpSlideUpdateMonitor.this.context.unregisterReceiver(UpSlideUpdateMonitor.this.userPresentReceiver);
            }
        }
    };
    /**
     * Dispatches every action from the two filters in registerReceivers. Listener fan-out loops do
     * nothing when the static list is empty. Branches that use the controller dereference it
     * directly, so setController must already have been called.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "onReceive, action = " + action);
            if ("android.intent.action.FONT_CONFIG_CHANGED".equals(action)) {
                for (UpSlideListener listener : UpSlideUpdateMonitor.listeners) {
                    listener.onFontConfigChanged();
                }
            } else if ("com.android.settings.font_size_changed".equals(action)) {
                for (UpSlideListener listener2 : UpSlideUpdateMonitor.listeners) {
                    listener2.onFontSizeChanged();
                }
            } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                for (UpSlideListener listener3 : UpSlideUpdateMonitor.listeners) {
                    listener3.onLocaleChanged();
                }
            } else if ("intent.action.theme.changed".equals(action)) {
                String reason = intent.getStringExtra("reason");
                // The process may be killed before the listener loop below runs; that depends on
                // the reason extra.
                UpSlideUpdateMonitor.this.killOnThemeChange(reason);
                for (UpSlideListener listener4 : UpSlideUpdateMonitor.listeners) {
                    listener4.onThemeChanged();
                }
            } else if ("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE".equals(action)) {
                for (UpSlideListener listener5 : UpSlideUpdateMonitor.listeners) {
                    listener5.onPackageEvent(0, intent);
                }
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                for (UpSlideListener listener6 : UpSlideUpdateMonitor.listeners) {
                    listener6.onPackageEvent(2, intent);
                }
                // The package broadcast data string has the form "package:<name>". Both checks
                // compare that full string, so the entries in AppLists.ctsPackageList are matched
                // in the same form.
                if (AppLists.ctsPackageList.contains(intent.getDataString())) {
                    UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "CTS Test has stopped!");
                    UpSlideUpdateMonitor.this.controller.setRecentsVisible(true);
                    UpSlideUpdateMonitor.this.controller.setSuppressExpand(false);
                }
                if ("package:com.android.cts.verifier".equals(intent.getDataString())) {
                    UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "CTSV Test has stopped!");
                    UpSlideUpdateMonitor.this.controller.setInputBlocked(false);
                }
                // Dispose runs on every removal, whether or not the package is one of the test
                // packages above.
                UpSlideUpdateMonitor.this.controller.dispose();
            } else if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
                for (UpSlideListener listener7 : UpSlideUpdateMonitor.listeners) {
                    listener7.onPackageEvent(4, intent);
                }
                if (AppLists.ctsPackageList.contains(intent.getDataString())) {
                    UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "CTS Test is running!");
                    UpSlideUpdateMonitor.this.controller.setRecentsVisible(false);
                    UpSlideUpdateMonitor.this.controller.setSuppressExpand(true);
                }
                if ("package:com.android.cts.verifier".equals(intent.getDataString())) {
                    UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "CTSV Test is running!");
                    UpSlideUpdateMonitor.this.controller.setInputBlocked(true);
                }
                // As with removal, every install disposes the controller after the test-package
                // checks.
                UpSlideUpdateMonitor.this.controller.dispose();
            } else if ("android.intent.action.PACKAGE_RESTARTED".equals(action)) {
                for (UpSlideListener listener8 : UpSlideUpdateMonitor.listeners) {
                    listener8.onPackageEvent(1, intent);
                }
            } else if ("android.intent.action.PACKAGE_DATA_CLEARED".equals(action)) {
                for (UpSlideListener listener9 : UpSlideUpdateMonitor.listeners) {
                    listener9.onPackageEvent(3, intent);
                }
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                // Screen off maps to show and screen on maps to hide on the controller.
                UpSlideUpdateMonitor.this.controller.show();
            } else if ("android.intent.action.SCREEN_ON".equals(action)) {
                UpSlideUpdateMonitor.this.controller.hide();
            } else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                // Removing pending messages first collapses a burst of close-dialog broadcasts.
                // Two broadcasts close together lead to one handleCloseSystemDialogs call, with
                // the later intent.
                UpSlideUpdateMonitor.this.handler.removeMessages(UpSlideUpdateMonitor.MSG_CLOSE_SYSTEM_DIALOGS);
                Message msg = Message.obtain();
                msg.what = UpSlideUpdateMonitor.MSG_CLOSE_SYSTEM_DIALOGS;
                msg.obj = intent;
                UpSlideUpdateMonitor.this.handler.sendMessage(msg);
            } else if ("intent.action.super_power_save_send".equals(action)) {
                // Only the sps_action value "entered" turns power saving on. A missing extra or
                // any other value sends false, which re-enables the panel.
                boolean on = "entered".equals(intent.getStringExtra("sps_action"));
                UpSlideUpdateMonitor.this.handler.removeMessages(UpSlideUpdateMonitor.MSG_SPS_MODE_CHANGED);
                UpSlideUpdateMonitor.this.handler.obtainMessage(UpSlideUpdateMonitor.MSG_SPS_MODE_CHANGED, Boolean.valueOf(on)).sendToTarget();
            } else if ("intent.action.PHONE_CLEAN_FINISH".equals(action)) {
                ArrayList<String> appList = intent.getStringArrayListExtra("force_stopped_pkgs");
                UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, appList == null ? "list == null" : appList.toString());
            } else if ("com.iqoo.secure.OPTIMIZE_COMPLETE".equals(action)) {
                // Registered, but nothing to do when optimization completes.
            } else if ("vivo.intent.action.SWITCH_RECENTS_BUTTON_STATE".equals(action)) {
                boolean disable = intent.getBooleanExtra("disable", false);
                String component = intent.getStringExtra("request_activity");
                UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "Switch recents button state: disable = " + disable + ", activity = " + component);
                // The first argument is true only when disable is set and an activity was named.
                // For example, disable=true with no request_activity extra passes false with a
                // null component.
                UpSlideUpdateMonitor.this.controller.setCurrentApp(disable && component != null, component);
            } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                // Marks boot as done before disposing, so a later first unlock skips its own
                // dispose.
                UpSlideUpdateMonitor.this.bootCompleted = true;
                UpSlideUpdateMonitor.this.controller.dispose();
            } else if ("com.vivo.action.enter_minscreen".equals(action)) {
                UpSlideLog.logDebug(UpSlideUpdateMonitor.TAG, "ACTION_MINISCREEN_STATE_CHANGED state = " + intent.getStringExtra("min_action"));
            } else if ("vivo.intent.action.COLLAPSE_UPSLIDE_PANEL".equals(action)) {
                UpSlideUpdateMonitor.this.controller.setHomeMode(false);
            } else if ("vivo.intent.action.EXPAND_UPSLIDE_PANEL".equals(action)) {
                UpSlideUpdateMonitor.this.controller.setHomeMode(true);
            } else if ("android.intent.action.WALLPAPER_CHANGED".equals(action)) {
                UpSlideUpdateMonitor.this.controller.resetRecentsState();
            } else if ("android.vivo.bbklog.action.CHANGED".equals(action) || "com.mediatek.mtklogger.intent.action.LOG_STATE_CHANGED".equals(action)) {
                UpSlideLog.refreshLogCtrl();
            } else if ("vivo.intent.action.WALLPAPER_COLORTONE".equals(action)) {
                UpSlideUpdateMonitor.this.controller.handleSmartData(intent);
            } else if ("vivo.intent.action.ICON_RADUIS_CHANGE".equals(action)) {
                UpSlideUpdateMonitor.this.controller.dispatchIntent(intent);
            } else if ("vivo.intent.action.STATUS_BAR_STATE_CHANGED".equals(action)) {
                // The state extra "expand" means expanded. Any other value or a missing extra
                // sends a collapsed event.
                boolean isExpanded = "expand".equals(intent.getStringExtra("state"));
                EventBus.getDefault().send(new StatusBarStateEvent(isExpanded));
            } else if ("com.vivo.upslide.intent.action_SET_SIDE_SLIDE_BACK_AVAILABILITY".equals(action)) {
                String packageName = intent.getStringExtra("package_name");
                String activityName = intent.getStringExtra("activity_name");
                // A missing available extra defaults to true. Missing names are passed on as null.
                boolean available = intent.getBooleanExtra("available", true);
                EventBus.getDefault().send(new SideSlideBackAvailabilityEvent(packageName, activityName, available));
            }
        }
    };
    /**
     * Static, so every monitor instance shares the list that the receiver loops iterate. Nothing
     * in this class adds to it.
     */
    private static ArrayList<UpSlideListener> listeners = new ArrayList<>();

    public interface UpSlideListener {
        void onFontConfigChanged();

        void onFontSizeChanged();

        void onLocaleChanged();

        // type: 0 apps unavailable, 1 restarted, 2 removed, 3 data cleared, 4 added
        void onPackageEvent(int i, Intent intent);

        void onThemeChanged();
    }

    public UpSlideUpdateMonitor(Context context2) {
        this.context = context2;
        // Captures whether boot has finished at construction time. The property reads "1" once
        // boot is complete.
        this.bootCompleted = "1".equals(SystemProperties.get("sys.boot_completed"));
    }

    /**
     * Call this once, after setController. Registering twice would add the same receivers and
     * observers again.
     */
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.action.theme.changed");
        filter.addAction("android.intent.action.FONT_CONFIG_CHANGED");
        filter.addAction("com.android.settings.font_size_changed");
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        filter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        filter.addAction("android.intent.action.BOOT_COMPLETED");
        filter.addAction("intent.action.super_power_save_send");
        filter.addAction("intent.action.PHONE_CLEAN_FINISH");
        filter.addAction("com.iqoo.secure.OPTIMIZE_COMPLETE");
        filter.addAction("vivo.intent.action.SWITCH_RECENTS_BUTTON_STATE");
        filter.addAction("com.vivo.action.enter_minscreen");
        filter.addAction("vivo.intent.action.COLLAPSE_UPSLIDE_PANEL");
        filter.addAction("vivo.intent.action.EXPAND_UPSLIDE_PANEL");
        filter.addAction("android.intent.action.WALLPAPER_CHANGED");
        filter.addAction("android.vivo.bbklog.action.CHANGED");
        filter.addAction("com.mediatek.mtklogger.intent.action.LOG_STATE_CHANGED");
        // Priority applies to the whole filter, so the actions added after this call share it.
        filter.setPriority(1000);
        filter.addAction("vivo.intent.action.WALLPAPER_COLORTONE");
        filter.addAction("vivo.intent.action.ICON_RADUIS_CHANGE");
        filter.addAction("vivo.intent.action.STATUS_BAR_STATE_CHANGED");
        filter.addAction("com.vivo.upslide.intent.action_SET_SIDE_SLIDE_BACK_AVAILABILITY");
        // Only senders holding the named permission can deliver these actions. A null scheduler
        // means onReceive runs on the main thread.
        this.context.registerReceiver(this.eventReceiver, filter, "com.vivo.upslide.permission.SEND_BROADCAST", null);
        IntentFilter filter2 = new IntentFilter();
        // Package broadcasts carry a package: data URI. An IntentFilter with a data scheme matches
        // only intents that have data, which is why these actions sit in a separate filter that
        // declares no sender permission.
        filter2.addDataScheme("package");
        filter2.addAction("android.intent.action.PACKAGE_REMOVED");
        filter2.addAction("android.intent.action.PACKAGE_ADDED");
        filter2.addAction("android.intent.action.PACKAGE_RESTARTED");
        filter2.addAction("android.intent.action.PACKAGE_DATA_CLEARED");
        this.context.registerReceiver(this.eventReceiver, filter2);
        IntentFilter filter3 = new IntentFilter("android.intent.action.USER_PRESENT");
        filter3.setPriority(1000);
        // Registered separately so it can unregister itself without affecting the main receiver.
        this.context.registerReceiver(this.userPresentReceiver, filter3);
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("visit_mode"), false, this.visitModeObserver);
        this.context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("default_input_method"), false, this.defaultInputMethodObserver);
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("vivo_children_mode_enable"), false, this.childModeObserver);
        // Calling onChange by hand publishes the current child-mode state at once instead of
        // waiting for the first setting change.
        this.childModeObserver.onChange(false);
        // The listener is registered by reflection on IWindowManager. If the method lookup or the
        // invoke throws, the stack trace is printed, no split-screen callbacks arrive, and
        // registration carries on to the display check.
        try {
            // Android 15 has no docked-stack listener: the lookup fails and the catch below runs.
            IWindowManager.class.getMethod("registerDockedStackListener", IDockedStackListener.class).invoke(WindowManagerGlobal.getWindowManagerService(), new DockedStackListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The back toolbar is set up only when a secondary display is present at registration
        // time.
        if (DisplayUtils.getInstance(this.context).isSecondaryDisplayPresent()) {
            BackToolbarUtils.init(this.context);
        }
    }

    public void setController(UpSlideManager controller2) {
        this.controller = controller2;
    }

    /**
     * Runs on the handler thread for the most recent close-dialog intent and forwards it to the
     * controller. It does nothing while no controller is set.
     */
    private void handleCloseSystemDialogs(Intent intent) {
        UpSlideManager upSlideManager = this.controller;
        if (upSlideManager != null) {
            upSlideManager.startIntent(intent);
        }
    }

    /**
     * Passes the power-save state straight through, so entering power save disables the panel and
     * leaving it re-enables it.
     */
    private void handleSuperPowerSave(boolean on) {
        UpSlideManager upSlideManager = this.controller;
        if (upSlideManager != null) {
            upSlideManager.setUpSlideDisabled(on);
        }
    }

    private void killOnThemeChange(String reason) {
        UpSlideLog.logInfo(TAG, "Theme has changed, kill self, reason = " + reason);
        // A reason of "switchNightMode" keeps the process alive. Any other reason, including a
        // null one, kills the current process at once.
        if (!TextUtils.equals("switchNightMode", reason)) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Receives the visit-mode value about 100 ms after the setting changes and passes it to
     * setInteractive unchanged.
     */
    private void handleVisitMode(boolean isVisitModeOn) {
        UpSlideManager upSlideManager = this.controller;
        if (upSlideManager != null) {
            upSlideManager.setInteractive(isVisitModeOn);
        }
    }

    /**
     * A window-manager binder callback whose only handled event is whether a docked stack exists.
     * The other callbacks are empty.
     */
    class DockedStackListener extends IDockedStackListener.Stub {
        DockedStackListener() {
        }

        @Override
        public void onDividerVisibilityChanged(boolean visible) {
        }

        @Override
        public void onDockedStackExistsChanged(boolean exists) {
            // Binder callbacks can arrive before setController is called, so the null check skips
            // them until a controller is set.
            if (UpSlideUpdateMonitor.this.controller != null) {
                UpSlideUpdateMonitor.this.controller.notifyDockedStackChanged(exists);
            }
        }

        @Override
        public void onDockedStackMinimizedChanged(boolean minimized, long animDuration, boolean isHomeStackResizable) {
        }

        @Override
        public void onAdjustedForImeChanged(boolean adjustedForIme, long animDuration) {
        }

        @Override
        public void onDockSideChanged(int newDockSide) {
        }
    }
}
