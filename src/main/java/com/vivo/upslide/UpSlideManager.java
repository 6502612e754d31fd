/*
 * Acts as a front end for the up-slide feature, passing most calls to an UpSlideHelper and
 * relaying recents and task calls to three remote binders. The launcher binder handles gesture
 * progress, offsets, flings and task bounds or thumbnails; the SystemUI binder handles status
 * icons, keyguard launches and numbered requests; the multi-window binder adds, removes, enables
 * or disables packages for split screen. start() wires everything up: it prepares the helper,
 * registers receivers and the EventBus subscriber, and binds the multi-window service. Until a
 * binder is set or connected, its calls do nothing and return null or false. A handler on the
 * constructing thread runs posted work, delayed split-screen requests and timed rebinds, and
 * pendingRunnable carries one deferred action between an undockable-task event and the next
 * docked-stack change.
 */
package com.vivo.upslide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.internal.statusbar.StatusBarIcon;
import com.vivo.floatingball.FloatingBallHelper;
import com.vivo.smartmultiwindow.IVivoSmartMultiWindowUtil;
import com.vivo.upslide.event.EnableOnAppEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.event.OnRecentsToHomeEvents;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.SystemState;
import com.vivo.upslide.recents.aidl.ILauncherServiceForRecents;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchRecentEvent;
import com.vivo.upslide.recents.events.LaunchSplitScreenEvent;
import com.vivo.upslide.recents.events.LaunchUndockableTaskEvent;
import com.vivo.upslide.recents.events.ResizeStackWindowEvent;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.utils.ColorUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.FlagHolder;
import com.vivo.upslide.utils.IrregularScreenUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.ThemeIconManager;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WallpaperBlurManager;

public class UpSlideManager {
    /**
     * Registers its broadcast receivers in start() and gets this manager as its controller, so it
     * can call back into the methods below.
     */
    private final UpSlideUpdateMonitor slideHelper;
    /**
     * Nearly every public method forwards to this helper, which also gets this manager as its
     * callback. It is assigned once in the constructor and never cleared, so the null checks
     * around it always pass after construction.
     */
    private final UpSlideHelper controller;
    private final DimenUtils displayHelper;
    /**
     * A single Bundle reused for every floating-ball callback, so each call overwrites the
     * "expand" key set by the previous one instead of building a fresh bundle.
     */
    private final Bundle launchExtras;

    /**
     * Stays null until setSystemUIService is called. Until then the launch, keyguard, status-icon
     * and request methods quietly do nothing and return false or null.
     */
    private ISystemUIService systemUIService = null;
    private Context context = null;

    /**
     * Set from outside through setLauncherService. While it is null, every recents gesture and
     * task method returns early, and the getters return null.
     */
    private ILauncherServiceForRecents launcherService;

    /**
     * Holds at most one deferred action from LaunchUndockableTaskEvent. notifyDockedStackChanged
     * posts it or drops it, then clears it.
     */
    private Runnable pendingRunnable;

    /**
     * Wires both collaborators back to this instance before start() runs, so callbacks they make
     * later can reach the manager.
     */
    public UpSlideManager(Context context) {
        this.context = context;
        slideHelper = new UpSlideUpdateMonitor(context);
        slideHelper.setController(this);

        controller = new UpSlideHelper(context);
        controller.setCallback(this);

        displayHelper = DimenUtils.getInstance(this.context);
        launchExtras = new Bundle();
    }

    /**
     * The theme icon load only happens on overseas builds. The helper's components are set up
     * before receivers and bus registration, so events that arrive right away find the helper
     * ready.
     */
    public void start() {
        if (SystemFeatures.isOverseas()) {
            ThemeIconManager.getInstance(context).loadThemeAsync();
        }
        IrregularScreenUtils.init(context);

        controller.initComponents();
        slideHelper.registerReceivers();
        // From this point, EventBus delivers LaunchRecentEvent, OnRecentsToHomeEvents,
        // LaunchFromKeyguardEvent, LaunchSplitScreenEvent, ResizeStackWindowEvent,
        // LaunchUndockableTaskEvent and EnableOnAppEvent to the onBusEvent overloads below.
        EventBus.getDefault().register(this);

        // The first bind attempt. Later ones come only through message 1000 on the handler, after
        // a disconnect.
        bindMultiWindowService();
    }

