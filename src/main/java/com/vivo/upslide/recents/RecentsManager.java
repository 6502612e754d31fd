/*
 * Process-wide entry point for recents. The first getInstance builds, on the application context,
 * the shared helpers that other classes read through static getters, plus a RecentsImpl that the
 * panel callbacks delegate to. The static getters return null until that first call. Two static
 * flags, set for the recents activity and the recents window, together make up visibility, and
 * each change posts a RecentsVisibilityChangedEvent. The dismiss and show callbacks act only after
 * device provisioning and user setup are complete.
 */
package com.vivo.upslide.recents;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.ViewGroup;

import com.vivo.upslide.RecentsVisibilityChangedEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.icon_recents.IconRecentsManager;
import com.vivo.upslide.recents.misc.ScreenPinningHelper;
import com.vivo.upslide.recents.misc.SpeedUpHelper;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.speedup.core.SpeedUpManager;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class RecentsManager implements RecentsUiCallback {
    private static RecentsManager instance;
    private static final Object lock = new Object();

    private static RecentsModel recentsModel;//recents数据模型管理
    private static SystemServicesProxy launchStateHelper;
    private static RecentsConfig launchStateHolder;
    private static WhiteListHelper whiteListHelper;
    private static SpeedUpHelper speedUpHelper;
    private static ScreenPinningHelper recentsPolicyHelper;
    private static IconRecentsManager iconRecentsManager;
    private static TaskStack taskCache;

    /**
     * Both flags start true; isRecentsVisible combines them.
     */
    private static boolean recentsActivityStopped = true;
    private static boolean recentsWindowHidden = true;

    private Context context;
    private RecentsImpl panelController;
    private PanelListener panelListener;

    public static RecentsModel getRecentsModel() {
        return recentsModel;
    }

    public static SystemServicesProxy getLaunchStateHelper() {
        return launchStateHelper;
    }

    public static RecentsConfig getLaunchStateHolder() {
        return launchStateHolder;
    }

    public static WhiteListHelper getWhiteListHelper() {
        return whiteListHelper;
    }

    public static SpeedUpHelper getSpeedUpHelper() {
        return speedUpHelper;
    }

    public static ScreenPinningHelper getRecentsPolicyHelper() {
        return recentsPolicyHelper;
    }

    public static IconRecentsManager getIconRecentsManager() {
        return iconRecentsManager;
    }

    public static TaskStack getTaskCache() {
        return taskCache;
    }

    public static void setTaskCache(TaskStack taskStack) {
        taskCache = taskStack;
    }

    public static RecentsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                // The second null check inside the lock stops a thread that waited on the lock
                // from building another instance after the first thread has finished.
                if (instance == null) {
                    // Stores the application context, so the singleton does not hold on to the
                    // caller's activity.
                    instance = new RecentsManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private RecentsManager(Context context) {
        this.context = context;
        MiniProgrammerUtils.getInstance(context);
        // initServices uses panelController, which initComponents creates, so this order is
        // required.
        initComponents();
        initServices();
    }


    /**
     * 初始化一些组件
     */
    public void initComponents() {
        // Each call replaces every static helper and the panel controller; anything still holding
        // an old reference keeps the old object.
        launchStateHelper = SystemServicesProxy.getInstance(context);
        recentsModel = new RecentsModel(context);
        launchStateHolder = new RecentsConfig(context);
        whiteListHelper = WhiteListHelper.getInstance(context);
        speedUpHelper = new SpeedUpHelper(context);
        recentsPolicyHelper = new ScreenPinningHelper(context);
        iconRecentsManager = new IconRecentsManager(context);

        panelController = new RecentsImpl(context);
    }

    /**
     * 初始化一些服务
     */
    public void initServices() {
        panelController.prepareRecents();
        SpeedUpManager.getInstance(context).startObserveDbAndFile();
    }


    @Override
    public void onShowRecents(boolean triggeredFromAltTab,
                            boolean draggingInRecents,
                            boolean animate,
                            SystemState systemState) {
        panelController.showRecents(triggeredFromAltTab,
                draggingInRecents,
                animate,
                systemState);
    }

    @Override
    public void setVisibleAnimated(boolean visibleAnimated) {
        panelController.toggleRecents(visibleAnimated);
    }

    @Override
    public void onDismiss() {
        // The listener is told before recents is launched from home.
        if (isSetupComplete()) {
            notifyPanelShown();
            panelController.launchRecentsFromHome();
        }
    }

    @Override
    public void onShow() {
        if (isSetupComplete()) {
            panelController.clearPendingStack();
        }
    }

    public static void setRecentsActivityStopped(boolean stopped) {
        UpSlideLog.logDebug("Recents", "setRecentsActivityStopped >>> stopped = " + stopped);
        recentsActivityStopped = stopped;
        // The posted flag is the negation of isRecentsVisible: false only while the activity is
        // stopped and the window is hidden, true otherwise.
        EventBus.getDefault().post(new RecentsVisibilityChangedEvent(!isRecentsVisible()));
    }

    public static boolean isRecentsActivityStopped() {
        return recentsActivityStopped;
    }

    public static void setRecentsWindowHidden(boolean hidden) {
        UpSlideLog.logInfo("Recents", "setRecentsWindowHidden >>> hidden = " + hidden);
        recentsWindowHidden = hidden;
        EventBus.getDefault().post(new RecentsVisibilityChangedEvent(!isRecentsVisible()));
    }

    public static boolean isRecentsVisible() {
        // True only when the activity is stopped and the window is hidden; for example,
        // stopped=true with hidden=false gives false.
        return recentsActivityStopped && recentsWindowHidden;
    }

    private boolean isSetupComplete() {
        ContentResolver cr = context.getContentResolver();
        // Missing settings default to 0, so an unprovisioned or partly set-up device reports
        // false, and onDismiss and onShow do nothing.
        return Settings.Global.getInt(cr,
                Settings.Global.DEVICE_PROVISIONED, 0) != 0
                && Settings.Secure.getInt(cr,
                Settings.Secure.USER_SETUP_COMPLETE, 0) != 0;
    }

    @Override
    public void onPause() {
        UpSlideLog.logDebug("Recents", "onUpSlidePanelExpandStart");
        // Nothing happens if no icon manager has been created.
        if (iconRecentsManager != null) {
            iconRecentsManager.loadRecentTasks();
        }
    }

    @Override
    public void onDestroy() {
        UpSlideLog.logDebug("Recents", "onUpSlidePanelCollapseFinish");
        if (iconRecentsManager != null) {
            iconRecentsManager.unbindView();
        }
    }

    @Override
    public void attachToParent(ViewGroup recentsLayout) {
        // A null layout is only logged and nothing is bound.
        if (recentsLayout == null) {
            UpSlideLog.logDebug("Recents", "setUpSlideTransparentView >> " +
                    "recentsLayout cannot be null.");
        } else if (iconRecentsManager != null) {
            iconRecentsManager.bindView(recentsLayout);
        }
    }

    public interface PanelListener {
        void onPanelShow();
    }

    public void setPanelListener(PanelListener listener) {
        // Only one listener is kept: a later call replaces it, and notifyPanelShown does nothing
        // while none is set.
        panelListener = listener;
    }

    public void clearPanelListener() {
        panelListener = null;
    }

    public void setBitmapBackground(Bitmap bitmap, boolean checkWallpaper) {
        panelController.showRecentsWithSnapshot(bitmap, checkWallpaper);
    }

    public void onShowStart() {
        panelController.startGestureRecents();
    }

    public void onShowFinish() {
        panelController.cancelGestureRecents();
    }

    public void onHideStart() {
        panelController.startGestureRecentsFromHome();
    }

    public void notifyPanelShown() {
        if (panelListener != null) {
            panelListener.onPanelShow();
        }
    }

}