    public void hide() {
        if (controller != null) {
            controller.enterNavigationMode();
        }
    }

    public void show() {
        if (controller != null) {
            controller.exitNavigationMode();
        }
    }

    public void dispose() {
        if (controller != null) {
            controller.obtainLauncherInfo();
        }
    }

    public void startIntent(Intent intent) {
        if (controller != null) {
            controller.handleCloseSystemDialogs(intent);
        }
    }

    public void setUpSlideDisabled(boolean isSlideDisabled) {
        if (controller != null) {
            controller.onSuperPowerChanged(isSlideDisabled);
        }
    }

    public void setInteractive(boolean interactive) {
        if (controller != null) {
            controller.notifySwitcherStateChanged(interactive);
        }
    }

    public void onKeyguardStateChanged(boolean showing) {
        controller.setEnableInApp(showing);
    }

    public void setCurrentApp(boolean show, String pkg) {
        controller.setTopActivityInfo(show, pkg);
    }

    public void setSystemUIService(ISystemUIService proxy) {
        systemUIService = proxy;
    }

    /**
     * The navigation change is posted to the handler, so it runs on the handler's thread instead
     * of the caller's thread.
     */
    public void onSystemUIServiceBind() {
        UpSlideLog.logInfo("UpSlideManager", "onSystemUIServiceBind");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (controller != null) {
                    controller.onNavigationChanged(true);
                }
            }
        });
    }

    /**
     * The helper learns the new docked-stack state first. A pending action runs only when the
     * stack has gone away; if the stack is reported present, the action is discarded, because the
     * field is cleared either way.
     */
    public void notifyDockedStackChanged(boolean exists) {
        controller.onDockedStackChanged(exists);
        if (!exists && pendingRunnable != null) {
            handler.post(pendingRunnable);
        }
        pendingRunnable = null;

        // The atomic flag in FlagHolder mirrors the latest docked-stack state given here.
        FlagHolder.setAtomicFlag(exists);
    }

    public void setLauncherService(ILauncherServiceForRecents service) {
        this.launcherService = service;
    }

    /**
     * A RemoteException is printed and swallowed, so a dead launcher process never breaks the
     * gesture path that calls this.
     */
    public void updateRecentsProgress(float progress) {
        if (launcherService == null) {
            return;
        }

        try {
            launcherService.updateGestureProgress(progress);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateRecentsOffset(float offset) {
        if (launcherService == null) {
            return;
        }

        try {
            launcherService.setGestureOffset(offset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null in three cases: no launcher service, a null component, or a failed remote call.
     * Callers must handle null.
     */
    public Rect getTaskRect(ComponentName cn, boolean minimized) {
        Rect rect = null;
        if (launcherService == null || cn == null) {
            return rect;
        }

        try {
            rect = launcherService.getTaskBounds(cn.getPackageName(), cn.getClassName(), minimized);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return rect;
    }

    /**
     * Follows the same rule as getTaskRect: a missing service, a null component or a remote
     * failure gives a null bitmap.
     */
    public Bitmap getTaskThumbnail(ComponentName cn, boolean minimized) {
        Bitmap bitmap = null;
        if (launcherService == null || cn == null) {
            return bitmap;
        }

        try {
            bitmap = launcherService.getTaskThumbnail(cn.getPackageName(), cn.getClassName(), minimized);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * The draggable flag picks the remote call. If true, the task is hidden; otherwise it is made
     * visible. Both calls pass the full-screen flag along.
     */
    public void launchRecentTask(boolean isFullScreen, ComponentName cn, boolean draggable) {
        if (launcherService == null || cn == null) {
            return;
        }

        try {
            if (draggable) {
                launcherService.setTaskHidden(cn.getPackageName(), cn.getClassName(), isFullScreen);
            } else {
                launcherService.setTaskVisible(cn.getPackageName(), cn.getClassName(), isFullScreen);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A taskId of -1 sends a general fling with offset, velocity and event time. Any other id
     * moves that task instead, for example updateTaskPosition(12, offset, velocity, time) for task
     * 12.
     */
    public void dispatchRecentsFling(int taskId, float offset, float xVelocity, long eventTime) {
        if (launcherService == null) {
            return;
        }

        try {
            if (taskId == -1) {
                launcherService.flingGesture(offset, xVelocity, eventTime);
            } else {
                launcherService.updateTaskPosition(taskId, offset, xVelocity, eventTime);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void startRecents() {
        if (launcherService == null) {
            return;
        }

        try {
            launcherService.notifyGestureStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void stopRecents() {
        if (launcherService == null) {
            return;
        }

        try {
            launcherService.notifyRecentsHidden();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * event.launch chooses the path: true starts the recents gesture on the launcher, false
     * reports recents hidden.
     */
    public final void onBusEvent(LaunchRecentEvent event) {
        if (event.launch) {
            startRecents();
        } else {
            stopRecents();
        }
    }

    /**
     * When recents returns to home, the wallpaper's white-style flag is sent to SystemUI as the
     * "dark" value through onThemeChangedNotify.
     */
    public final void onBusEvent(OnRecentsToHomeEvents event) {
        WallpaperBlurManager manager = WallpaperBlurManager.getInstance(context);
        onThemeChangedNotify(manager.isWallpaperWhiteStyle());
    }

    /**
     * Sends request reason 7 with no parameters. The result Bundle is ignored.
     */
    public void notifyRecentsHidden() {
        callbackToSystemUI(7, null);
    }

    /**
     * Always sends "upslide_state". Only state 1 also carries "color": the up-slide background
     * color resource made opaque by ColorUtils. The request uses reason 8.
     */
    public void notifyUpSlideState(int state) {
        Bundle params = new Bundle();
        params.putInt("upslide_state", state);
        if (state == 1) {
            params.putInt("color", ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background)));
        }
        callbackToSystemUI(8, params);
    }

    /**
     * Sends the flag as "dark" under request reason 9 and ignores the reply.
     */
    public void onThemeChangedNotify(boolean isNight) {
        Bundle params = new Bundle();
        params.putBoolean("dark", isNight);
        callbackToSystemUI(9, params);
    }

    public final void onBusEvent(LaunchFromKeyguardEvent event) {
        if (controller != null) {
            controller.handleSpecialEvent();
        }

        if (!event.handled) {
            // The controller handles the event first, then the task is launched by bundle or by
            // intent depending on event.handled.
            launchTaskByBundle(event.launchType, event.options);
        } else {
            launchTaskByIntent(event.launchType, event.intent);
        }
    }

    public void setSmallWindow(boolean is) {
        if (controller != null) {
            controller.changeNavigationForOnScreenFingerprint(is);
        }
    }

    void setRecentsVisible(boolean activated) {
        if (controller != null) {
            controller.enableUpSlide(activated);
        }
    }

    void setHomeMode(boolean isEnabled) {
        if (controller != null) {
            controller.scheduleTransparentShown(isEnabled);
        }
    }

    public void refresh() {
        if (controller != null) {
            controller.checkAndCollapse();
        }
    }

    /**
     * Reports 0 when there is no helper; otherwise returns the helper's view state.
     */
    public int getUpSlideState() {
        return controller != null ? controller.getViewState() : 0;
    }

    void clearCache() {
        if (controller != null) {
            controller.resetPanels();
        }
    }

    void setAnimating(boolean animating, boolean isHome) {
        if (controller != null) {
            controller.setTransparentState(animating, isHome);
        }
    }

    public void reset() {
        if (controller != null) {
            controller.onRecentsGesture();
        }
    }

    /**
     * Builds a fresh SystemState marked fromUpSlide for every request, so the helper can tell
     * up-slide launches apart.
     */
    public void showRecents(boolean triggeredFromAltTab, boolean draggingInRecents,
                            boolean fromHome) {
        if(controller != null) {
            SystemState systemState = new SystemState();
            systemState.fromUpSlide = true;
            controller.showRecents(triggeredFromAltTab, draggingInRecents, fromHome, systemState);
        }
    }

    void onPause() {
        if (controller != null) {
            controller.prepareRecents();
        }
    }

    void onResume() {
        if (controller != null) {
            controller.finishRecents();
        }
    }

    void pinComponent(ComponentName cn) {
        if (controller != null) {
            controller.notifyActivityResumed(cn);
        }
    }

    void unpinComponent(ComponentName cn) {
        if (controller != null) {
            controller.notifyActivityPaused(cn);
        }
    }

    void lockComponent(ComponentName cn) {
        if (controller != null) {
            controller.notifyActivityStopped(cn);
        }
    }

    void setMode(int mode) {
        if (controller != null) {
            controller.postDismissDialog(mode);
        }
    }

    public void setTimeRange(long start, long end) {
        if (controller != null) {
            controller.refreshTaskState(start, end, false);
        }
    }

    public void setSize(int width, int height) {
        if (controller != null) {
            controller.setNavBarInfo(width, height);
        }
    }

    public void releaseRecents() {
        RecentsManager.getLaunchStateHelper().loadDefaultImePackage();
    }

    public void resetRecentsState() {
        RecentsManager.getLaunchStateHelper().loadWallpaperPackage();
    }

    public void handleIntent(int type, Bundle data) {
        if (controller != null) {
            controller.onAuxiliaryMessage(type, data);
        }
    }

    public void setCurrentPackage(String cp) {
        if (controller != null) {
            controller.notifySwitcherPackage(cp);
        }
    }

    public void handleSmartData(Intent intent) {
        if (controller != null) {
            controller.onColorToneChanged(intent);
        }
    }

    public void dispatchIntent(Intent intent) {
        if (controller != null) {
            controller.onThemeChanged(intent);
        }
    }

    public boolean isShowing() {
        return controller != null ? controller.isPanelNotCollapsed() : false;
    }

    public boolean isInRecents() {
        return controller != null ? controller.isGlobalDialogShowing() : false;
    }

    /**
     * Sends the bundle under the given id through the SystemUI binder. With no binder the call
     * does nothing.
     */
    public void launchTaskByBundle(int taskId, Bundle extras) {
        UpSlideLog.logDebug("UpSlideManager", "launchTask by bundle");
        if (systemUIService != null) {
            try {
                systemUIService.sendBundle(taskId, extras);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the intent reaches SystemUI; taskId is used for nothing here.
     */
    public void launchTaskByIntent(int taskId, Intent intent) {
        UpSlideLog.logDebug("UpSlideManager", "launchTask by intent");
        if (systemUIService != null) {
            try {
                systemUIService.startIntent(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the flag to the SystemUI binder's setEnabled and returns its reply. If there is no
     * binder or the call fails, it returns false.
     */
    public boolean isUpSlideDisabled(boolean disabled) {
        UpSlideLog.logInfo("UpSlideManager", "isUpSlideDisabled, mSystemUIService = " + systemUIService);
        if (systemUIService != null) {
            try {
                return systemUIService.setEnabled(disabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        return false;
    }

    public void startActivityDismissingKeyguard(Intent intent) {
        UpSlideLog.logInfo("UpSlideManager", "startActivityDismissingKeyguard, intent = " + intent);
        if (systemUIService != null) {
            try {
                systemUIService.startIntent(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The runnable is wrapped in a binder callback and runs only when SystemUI invokes it, on
     * whichever thread delivers that binder call. With no SystemUI binder, the runnable never
     * runs.
     */
    public void runDismissingKeyguard(final Runnable runnable) {
        UpSlideLog.logInfo("UpSlideManager", "startActivityDismissingKeyguard, runnable = " + runnable);
        if (systemUIService != null) {
            try {
                systemUIService.registerCallback(new ICallback.Stub()  {
                    @Override
                    public void onCallback() throws RemoteException {
                        runnable.run();
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the binder's isEnabled answer, or false when no binder is set or the call throws.
     */
    public boolean isLocked() {
        UpSlideLog.logInfo("UpSlideManager", "isLocked");
        if (systemUIService != null) {
            try {
                return systemUIService.isEnabled();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the binder's isVisible answer, or false when no binder is set or the call throws.
     */
    public boolean isSecure() {
        UpSlideLog.logInfo("UpSlideManager", "isSecure");
        if (systemUIService != null) {
            try {
                return systemUIService.isVisible();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Catches every Exception, not only RemoteException, so a bad icon or slot is logged instead
     * of thrown to the caller.
     */
    public void updateStatusIcon(String slot, StatusBarIcon icon) {
        UpSlideLog.logInfo("UpSlideManager", "updateStatusIcon component = " + slot);
        if (systemUIService != null) {
            try {
                systemUIService.setStatusBarIcon(slot, icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the slot string to the binder's handleAction. A remote failure is printed and
     * ignored.
     */
    public void removeStatusIcon(String slot) {
        UpSlideLog.logInfo("UpSlideManager", "removeStatusIcon component = " + slot);
        if (systemUIService != null) {
            try {
                systemUIService.handleAction(slot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The shared path for the numbered requests (7, 8, 9 above). It returns SystemUI's reply
     * Bundle, or null when no binder is set or any exception occurs.
     */
    public Bundle callbackToSystemUI(int reason, Bundle params) {
        UpSlideLog.logInfo("UpSlideManager", "callbackToSystemUI >> reason = " + reason + " params = " + params);
        Bundle result = null;
        if (systemUIService != null) {
            try {
                result = systemUIService.request(reason, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setInputBlocked(boolean inputBlocked) {
        if (controller != null) {
            controller.onCtsvPackageStatusChanged(inputBlocked);
        }
    }

    public void setAnimationMode(int animMode) {
        if (controller != null) {
            controller.setSideSlideOffset(animMode);
        }
    }

    /**
     * Computes the panel height first, then acts only for actions 2 and 4. Example: expanded, with
     * panel height 800 and bottom offset 40, action 2 sends expand=840. When collapsed, it sends
     * getPanelTotalHeight(). Action 4 always sends expand=0. Any other action sends nothing, and
     * nothing happens at all when no floating ball instance exists.
     */
    public void showFloatingBallExpand(int action) {
        if (FloatingBallHelper.sInstance != null) {
            int expandY = ShortcutCenterSettings.getInstance(context).isExpanded()
                    ? displayHelper.getPanelHeight() + displayHelper.getBottomOffset()
                    : displayHelper.getPanelTotalHeight();
            if (action == 2) {
                launchExtras.putInt("expand", expandY);
                FloatingBallHelper.sInstance.callbackToFloatingBall(1, launchExtras);
            } else if (action == 4) {
                launchExtras.putInt("expand", 0);
                FloatingBallHelper.sInstance.callbackToFloatingBall(1, launchExtras);
            }
        }
    }

    public void setSuppressExpand(boolean suppress) {
        if (controller != null) {
            controller.setSuppressExpand(suppress);
        }
    }

    /**
     * Does nothing until onServiceConnected has set smartMultiWindowService.
     */
    public void bindPackage(String packageName) {
        if (smartMultiWindowService != null) {
            try {
                smartMultiWindowService.addPackage(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the package from the "pkg" key and asks the multi-window service to remove it. A null
     * bundle or a missing service skips the call.
     */
    public void handleSmartDataBundle(Bundle data) {
        if (smartMultiWindowService != null && data != null) {
            try {
                String mPackage = data.getString("pkg");
                smartMultiWindowService.removePackage(mPackage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideSmartWindow() {
        if (smartMultiWindowService != null) {
            try {
                smartMultiWindowService.disable();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void showSmartWindow() {
        if (smartMultiWindowService != null) {
            try {
                smartMultiWindowService.enable();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public final void onBusEvent(final LaunchSplitScreenEvent event) {
        // The split-screen request runs 100 ms later on the handler, not on the thread that posted
        // the event.
        handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onSplitScreenRequest(event.action);
                    }
                }, 100L);
    }

    /**
     * If a docked stack already exists, the multi-window service is simply enabled. Otherwise the
     * package is added to it first.
     */
    public void onSplitScreenRequest(String packageName) {
        if (controller.isDockedStackExists()) {
            showSmartWindow();
        } else {
            bindPackage(packageName);
        }
    }

    /**
     * Any stack resize turns the multi-window service off.
     */
    public final void onBusEvent(final ResizeStackWindowEvent event) {
        hideSmartWindow();
    }

    public final void onBusEvent(final LaunchUndockableTaskEvent event) {
        UpSlideLog.logInfo("UpSlideManager", "LaunchUndockableTaskEvent:" + event.task);
        // Keeps the action until notifyDockedStackChanged(false) posts it. A second event before that
        // replaces the first action.
        pendingRunnable = event.pendingAction;
        showSmartWindow();
    }

    /**
     * Sends the event's enabled flag to the helper by way of onKeyguardStateChanged.
     */
    public final void onBusEvent(final EnableOnAppEvent event) {
        onKeyguardStateChanged(event.enabled);
    }

    /**
     * Records when the multi-window service last connected, in elapsedRealtime milliseconds. At 0
     * (never connected), a disconnect computes a large gap and rebinds at once.
     */
    private long lastBindTime = 0;
    /**
     * The no-argument Handler uses the Looper of the thread that builds this manager. Message 1000
     * is the rebind request sent after a disconnect.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1000:
                    bindMultiWindowService();
                    break;
            }
        }
    };

    private IVivoSmartMultiWindowUtil smartMultiWindowService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // Example: with the last connection at 10,000 ms and a disconnect at 12,000 ms, the
            // gap of 2,000 is under 5,000, so the rebind waits 3,000 ms. A disconnect at 16,000 ms
            // rebinds with no delay.
            final long SMW_BIND_TIMEOUT_LENGTH = 5000;
            long curTime = SystemClock.elapsedRealtime();
            long timeout;
            // Rebind no sooner than 5 seconds after the last successful connection
            if ((curTime - lastBindTime) < SMW_BIND_TIMEOUT_LENGTH) {
                timeout = lastBindTime + SMW_BIND_TIMEOUT_LENGTH - curTime;
            } else {
                timeout = 0;
            }
            handler.sendEmptyMessageDelayed(1000, timeout);
            UpSlideLog.logDebug("UpSlideManager", "onServiceDisconnected >>> Re-bind to MultiWindowService");
        }

        // Stamps the connection time before storing the proxy, so the next disconnect measures
        // from this connection.
        public void onServiceConnected(ComponentName name, IBinder service) {
            lastBindTime = SystemClock.elapsedRealtime();
            smartMultiWindowService
                    = IVivoSmartMultiWindowUtil.Stub.asInterface(service);
            UpSlideLog.logDebug("UpSlideManager", "onServiceConnected, mSmartMultiWindowService = " + smartMultiWindowService);
        }
    };

    /**
     * The intent targets the multi-window package by action and package name, and BIND_AUTO_CREATE
     * lets the system start that service if needed. Any bind exception is logged rather than
     * thrown, so start() and the handler's rebind both keep running.
     */
    private void bindMultiWindowService() {
        UpSlideLog.logDebug("UpSlideManager", "handleBindServices");
        Intent intent = new Intent();
        intent.setAction("com.vivo.smartmultiwindow.util_recent");
        intent.setPackage("com.vivo.smartmultiwindow");

        try {
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            UpSlideLog.logWarn("UpSlideManager", "bindService error" + e);
        }
    }
}
