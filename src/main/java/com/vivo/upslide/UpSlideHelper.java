/*
 * Drives a bottom up-slide panel window and the helpers inside it. The constructor reads stored
 * preferences, screen dimensions and per-display rotation watchers. initComponents then builds the
 * window and the switcher, brightness, volume, quick-settings, side-slide, edge-gesture and
 * recents helpers in dependency order, and registers for bus events. Keyguard, rotation, display,
 * navigation-mode and auxiliary messages arrive from outside and are passed on to those helpers,
 * mostly by posting onto uiHandler; top-activity lookups run on BackgroundExecutor and post their
 * results back. onViewStateChanged tracks expand and collapse, reports each settled state, and
 * runs a deferred pendingRunnable once the panel has collapsed.
 */
package com.vivo.upslide;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.internal.statusbar.StatusBarIcon;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.datacollect.CollectDataUtils;
import com.vivo.upslide.event.ChildModeChangedEvent;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.ConfigurationChangedEvent;
import com.vivo.upslide.event.EnableOnKeyguardEvent;
import com.vivo.upslide.event.ImeVisibilityChangedEvent;
import com.vivo.upslide.event.RotationChangedEvent;
import com.vivo.upslide.event.StartIntentDismissKeyguardEvent;
import com.vivo.upslide.event.SwitcherSlideEvent;
import com.vivo.upslide.event.UpSlideStateEvent;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.multidisplay.DisplayEventProcessor;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.multidisplay.events.DisplaySizeChangedEvent;
import com.vivo.upslide.multidisplay.events.DisplayUpdateEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.home.HomeAnimController;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.navigation.sideslide.SideSlideHelper;
import com.vivo.upslide.progress.brightness.BrightnessHelper;
import com.vivo.upslide.progress.media.VolumeHelper;
import com.vivo.upslide.qs.QuickSettingsPanel;
import com.vivo.upslide.qs.external.ExternalQsContract;
import com.vivo.upslide.qs.external.ExternalQsControllerImpl;
import com.vivo.upslide.qs.footer.QsFooterController;
import com.vivo.upslide.qs.switcher.NewSwitcherManager;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.RecentsUiCallback;
import com.vivo.upslide.recents.SystemState;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchLastTaskEvent;
import com.vivo.upslide.recents.events.LaunchSplitScreenEvent;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.misc.BitmapUtils;
import com.vivo.upslide.recents.misc.ScreenPinningHelper;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.ThumbnailData;
import com.vivo.upslide.ui.CroppedBitmapDrawable;
import com.vivo.upslide.ui.HorizontalTableLayout;
import com.vivo.upslide.ui.UpSlidePanelView;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.utils.AnimInterpolators;
import com.vivo.upslide.utils.BlurManager;
import com.vivo.upslide.utils.ColorUtils;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.OrientationMapper;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemBarState;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WorkerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UpSlideHelper {

    private static final String TAG = "UpSlideHelper";

    /**
     * Message codes handled by uiHandler. Every method here that sends one of these, except the
     * delayed quick-panel detach, first removes a pending message with the same code, so a burst
     * of requests shrinks to the newest one.
     */
    private static final int MSG_UPDATE_ROTATION = 1001;
    private static final int MSG_SET_TRANSPARENT_SHOWN = 1002;
    private static final int MSG_ENABLE_SIDE_SLIDE = 1003;
    private static final int MSG_SET_NAVBAR_WINDOW_STATE = 1005;
    private static final int MSG_RESET_PANELS = 1006;
    private static final int MSG_SET_TRANSPARENT_STATE = 1007;
    private static final int MSG_DISMISS_CALLBACK_DIALOG = 1008;
    private static final int MSG_DETACH_QUICK_PANEL = 1009;

    /**
     * Reason codes for onAuxiliaryMessage; that method switches on them directly, and they are
     * never sent through uiHandler.
     */
    private static final int MSG_UD_FINGER_DOWN = 1100;
    private static final int MSG_UD_FINGER_UP = 1101;
    private static final int MSG_UD_FINGER_TOUCH = 1102;
    private static final int MSG_ENTER_NAVIGATION_MODE = 1103;
    private static final int MSG_EXIT_NAVIGATION_MODE = 1104;
    private static final int MSG_SET_GLOBAL_DIALOG_SHOWING = 1105;
    private static final int MSG_CLOSE_RECENTS = 1106;
    private static final int MSG_EXECUTE_INTENT = 1107;
    private static final int MSG_SHOW_TOAST_MESSAGE = 1108;
    private static final int MSG_NOTIFY_SCREEN_PINNING_STATE = 1109;

    // Panel view states
    private static final int STATE_EXPAND_START = 0;
    /**
     * Values that onViewStateChanged stores in viewState. viewState starts at STATE_COLLAPSE, so
     * isPanelNotCollapsed is false until the first report. MOVING and COLLAPSE_START are
     * intermediate states, and notifyStateChanged is never called for them.
     */
    private static final int STATE_MOVING = 1;
    private static final int STATE_EXPAND = 2;
    private static final int STATE_COLLAPSE_START = 3;
    private static final int STATE_COLLAPSE = 4;

    /**
     * One action string serves both the PendingIntent armed by scheduleDataCollect and the
     * IntentFilter of CollectDataReceiver, so the alarm's broadcast matches that receiver's
     * filter.
     */
    private static final String ACTION_COLLECT_DATA = "vivo.intent.action.ALARM_ALERT_DATA_COLLECT";
    // One week in milliseconds
    private static final long COLLECT_DATA_TIME_INTERVAL = 604800000L;

    /**
     * Starting value of colorTone and fallback when a tone intent lacks the "tone" extra. While
     * colorTone still holds it, an intent without the extra counts as no change.
     */
    private static int defaultTone = -1;
    private static int modeNone = 0;
    private static int modeOne = 1;
    private static int modeTwo = 2;

    private Context context;
    private int screenWidth;
    private int screenHeight;

    private ViewGroup contentView;
    private UpSlideTransparentView transparentView;
    private UpSlidePanelView panelView;
    private CroppedBitmapDrawable panelHolder;
    private SwitcherHelper switcherController;
    private BrightnessHelper brightnessController;
    private VolumeHelper volumeController;
    private UpSlideContentHelper homeNavigation;
    private NewSwitcherManager qsSwitcherHelper;
    private FrameLayout switchersContainer;
    private ViewGroup switcherHostView;
    private FrameLayout brightnessLayout;
    private FrameLayout volumeLayout;
    private final WindowManager windowManager;
    private QuickSettingsPanel qsPanel;
    private QsFooterController ctsvFooter;
    private UpSlideManager callback;
    private RecentsUiCallback recentsHelper;
    /**
     * Starts at -1, which equals no Surface rotation, so the first setRotation always counts as a
     * change and reaches updateRotation. ROTATION_180 is folded into ROTATION_0 before it is
     * stored.
     */
    private int rotation = -1;
    private SideSlideHelper sideSlideHelper;

    private boolean spsClicked = false;
    private int colorTone = defaultTone;
    private int viewState = STATE_COLLAPSE;
    private SharedPreferences collectPrefs;
    /**
     * One RotationWatcher per display, as registered by initRotationWatchers. They are kept so
     * that reInitRotationWatcher can unregister exactly these before building a new set.
     */
    private ArrayList<RotationWatcher> rotationWatchers = new ArrayList<>(2);
    private SystemBarState edgeGestureHelper;
    private boolean superPowerOn = false;
    private boolean motorModeOn = false;
    private boolean keyguardShowing = false;
    private boolean keyguardLocked = false;
    private boolean childModeOn = false;
    private boolean rotating = false;
    /**
     * Static, so shared by every instance. updateTopActivity writes these three fields only from a
     * Runnable posted to uiHandler, and getCurrentPackage exposes the package without an instance.
     */
    private static String currentPackage;
    private static String currentClassName;
    private static boolean isRecentsTop;
    /**
     * Class names of the activities that resolve the home intent. obtainLauncherInfo swaps in a
     * fresh list, and isDisabledForSetting, toggleUpSlideIfNeeded and isLauncherTop match the top
     * activity against it.
     */
    private List<String> launcherActivities = new ArrayList<>();
    private List<String> launcherPackages = new ArrayList<>();
    private int navBarWidth = 0;
    /**
     * Holds a StatusBarManager window state. onNavBarStateChanged logs only real changes, and
     * isNavBarExpanded is true only for WINDOW_STATE_HIDDEN.
     */
    private int navBarState = 0;
    private boolean enableInApp = true;
    private boolean enableOnKeyguard = false;
    private DimenUtils dimenUtils;
    /**
     * dockedStackExists is set by onDockedStackChanged. dockedStackChanging stays true for 400 ms
     * after a docked stack appears, and toggleRecents ignores requests during that window.
     */
    private boolean dockedStackExists = false;
    private boolean dockedStackChanging = false;
    private CollectDataReceiver collectDataReceiver;
    /**
     * Last state passed on by notifyStateChanged. Starting at -1 means the first reported state is
     * never dropped as a repeat.
     */
    private int panelState = -1;
    private boolean qsPanelAttached = false;
    /**
     * Guards enterNavigationMode and exitNavigationMode, so repeated calls to either do nothing
     * until the other has run.
     */
    private boolean inNavigationMode = false;
    /**
     * One of the terms in isExpandDisabled2. setSuppressExpand sets it, and onKeyguardStateChanged
     * clears it whenever the keyguard is showing.
     */
    private boolean suppressExpand = false;
    private boolean globalDialogShowing = false;
    /**
     * saveDockedAppPkg sets this when a launch targets windowing mode 3. handleDockableLaunch
     * consumes it once, after the next top-activity refresh, by comparing the new top package with
     * dockableAppPkg.
     */
    private boolean dockableLaunching = false;
    private String dockableAppPkg = null;

    // Tracks the states passed since the last expand start
    private int stateCounter = 0;
    /**
     * Value last given to setSwitchersLeft, which forwards it to the volume, brightness and
     * navigation helpers.
     */
    private boolean panelsLocked = false;

    /**
     * saveDockedAppPkg skips a source component from this package and falls back to the task's top
     * activity or base intent.
     */
    private String systemPackageName = "android";
    /**
     * When this activity comes to the top after a dockable launch, handleDockableLaunch shows a
     * tip toast instead of requesting split screen.
     */
    private String passwordActivityName = "com.vivo.settings.secret.PasswordActivity";
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this helper. Most view work in this class is posted here so that it runs on that
     * thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_ROTATION:
                    updateRotation(msg.arg1);
                    break;
                case MSG_ENABLE_SIDE_SLIDE:
                    if (sideSlideHelper != null) {
                        sideSlideHelper.setSideSlideEnabled(msg.arg1 == 1);
                    }
                    break;
                // Resets the switchers and the volume slider and ends any recents gesture.
                // resetPanels removes a pending copy before sending, so a burst of resets runs
                // once.
                case MSG_RESET_PANELS:
                    if (switcherController != null) {
                        switcherController.reset();
                    }
                    if (UpSlideGestureDetector.getInstance() != null) {
                        UpSlideGestureDetector.getInstance().resetHomeIndicator();
                    }
                    if (UpSlideGestureDetector.getInstance() != null) {
                        UpSlideGestureDetector.getInstance().endRecentsGesture();
                    }
                    if (volumeController != null) {
                        volumeController.reset();
                    }
                    break;
                case MSG_DISMISS_CALLBACK_DIALOG:
                    RecentsManager.getRecentsPolicyHelper().showExitDialog(msg.arg1);
                    break;
                case MSG_SET_TRANSPARENT_SHOWN:
                    if (transparentView != null) {
                        transparentView.setShown(msg.arg1 == 1);
                    }
                    break;
                // Sent 5000 ms after each expand. It detaches the quick-settings view and clears
                // QuickSettingsPanel's static attached flag.
                case MSG_DETACH_QUICK_PANEL:
                    detachQsPanel();
                    QuickSettingsPanel.onDetached();
                    break;
                // setTransparentState encodes shown in arg1 and delayed in arg2, each as 1 or 0.
                case MSG_SET_TRANSPARENT_STATE:
                    if (transparentView != null) {
                        transparentView.updateState(msg.arg1 == 1, msg.arg2 == 1);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private DisplayUtils displayManager;
    private DisplayEventProcessor multiDisplayHelper;
    /**
     * Forwards display focus changes reported by DisplayUtils to multiDisplayHelper.
     */
    private DisplayUtils.DisplayFocusCallback displayListener =
            new DisplayUtils.DisplayFocusCallback() {
        @Override
        public void onFocusChanged(int displayId) {
            UpSlideHelper.this.multiDisplayHelper.onFocusChange(displayId);
        }
    };
    private ExternalQsContract.Controller externalQsHelper;
    private BlurManager navBarHelper;
    private int navBarColor = 0;
    /**
     * The quint-decelerate curve's value at one sixth of its input, computed once.
     * updatePanelPosition multiplies the long screen side by it to get the nav-bar colour
     * threshold while the shortcut row is on.
     */
    private float interpolator = AnimInterpolators.DECELERATE_QUINT.getInterpolation(0.16667f);

    private boolean inCamera = false;
    private Rect panelRect = new Rect();
    /**
     * updateClipBounds recomputes this rectangle in place on each moving state, and the same
     * instance is handed to panelView.setClipBounds.
     */
    private Rect clipRect = new Rect();
    private SharedPreferences keyguardPrefs;

    /**
     * Clears spsClicked. markSpsClicked posts it 2000 ms later, and onSuperPowerChanged removes it
     * if it is still pending.
     */
    Runnable resetSpsTask = new Runnable() {
        @Override
        public void run() {
            spsClicked = false;
        }
    };
    /**
     * isInSetupWizard sets this to true once setup is seen as done. After that,
     * shouldNotToggleRecents stops querying settings and the package manager.
     */
    private boolean setupWizardDone = false;
    /**
     * Holds at most one deferred action. It runs and is cleared when the panel reaches
     * STATE_COLLAPSE, or at once in setPendingRunnable if the panel is already collapsed. A later
     * setPendingRunnable replaces one that has not run yet.
     */
    private Runnable pendingRunnable = null;
    private UpSlideGestureDetector recentsPresenter;
    /**
     * Set by changeNavigationForOnScreenFingerprint and read through isUseGestureNav.
     */
    public boolean gestureNavEnabled = false;
    private Locale locale;
    private String ownPackage = "com.vivo.upslide";

    NavigationConfiguration navigationConfig;

    /**
     * Order matters: displayManager must exist before initRotationWatchers lists the displays, and
     * dimenUtils must exist before refreshDimens reads the display size. The enable-in-app flag
     * comes from default preferences and enable-on-keyguard from its own preference file,
     * defaulting to true and false. The navigation listener uses homeNavigation, created last
     * here, and transparentView, created only by initComponents, so it expects initComponents to
     * have run before any navigation change is reported.
     */
    public UpSlideHelper(Context context) {
        this.context = context;
        displayManager = DisplayUtils.getInstance(this.context);
        displayManager.addFocusListener(displayListener);
        multiDisplayHelper = new DisplayEventProcessor(this, displayManager);
        dimenUtils = DimenUtils.getInstance(this.context);
        windowManager = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        initRotationWatchers();
        refreshDimens();
        navBarHelper = BlurManager.getInstance(this.context);
        enableInApp = PreferenceManager.getDefaultSharedPreferences(
                this.context).getBoolean("enable_in_app", true);
        keyguardPrefs = this.context.getSharedPreferences("enable_on_keyguard_name",
                Context.MODE_PRIVATE);
        enableOnKeyguard  = keyguardPrefs.
                getBoolean("enable_on_keyguard", false);
        dimenUtils.setSplitScreen(enableOnKeyguard);
        obtainLauncherInfo();
        // First locale of the current configuration. updateConfiguration compares against it to
        // detect a locale switch.
        this.locale = this.context.getResources().getConfiguration().getLocales().get(0);

        navigationConfig = NavigationConfiguration.getInstance(this.context);

        navigationConfig
            .addListener(new NavigationConfiguration.NavigationListener() {
                @Override
                public void onNavigationChanged() {
                    // when gesture nav enable status changed, need
                    // refresh upslide status
                    updateNavigationGestureState();
                    homeNavigation.onConfigChanged();
                    transparentView.updateClipBounds();
                }
            });

        homeNavigation = new UpSlideContentHelper(this.context, this);
    }

    /**
     * Only the focused display's rotation is acted on. maybeSendFinishRecent runs first because it
     * compares the incoming angle with the rotation field before it changes. Example: rotation 0
     * and angle 1 cross from portrait to landscape, so the finish broadcast is scheduled, and only
     * then does rotation become 1.
     */
    public void onDisplayRotationChanged(int displayId, int angle) {
        UpSlideLog.logDebug(TAG, "onDisplayRotationChanged >>> " + displayId + ", rotation: " + angle + ", focusedDisplayId: " + displayManager.getFocusedDisplayId());
        if (displayManager.getFocusedDisplayId() == displayId) {
            UpSlideLog.logDebug(TAG, "RotationWatcher, onRotationChanged(): " + rotation + " -> " + angle);
            maybeSendFinishRecent(angle);
            updateRotationAndState(angle);
        }
    }

    /**
     * Gesture mode means gesture navigation is enabled and standard mode is off. In that case the
     * side slide is forced on and the nav bar state is reset to showing, whatever enableInApp
     * says; otherwise enableInApp decides.
     */
    private void updateNavigationGestureState() {
        boolean useGesture = navigationConfig.isGestureEnabled() &&
                !navigationConfig.isStandardMode();
        UpSlideLog.logDebug(TAG, "onNavigationGestureChanged >> useGesture = "
                + useGesture + " mEnableInApp = " + enableInApp);
        if (useGesture) {
            enableUpSlide(true);
            onNavBarStateChanged(StatusBarManager.WINDOW_STATE_SHOWING);
        } else {
            enableUpSlide(enableInApp);
        }
    }

    public void setCallback(UpSlideManager implementation) {
        callback = implementation;
    }

    /**
     * Registers one watcher per display id with the window manager service. An exception stops the
     * loop and is only logged: watchers registered so far stay in rotationWatchers, and the
     * remaining displays get none.
     */
    private void initRotationWatchers() {
        UpSlideLog.logDebug(TAG, "initRotationWatcher");
        IWindowManager wms = WindowManagerGlobal.getWindowManagerService();
        try {
            // Clear the list of watchers
            rotationWatchers.clear();
            SparseArray<Display> displays = displayManager.getDisplays();
            int numDisplays = displays.size();
            for (int displayNum = 0; displayNum < numDisplays; ++displayNum) {
                int displayId = displays.keyAt(displayNum);
                RotationWatcher rotationWatcher = new RotationWatcher(displayId);
                rotationWatchers.add(rotationWatcher);
                wms.watchRotation(rotationWatcher, displayId);
            }
        } catch (Exception e) {
            UpSlideLog.logWarn(TAG, "init RotationWatcher error! e : " + e);
        }
    }

    /**
     * The order follows dependencies. initHomeNavigation supplies contentView; attachPanelViews
     * adds it to the panel built by initTransparentView; the brightness, volume, switcher and
     * footer setups then search it for their layouts. initSideSlide comes before initEdgeGesture,
     * which takes the side-slide view. The bus is registered only after every helper exists, and
     * updateTopActivity(null) fills in the current package and class.
     */
    public void initComponents() {
        initHomeNavigation();
        initRecents();
        initExternalQs();
        initTransparentView();
        attachPanelViews();
        initTaskController();
        initQuickSettings();
        initBrightness();
        initVolume();
        initSwitchers();
        initCtsvFooter();
        initSideSlide();
        initEdgeGesture();
        applyInitialRotation();
        EventBus.getDefault().register(this);
        registerCollectReceiver();
        updateTopActivity(null);
    }

    private void initRecents() {
        recentsHelper = RecentsManager.getInstance(context);
    }

    private void initTaskController() {
        recentsPresenter = new UpSlideGestureDetector(context, this);
        recentsPresenter.register();
    }

    private void initHomeNavigation() {
        homeNavigation.attachToBus();
        contentView = homeNavigation.getRootView();
    }

    /**
     * Runs once, since a non-null transparentView skips it. The view is added as a full-screen
     * translucent navigation-bar-panel window anchored to the bottom and allowed into short-edge
     * cutouts, then set to GONE until shown. Hardware acceleration is forced only on high-end
     * graphics devices. panelView comes from this view, so it stays null until this has run.
     */
    private void initTransparentView() {
        if (transparentView == null) {
            transparentView = new UpSlideTransparentView(context, this);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL, 8388896,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (ActivityManager.isHighEndGfx()) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                layoutParams.privateFlags |=
                        WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
            }
            layoutParams.setTitle("UpSlideTransparentView");
            windowManager.addView(transparentView, layoutParams);
            transparentView.setVisibility(View.GONE);
            panelView = transparentView.getUpSlidePanelView();

            panelView.setBackgroundColor(ColorUtils.toOpaqueColor(
                    context.getColor(R.color.vivo_upslide_background)));
            transparentView.setEnableOnKeyguard(enableOnKeyguard);
        }
    }

    private void initSideSlide() {
        sideSlideHelper = new SideSlideHelper(context, this);
        sideSlideHelper.init();
    }

    private void initEdgeGesture() {
        edgeGestureHelper = new SystemBarState(this, context,
                sideSlideHelper.getSideSlideView());
        edgeGestureHelper.init();
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Needs both transparentView and panelView. If either is missing, contentView is not placed
     * and recents is not attached, and nothing is logged.
     */
    private void attachPanelViews() {
        if (transparentView == null || panelView == null) {
            return;
        }
        panelView.addView(contentView);
        recentsHelper.attachToParent(transparentView);
    }

    public View getContentView() {
        return contentView;
    }

    public UpSlideTransparentView getTransparentView() {
        return transparentView;
    }

    public UpSlidePanelView getPanelView() {
        return panelView;
    }

    /**
     * When in-app use is turned off, the home-activity list is reloaded first, because the later
     * enable checks compare the top activity against it.
     */
    public void setEnableInApp(boolean enableInApp) {
        UpSlideLog.logDebug(TAG, "setEnableInApp >>> enableInApp = " + enableInApp);
        this.enableInApp = enableInApp;
        if (!this.enableInApp) {
            obtainLauncherInfo();
        }
        enableUpSlide(this.enableInApp);
    }

    /**
     * Stores the flag and pushes it to dimenUtils.setSplitScreen and to transparentView, which
     * must already exist when this event arrives.
     */
    public final void onBusEvent(EnableOnKeyguardEvent event) {
        this.enableOnKeyguard = event.enabled;
        UpSlideLog.logDebug(TAG, "setEnableOnKeyguard >>> enableOnKeyguard = " + this.enableOnKeyguard);
        dimenUtils.setSplitScreen(enableOnKeyguard);
        transparentView.setEnableOnKeyguard(this.enableOnKeyguard);
    }

    /**
     * launcherPackages is cleared and refilled in place. Activity names go into a new list that
     * replaces launcherActivities only at the end. If the query throws, both keep whatever was
     * added before the failure, and the error is logged.
     */
    public void obtainLauncherInfo() {
        UpSlideLog.logDebug(TAG, "obtainLauncherInfoFromFramework");
        launcherPackages.clear();
        List<String> activities = new ArrayList<String>();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homeActivities = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo launcher : homeActivities) {
                activities.add(launcher.activityInfo.name);
                launcherPackages.add(launcher.activityInfo.packageName);
                UpSlideLog.logDebug(TAG, "Launcher activityName =" + launcher.activityInfo.name);
            }
        } catch (Exception e) {
            UpSlideLog.logError(TAG, "queryIntentActivities error.");
        }
        launcherActivities = activities;
    }

    /**
     * Reads the top running task on BackgroundExecutor, then posts the results to uiHandler, so
     * the static fields and the callback are touched only on the handler's thread. If the proxy or
     * the task info is null, nothing is posted and the callback never runs.
     */
    private void updateTopActivity(final Runnable callback) {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                SystemServicesProxy launchStateHelper = RecentsManager.getLaunchStateHelper();
                if (launchStateHelper != null) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = launchStateHelper.getTopRunningTask();
                    if (runningTaskInfo != null) {
                        final boolean isRecents = isRecentsTopActivity(runningTaskInfo.topActivity);
                        final String className = runningTaskInfo.topActivity.getClassName();
                        final String packageName = runningTaskInfo.topActivity.getPackageName();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentPackage = packageName;
                                currentClassName = className;
                                isRecentsTop = isRecents;
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True only when a docked stack exists, the primary display has focus, and the top activity
     * equals the proxy's primary top component. If any of these fails, the result is false.
     */
    private boolean isRecentsTopActivity(ComponentName topActivity) {
        boolean isRecents = false;
        if (topActivity != null && dockedStackExists && displayManager.isPrimaryFocused()) {
            SystemServicesProxy launchStateHelper = RecentsManager.getLaunchStateHelper();
            if (launchStateHelper != null
                    && topActivity.equals(launchStateHelper.getPrimaryTopComponent())) {
                isRecents = true;
            }
        }
        return isRecents;
    }

    /**
     * Returns true only when enableInApp is off, the top activity is not a home activity, and the
     * keyguard exception does not apply (keyguard showing with enableOnKeyguard). Example:
     * enableInApp false, a normal app on top, keyguard hidden gives true. With enableInApp true it
     * returns false without querying tasks.
     */
    public boolean isDisabledForSetting() {
        boolean disabled = false;
        UpSlideLog.logDebug(TAG, "disabledUpSlideForSetting >> mEnableInApp = " + enableInApp);
        if (!enableInApp) {
            ActivityManager.RunningTaskInfo runningTaskInfo =
                    RecentsManager.getLaunchStateHelper().getTopRunningTask();
            if (runningTaskInfo != null) {
                String topActivity = runningTaskInfo.topActivity.getClassName();
                if (!launcherActivities.contains(topActivity)) {
                    if (keyguardShowing && enableOnKeyguard) {
                        // Enable upslide on keyguard
                    } else {
                        disabled = true;
                    }
                }
                if (disabled) {
                    UpSlideLog.logDebug(TAG, "disabledUpSlideForSetting >> topActivity = " + topActivity);
                }
            }
        }
        return disabled;
    }

    /**
     * Does nothing while enableInApp is on. Otherwise gesture navigation outside standard mode
     * forces the side slide on; if not in that mode, it is on only when currentApp is one of the
     * home activity class names.
     */
    public void toggleUpSlideIfNeeded(String currentApp) {
        if (!enableInApp) {
            boolean enable = launcherActivities != null && launcherActivities.contains(currentApp);
            NavigationConfiguration navigationConfiguration =
                    NavigationConfiguration.getInstance(context);
            boolean isDisabledGestureNavigation = navigationConfiguration.isGestureEnabled() &&
                    !navigationConfiguration.isStandardMode();
            UpSlideLog.logDebug(TAG, "toggleUpSlideEnableIfNeeded >> enable = " + enable);
            if (isDisabledGestureNavigation) {
                enableUpSlide(true);
            } else {
                enableUpSlide(enable);
            }
        }
    }

    /**
     * inCamera is updated at once, while the switcher learns of the change later on uiHandler. A
     * repeated value posts nothing.
     */
    public void toggleInCamera(final Boolean isInCamera) {
        UpSlideLog.logDebug(TAG, "toggleUpSlideViewInCamera isInCamera = " + isInCamera);
        if (inCamera != isInCamera) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    switcherController.onStateChanged(isInCamera);
                }
            });
            inCamera = isInCamera;
        }
    }

    private boolean topActivityFlag;
    private String topActivityClass;

    /**
     * shouldNotToggleRecents blocks recents when topActivityFlag is set and the top task's class
     * equals topActivityClass.
     */
    public void setTopActivityInfo(boolean topActivityFlag, String topActivityClass) {
        this.topActivityFlag = topActivityFlag;
        this.topActivityClass = topActivityClass;
    }

    public boolean getTopActivityFlag() {
        return topActivityFlag;
    }

    public String getTopActivityClass() {
        return topActivityClass;
    }

    /**
     * Any single true term disables expansion: the callback's own check, super power, a recent
     * super-power click, the in-app rule (evaluated only when checkDisabledApp is true), keyguard
     * locked without enableOnKeyguard, suppressExpand, a locked user, a running home animation, or
     * a phone-lock flag of 1 where phone lock is enabled.
     */
    public boolean isExpandDisabled2(boolean settingsDisabled, boolean checkDisabledApp) {
        boolean disabledForApp = checkDisabledApp ? isDisabledForSetting() : false;
        boolean isUpSlideDisabled = isUpSlideDisabled(settingsDisabled);
        boolean isSpsOn = isSuperPowerOn();
        boolean isFbeLocked = DeviceUtils.isUserLocked(context);
        boolean disableForHomeAnim = HomeAnimController.getInstance(context).isAnimating();
        boolean isPhoneLocked = false;
        if (DeviceUtils.isPhoneLockEnabled()) {
            isPhoneLocked =  getPhoneLockFlag() == 1;
        }
        UpSlideLog.logInfo(TAG, "isExpandDisabled() : isUpSlideDisabled = " + isUpSlideDisabled + ", spsOn = " + isSpsOn +
                ", mSpsClicked = " + spsClicked + ", disableInApp = " + disabledForApp +
                ", mEnableOnKeyguard = " + enableOnKeyguard + ", mIsKeyguardShowing = " + keyguardShowing +
                ", mIsKeyguardLocked = " + keyguardLocked + ", isFbeLocked = " + isFbeLocked +
                ", disableForHomeAnim = " + disableForHomeAnim + ", isPhoneLocked = " + isPhoneLocked);
        return isUpSlideDisabled || isSpsOn || spsClicked || disabledForApp ||
                (keyguardLocked && !enableOnKeyguard) || suppressExpand || isFbeLocked || disableForHomeAnim || isPhoneLocked;
    }

    /**
     * Without a callback, this reports not disabled.
     */
    public boolean isUpSlideDisabled(boolean setting2) {
        return callback == null ? false : callback.isUpSlideDisabled(setting2);
    }

    /**
     * Recents follows the swipe only outside super power, motor and children modes.
     */
    public boolean isRecentsAllowed() {
        return !isSuperPowerOn() && !isMotorModeOn() && !isChildModeOn();
    }

    public boolean isSuperPowerOn() {
        return superPowerOn;
    }

    public boolean isChildModeOn() {
        return childModeOn;
    }

    public boolean isMotorModeOn() {
        return motorModeOn;
    }

    public void setMotorModeOn(boolean isMotorMode) {
        motorModeOn = isMotorMode;
    }

    /**
     * Counts the intermediate states as not collapsed, so this is true during expand start,
     * moving, expand and collapse start.
     */
    public boolean isPanelNotCollapsed() {
        return viewState != STATE_COLLAPSE;
    }

    public void setTransparentShown(boolean isShown) {
        if (transparentView != null) {
            transparentView.updateVisibility(isShown, false);
        }
    }

    public void hideTransparentView() {
        if (transparentView != null) {
            transparentView.hidePanel();
        }
    }

    public void scheduleTransparentShown(boolean show) {
        boolean delay = false;
        postTransparentShown(show, delay);
    }

    /**
     * scheduleTransparentShown always passes false, giving zero delay; true would hold the message
     * for 350 ms. A newer request cancels a pending one.
     */
    private void postTransparentShown(final boolean show, final boolean fold2Ky) {
        uiHandler.removeMessages(MSG_SET_TRANSPARENT_SHOWN);
        Message msg = uiHandler.obtainMessage();
        msg.what = MSG_SET_TRANSPARENT_SHOWN;
        msg.arg1 = show ? 1 : 0;
        uiHandler.sendMessageDelayed(msg, fold2Ky ? 350L : 0L);
    }

    /**
     * Acts on the state when the post runs, not when it was queued. Expanded starts the hide
     * animation, collapsed forces the view invisible, and intermediate states are left alone.
     */
    void checkAndCollapse() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (viewState == STATE_EXPAND) {
                    hideTransparentView();
                } else if (viewState == STATE_COLLAPSE) {
                    if (transparentView != null) {
                        transparentView.updateVisibility(false, true);
                    }
                }
            }
        });
    }

    /**
     * Panels are reset and the pinning dialog dismissed for every reason. The panel is hidden for
     * "homekey" only in ROTATION_0, but for "globalactions" in any rotation.
     */
    public void handleCloseSystemDialogs(Intent intent) {
        resetPanels();
        clearRecentsCache();
        final String reason = intent.getStringExtra("reason");
        UpSlideLog.logInfo(TAG, "handleCloseSystemDialogs, " + "mCurrRotation = " + rotation + ", reason = " + reason);
        if (rotation == Surface.ROTATION_0 && "homekey".equals(reason)) {
            hideTransparentView();
        } else if ("globalactions".equals(reason)) {
            hideTransparentView();
        }
        if ("homekey".equals(reason)) {
        }
    }

    /**
     * Background apps are being killed: a pending screen-pinning request for one of their tasks
     * is dropped.
     */
    public void onStartup() {
        uiHandler.post(() -> clearRecentsCache());
    }

    /**
     * The kill has finished: the recents strip loads the tasks that are left.
     */
    public void onIntentReceived(Intent intent) {
        uiHandler.post(() -> {
            if (RecentsManager.getIconRecentsManager() != null) {
                RecentsManager.getIconRecentsManager().loadRecentTasks();
            }
        });
    }

    public void onShutdown() {
        uiHandler.post(() -> {
            if (transparentView != null) {
                transparentView.resetAndCollapse();
            }
        });
    }

    /**
     * Sent without delay, unlike postTransparentShown; delayed only reaches updateState through
     * arg2.
     */
    public void setTransparentState(boolean shown, boolean delayed) {
        uiHandler.removeMessages(MSG_SET_TRANSPARENT_STATE);
        Message msg = uiHandler.obtainMessage();
        msg.what = MSG_SET_TRANSPARENT_STATE;
        msg.arg1 = shown ? 1 : 0;
        msg.arg2 = delayed ? 1 : 0;
        uiHandler.sendMessage(msg);
    }

    /**
     * A locale change is detected by comparing the configuration's first locale with the stored
     * one. The stored locale is replaced only after the home layout, the sliders and the recents
     * model have reloaded for the new one.
     */
    public void updateConfiguration(Configuration config) {
        updatePanelBackground();
        if (switcherController != null) {
            switcherController.onConfigurationChanged(config);
        }
        if (brightnessController != null) {
            brightnessController.onConfigurationChanged(config);
        }
        if (volumeController != null) {
            volumeController.onConfigurationChanged(config);
        }
        if (transparentView != null) {
            transparentView.refreshResources();
        }

        // home config change
        Locale currentLocal = context.getResources().getConfiguration()
                .getLocales().get(0);
        boolean isChangeLocale = !currentLocal.equals(locale);

        if (homeNavigation != null) {
            homeNavigation.onConfigChanged();
            if (isChangeLocale) {
                homeNavigation.onLocaleChanged();
                if (brightnessController != null) {
                    brightnessController.reloadResources();
                    volumeController.reloadResources();
                }
            }
        }

        // when change locale, recents should reload
        if (isChangeLocale) {
            RecentsModel model = RecentsManager.getRecentsModel();
            if (model != null) {
                model.onLocaleChanged();
            }
            locale = currentLocal;
        }
    }

    /**
     * Reapplies the background colour as opaque and forces a nav-bar colour update, so a
     * configuration change shows at once.
     */
    private void updatePanelBackground() {
        if (panelView != null) {
            panelView.setBackgroundColor(ColorUtils.toOpaqueColor(
                    context.getColor(R.color.vivo_upslide_background)));
            updatePanelPosition(true);
        }
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Example: ROTATION_180 arrives while rotation is 0. It is folded to 0, equals the stored
     * value, and nothing is updated. Only a real change reaches updateRotation.
     */
    private void setRotation(int newRotation) {
        // Upside down is treated as the natural rotation
        if (newRotation == Surface.ROTATION_180) {
            newRotation = Surface.ROTATION_0;
        }
        if (rotation != newRotation) {
            rotation = newRotation;
            updateRotation(rotation);
        }

    }

    public void updateRotation(final int rotation) {
        refreshRotation(rotation, false);
    }

    /**
     * Dimensions are updated first because the transparent view, the edge gesture helper and the
     * layout resize read them. The bus event goes out last, after every local helper has the new
     * rotation.
     */
    public void refreshRotation(final int rotation, final boolean resetNavBar) {
        UpSlideLog.logInfo(TAG, "refreshRotation, newRotation = " + rotation);
        DimenUtils.getInstance(this.context).onRotationChanged(
                rotation);
        navBarHelper.setRotation(rotation);
        if (transparentView != null) {
            transparentView.onRotationChanged(rotation);
        }
        if (edgeGestureHelper != null) {
            edgeGestureHelper.onRotationChanged(rotation);
        }
        updateLayoutForRotation(rotation);
        // Update for switcher
        if (switcherController != null) {
            switcherController.onRotationChanged(rotation);
        }
        EventBus.getDefault().post(new RotationChangedEvent(rotation));
    }

    /**
     * Unlike setRotation, this refreshes even when the rotation is unchanged. The top-activity
     * refresh it starts finishes asynchronously, possibly after the rotation update below.
     */
    public void onDisplayChanged2(int rotation, boolean resetNavBar) {
        UpSlideLog.logDebug(TAG, "onDisplayChanged(), rotation: " + rotation);
        switcherController.onDisplayChanged();

        refreshTaskState(0, 0, resetNavBar);
        if (rotation == Surface.ROTATION_180) {
            rotation = Surface.ROTATION_0;
        }
        this.rotation = rotation;
        refreshRotation(rotation, true);
    }

    /**
     * Caches the display width and height used by updateLayoutForRotation. Without dimenUtils, the
     * previous values are kept.
     */
    public void refreshDimens() {
        if (dimenUtils == null) {
            UpSlideLog.logWarn(TAG, "refreshDimens error! mDimenUtils is null!");
            return;
        }
        this.screenWidth = dimenUtils.getDisplayWidth();
        this.screenHeight = dimenUtils.getDisplayHeight();
    }

    /**
     * Runs once per entry. Clearing navBarWidth and marking the bar showing discards bar info from
     * before. Clearing the home animation flag stops that term from blocking isExpandDisabled2.
     */
    public void enterNavigationMode() {
        if (!inNavigationMode) {
            inNavigationMode = true;
            if (transparentView != null) {
                transparentView.onEnterNavigationMode();
            }
            if (switcherController != null) {
                switcherController.onEnterNavigationMode();
            }

            // reset nav bar info
            navBarWidth = 0;
            onNavBarStateChanged(StatusBarManager.WINDOW_STATE_SHOWING);

            HomeAnimController homeAnimController =
                    HomeAnimController.getInstance(context);
            if (homeAnimController != null) {
                homeAnimController.setAnimating(false);
            }
        }
    }

    private void onNavBarStateChanged(int state) {
        if (navBarState != state) {
            navBarState = state;
            UpSlideLog.logDebug(TAG, "onNavBarStateChanged >> mNavBarState = " +
                    StatusBarManager.windowStateToString(navBarState));
        }
    }

    /**
     * Leaving navigation mode dismisses the pinning dialog, resets the panels and marks the
     * recents activity stopped, in that order.
     */
    public void exitNavigationMode() {
        if (inNavigationMode) {
            inNavigationMode = false;

            if (transparentView != null) {
                transparentView.onExitNavigationMode();
            }
            if (switcherController != null) {
                switcherController.onExitNavigationMode();
            }
            clearRecentsCache();
            resetPanels();
            RecentsManager.setRecentsActivityStopped(true);
        }
    }

    private void initQuickSettings() {
        qsPanel = new QuickSettingsPanel(context, this);
    }

    private void initBrightness() {
        brightnessLayout = (FrameLayout) contentView
                .findViewById(R.id.brightness_layout);
        brightnessController = new BrightnessHelper(context, this);
        brightnessController.attach(brightnessLayout);
    }

    private void initVolume() {
        UpSlideLog.logInfo(TAG, "prepareVolumeStuff");
        volumeLayout = (FrameLayout) contentView.findViewById(R.id.volume_layout);
        volumeController = new VolumeHelper(context, this);
        volumeController.attach(volumeLayout, AudioManager.STREAM_MUSIC);
    }

    /**
     * The scroll-tip arrow sits inside switchers_container, which removeScrollTip and addScrollTip
     * edit later.
     */
    private void initSwitchers() {
        switcherController = new SwitcherHelper(context, this);
        switchersContainer = (FrameLayout) contentView
                .findViewById(R.id.switchers_root)
                .findViewById(R.id.switchers_container);
        switcherHostView = (ViewGroup) contentView.findViewById(R.id.switcher_host_view);
        switcherController
                .setArrowView((ImageView) switchersContainer.findViewById(R.id.scroll_tip));
        switcherController.fillLayout(switcherHostView);
        qsSwitcherHelper = NewSwitcherManager.getInstance(context);
    }

    /**
     * Takes the focused display's rotation at startup. updateRotationAndState also queues a panel
     * reset.
     */
    private void applyInitialRotation() {
        int rotation = displayManager.getFocusedRotation();
        updateRotationAndState(rotation);
        navBarHelper.setRotation(rotation);
    }

    public void removeScrollTip() {
        switchersContainer.removeView(switchersContainer
                .findViewById(R.id.scroll_tip));
    }

    /**
     * Adds the view only when it is not already a child, so repeated calls do not add it twice.
     */
    public void addScrollTip(ImageView imgView) {
        if (switchersContainer.indexOfChild(imgView) == -1) {
            switchersContainer.addView(imgView);
        }
    }

    /**
     * The posted message reaches sideSlideHelper.setSideSlideEnabled. Pending requests are dropped
     * first: enableUpSlide(false) then enableUpSlide(true) before the handler runs leaves only
     * true applied.
     */
    public void enableUpSlide(boolean enable) {
        UpSlideLog.logDebug(TAG, "enableUpSlide, enable = " + enable);
        uiHandler.removeMessages(MSG_ENABLE_SIDE_SLIDE);
        Message msg = uiHandler.obtainMessage();
        msg.what = MSG_ENABLE_SIDE_SLIDE;
        msg.arg1 = enable ? 1 : 0;
        uiHandler.sendMessage(msg);
    }

    private void updateLayoutForRotation(int rotation) {
        refreshDimens();
        setLayoutSize(screenWidth, screenHeight, contentView);
        homeNavigation.onRotationChanged(rotation);
    }

    /**
     * Example: setLayoutSize(1080, -100, v) changes only the width. updateLayoutForRotation always
     * passes the cached screen size.
     */
    private void setLayoutSize(int newWidth, int newHeight, ViewGroup rootView) {
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        // -100 keeps the current size
        if (-100 != newWidth) {
            lp.width = newWidth;
        }
        if (-100 != newHeight) {
            lp.height = newHeight;
        }
        rootView.setLayoutParams(lp);
    }

    public void onResumeView() {
        updatePanelBackground();
    }

    /**
     * viewState is stored before any branch runs, so helpers that query it during these callbacks
     * already see the new state. The edge gesture helper hears every state only under default
     * gesture navigation.
     */
    public void onViewStateChanged(int state) {

        if (UpSlideLog.logCtrlEnabled) {
            UpSlideLog.logInfo(TAG, "onViewStateChanged to " + state);
        }
        viewState = state;
        if (edgeGestureHelper != null && navigationConfig.isGestureNavDefault()) {
            edgeGestureHelper.onPanelStateChanged(state);
        }
        switch (state) {
            case STATE_EXPAND_START:
                // A new expand resets stateCounter, so reportExpandFinish can tell a fresh expand
                // from a repeat.
                stateCounter = 0;
                if (recentsHelper != null) {
                    recentsHelper.onPause();
                }
                homeNavigation.relayoutIfNeeded();
                if (switcherController != null) {
                    switcherController.onExpandStart();
                }
                if (ctsvFooter != null) {
                    ctsvFooter.refresh();
                }
                // A quick-settings panel still marked attached from an earlier expansion is marked
                // detached before the new one starts.
                if (QuickSettingsPanel.isAttached()) {
                    QuickSettingsPanel.onDetached();
                }
                if (volumeController != null) {
                    volumeController.onExpandStart();
                }
                if (RecentsManager.getLaunchStateHelper() != null) {
                    // The keyboard is hidden as the panel starts to expand, using transparentView
                    // as the window token source.
                    RecentsManager.getLaunchStateHelper().hideKeyboard(transparentView);
                }
                notifyStateChanged(state);
                break;
            case STATE_MOVING:
                // Clipping to the current panel length is skipped under side-slide gesture
                // navigation. The nav-bar colour is recomputed only while the side slide is not
                // animating.
                if (panelView != null &&
                        !SideSlideController.getInstance(context).isGestureNavigation()) {
                    updateClipBounds();
                    panelView.setClipBounds(clipRect);
                }
                if (homeNavigation != null && panelView != null) {
                    homeNavigation.updateGuidePosition(panelView.getPanelLength());
                }
                if (!isSideSlideShowing()) {
                    updatePanelPosition(false);
                }
                break;
            case STATE_EXPAND:
                // Example: EXPAND_START sets 0 and this adds 2, so reportExpandFinish sees 2. A
                // second EXPAND without a new start gives 4, and EXPAND after COLLAPSE_START gives
                // 5; neither is reported.
                stateCounter += 2;
                UpSlideLog.logInfo(TAG, "STATE_EXPAND_FINISH");
                homeNavigation.showShortcutGuide();
                if (switcherController != null) {
                    switcherController.onPanelExpand();
                }
                if (UpSlideGestureDetector.getInstance() != null) {
                    // Gestures stay locked while expanded and are unlocked in the STATE_COLLAPSE
                    // branch.
                    UpSlideGestureDetector.getInstance().lockGestures();
                }
                // The new style attaches the full quick-settings view, and the old style a
                // collapsed variant. In both cases a detach is scheduled 5000 ms later.
                if (qsSwitcherHelper != null && qsSwitcherHelper.isNewStyle()) {
                    attachQsPanel();
                    qsPanel.onNewStyleExpanded(context);
                    uiHandler.sendEmptyMessageDelayed(MSG_DETACH_QUICK_PANEL, 5000L);
                } else {
                    attachQsPanelCollapsed();
                    qsPanel.onOldStyleExpanded(context);
                    uiHandler.sendEmptyMessageDelayed(MSG_DETACH_QUICK_PANEL, 5000L);
                }
                notifyStateChanged(state);
                reportExpandFinish(state);
                // Under side-slide gesture navigation, the side slide is off while expanded and is
                // turned back on when collapse finishes.
                if (SideSlideController.getInstance(context).isGestureNavigation()) {
                    enableUpSlide(false);
                }
                break;
            case STATE_COLLAPSE_START:
                // Set to 3 rather than reset, so an expand that follows a collapse start can never
                // total 2.
                stateCounter = 3;
                break;
            case STATE_COLLAPSE:
                stateCounter += 4;
                UpSlideLog.logInfo(TAG, "STATE_COLLAPSE_FINISH");
                if (transparentView != null) {
                    transparentView.onCollapseFinished();
                }

                if (switcherController != null) {
                    switcherController.onPanelCollapseFinish();
                }

                if (homeNavigation != null) {
                    homeNavigation.onStop();
                }
                panelHolder = null;

                // run pending runnable
                if (pendingRunnable != null) {
                    // Run and cleared once. toggleRecents relies on this to open recents only
                    // after the panel has fully collapsed.
                    pendingRunnable.run();
                    pendingRunnable = null;
                }
                if (recentsHelper != null) {
                    recentsHelper.onDestroy();
                }

                if (SideSlideController.getInstance(context).isGestureNavigation()) {
                    enableUpSlide(true);
                }
                if (UpSlideGestureDetector.getInstance() != null) {
                    UpSlideGestureDetector.getInstance().unlockGestures();
                }
                if (brightnessController != null) {
                    brightnessController.onPanelCollapsed();
                }
                notifyStateChanged(state);
                // Resets the nav-bar colour without forcing, so nothing is sent if it is already
                // 0.
                setNavbarColor(0, false);
                break;
            default:
                break;
        }
    }

    /**
     * The clip edges follow the side the panel grows from. In ROTATION_0 with total height 1000,
     * panel length 800 and inset 50, the height is max(800, 1000) - 50 = 950 across the full
     * width. In ROTATION_270 without accident prevention and a width of 2000, the left edge is
     * 2000 - 1000 + 50 = 1050. Other rotations leave clipRect unchanged.
     */
    private void updateClipBounds() {
        int panelTotalHeight = dimenUtils.getPanelTotalHeight();
        int panelLength = panelView.getPanelLength();

        NavigationConfiguration cfg = NavigationConfiguration.getInstance(context);
        switch (rotation) {
            case Surface.ROTATION_0:
                clipRect.set(0, 0, panelView.getWidth(), Math.max(panelLength,
                        panelTotalHeight) - dimenUtils.getNavBarInset());
                break;
            case Surface.ROTATION_90:
                clipRect.set(0, 0, Math.max(panelTotalHeight, panelLength) -
                                dimenUtils.getNavBarInset(),
                        panelView.getHeight());
                break;
            case Surface.ROTATION_270:
                if (cfg.shouldPreventAccident()) {
                    clipRect.set(0, 0, Math.max(panelTotalHeight, panelLength)
                            - dimenUtils.getNavBarInset(), panelView.getHeight());
                } else {
                    clipRect.set(panelView.getWidth() - Math.max(panelTotalHeight,
                                    panelLength) + dimenUtils.getNavBarInset(), 0,
                            panelView.getWidth(), panelView.getHeight());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts only the first completion of a fresh expand. A second record is added when the
     * shortcut row is on.
     */
    private void reportExpandFinish(int newState) {
        if (newState == STATE_EXPAND && stateCounter == 2) {
            HashMap<String, String> map = new HashMap<String, String>(1);
            map.put("option", "expandFinish");
            CollectDataHelper.getInstance(context)
                    .collect("1063", "106346", map);

            if (isSideSlideVisible()) {
                HashMap<String, String> map2 = new HashMap<String, String>(2);
                map2.put("card_expose", "1");
                map2.put("path", "sh");
                CollectDataHelper.getInstance(context)
                        .collect("1063", "106393", map2);
            }
        }
    }

    /**
     * Re-applies the gesture state and tells the system UI the navigation bar colour for the
     * panel's state, e.g. after it has bound.
     */
    public void onNavigationChanged(boolean show) {
        updateNavigationGestureState();
        setNavbarColor(show && viewState == STATE_EXPAND ? 1 : 0, true);
    }

    /**
     * Example without the shortcut row: a total height of 1200 gives a threshold of 600, so a
     * panel length of 700 sends colour 1 and 500 sends 0. With the row on, the threshold is the
     * long side scaled by interpolator. Nothing is sent while the side slide animates.
     */
    private void updatePanelPosition(boolean forceUpdate) {
        if (panelView == null) {
            return;
        }
        int height;
        if (isSideSlideVisible()) {
            height = (int) (dimenUtils.getLongSide() * interpolator);
        } else {
            height = dimenUtils.getPanelTotalHeight() / 2;
        }

        if (!isSideSlideShowing()) {
            setNavbarColor(panelView.getPanelLength() > height ? 1 : 0, forceUpdate);
        }
    }

    public boolean isSideSlideVisible() {
        return homeNavigation.isShortcutOn();
    }

    /**
     * Repeats of the last state are dropped. Delivery runs on WorkerHandler in this order:
     * callback, broadcast, then a bus event that is true only for STATE_EXPAND.
     */
    private void notifyStateChanged(final int state) {
        if (panelState == state) {
            return;
        }
        panelState = state;
        WorkerHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.showFloatingBallExpand(state);
                }
                sendPanelStateBroadcast(state);
                EventBus.getDefault().post(new UpSlideStateEvent(STATE_EXPAND == state));
            }
        });
    }

    /**
     * Only expand start, collapse and expand have names. Any other state leaves panelState null
     * and sends nothing.
     */
    private void sendPanelStateBroadcast(int state) {
        String panelState = null;
        if (state == STATE_EXPAND_START) {
            panelState = "starting_expand";
        }  else if (STATE_COLLAPSE == state) {
            panelState = "collapsed";
        } else if (STATE_EXPAND == state) {
            panelState = "expanded";
        }
        if (panelState != null) {
            Intent intent = new Intent("vivo.intent.action.UPSLIDE_PANEL_STATE_CHANGED");
            intent.putExtra("panel_state", panelState);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
        }
    }

    public void postStatusBarMessage(boolean maximize) {
        uiHandler.removeMessages(MSG_SET_NAVBAR_WINDOW_STATE);
        Message msg = uiHandler.obtainMessage();
        msg.what = MSG_SET_NAVBAR_WINDOW_STATE;
        msg.arg1 = maximize ? 1 : 0;
        uiHandler.sendMessage(msg);
    }

    /**
     * The keyguard flags are stored first because the helpers notified next read them. With
     * up-slide allowed on the keyguard, the home layout is refreshed on uiHandler, and if the
     * panel is expanded the nav-bar colour is re-sent 500 ms later. recentsPresenter and
     * switcherController must exist, so this needs initComponents to have run.
     */
    public void onKeyguardStateChanged(boolean showing, final boolean locked) {
        UpSlideLog.logDebug(TAG, "onKeyguardStateChanged >>> showing = " + showing
                + " locked = " + locked);
        keyguardShowing = showing;
        keyguardLocked = locked;

        recentsPresenter.setLauncherState(showing, locked);
        dimenUtils.setDockState(showing, locked);

        if (enableOnKeyguard) {
            uiHandler.post(() -> {
                homeNavigation.onConfigChanged();
                if (viewState == STATE_EXPAND) {
                    uiHandler.postDelayed(() -> onNavigationChanged(true), 500);
                }
            });
        }
        // An expand suppression lapses whenever the keyguard shows.
        if (keyguardShowing) {
            suppressExpand = false;
        }

        transparentView.onKeyguardStateChanged();
        // The side slide is re-enabled only when the keyguard is fully gone, neither showing nor
        // locked.
        if (!keyguardShowing && !keyguardLocked) {
            enableUpSlide(true);
        }

        switcherController.setKeyguardLocked(keyguardLocked);
        homeNavigation.setGuideFlags(keyguardShowing, keyguardLocked);
        // The icon recents manager is given the locked flag as its keyguard-showing value.
        RecentsManager.getIconRecentsManager().setKeyguardShowing(keyguardLocked);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sideSlideHelper != null) {
                    sideSlideHelper.onKeyguardStateChanged(showing, locked);
                }
            }
        });
    }

    public void resetPanels() {
        uiHandler.removeMessages(MSG_RESET_PANELS);
        Message msg = uiHandler.obtainMessage();
        msg.what = MSG_RESET_PANELS;
        uiHandler.sendMessage(msg);
    }

    /**
     * Leaving super power re-enables the side slide. Removing resetSpsTask means a click marked
     * before this call stays set until clearSpsClicked.
     */
    public void onSuperPowerChanged(boolean isSuperPowerOn) {
        UpSlideLog.logInfo(TAG, "handleSuperPower, isSpsOn = " + isSuperPowerOn);
        superPowerOn = isSuperPowerOn;
        if (!superPowerOn) {
            enableUpSlide(true);
        }
        if (spsClicked) {
            hideTransparentView();
        }
        uiHandler.removeCallbacks(resetSpsTask);
    }

    public int getViewState() {
        return viewState;
    }

    /**
     * For 2000 ms after a super-power click, isExpandDisabled2 reports expansion disabled.
     */
    public void markSpsClicked() {
        spsClicked = true;
        if (transparentView != null) {
            transparentView.onSpsClicked();
        }
        uiHandler.postDelayed(resetSpsTask, 2000);
    }

    public void clearSpsClicked() {
        spsClicked = false;
    }

    public boolean isKeyguardShowing() {
        return keyguardShowing;
    }

    public boolean isKeyguardLocked() {
        return keyguardLocked;
    }

    public boolean isEnableOnKeyguard() {
        return enableOnKeyguard;
    }

    public void notifySwitcherStateChanged(boolean state) {
        if (switcherController != null) {
            switcherController.onStateChanged(state);
        }
    }

    public void postDismissDialog(int arg) {
        uiHandler.removeMessages(MSG_DISMISS_CALLBACK_DIALOG);
        Message msg = uiHandler.obtainMessage();
        msg.what = MSG_DISMISS_CALLBACK_DIALOG;
        msg.arg1 = arg;
        uiHandler.sendMessage(msg);
    }

    /**
     * Skipped when a new-style view is already shown. The switcher host, which must be a
     * HorizontalTableLayout, scrolls back to the top before the view is added at the bottom.
     */
    private void attachQsPanel() {
        if (qsPanel == null || transparentView == null || panelView == null || qsPanel.isNewStyleShown()) {
            return;
        }
        ((HorizontalTableLayout) switcherHostView).scrollToTop();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        panelView.addView(qsPanel.getView(), lp);
        qsPanelAttached = true;
    }

    /**
     * Old-style counterpart. It also sets QuickSettingsPanel's static attached flag, which the
     * expand-start branch checks later.
     */
    private void attachQsPanelCollapsed() {
        if (qsPanel == null || transparentView == null || panelView == null || qsPanel.isOldStyleShown()) {
            return;
        }
        View qsPanelView = qsPanel.getView();
        qsPanel.prepareOldStyle();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        panelView.addView(qsPanelView, lp);
        QuickSettingsPanel.onAttached();
        qsPanelAttached = true;
    }

    /**
     * The attached flag drops at once, while the view fades out over 50 ms and is removed in the
     * end action. Attach calls made in that window already see it as detached.
     */
    public void detachQsPanel() {
        if (qsPanel == null || transparentView == null || panelView == null || !qsPanelAttached) {
            return;
        }
        View qsPanelView = qsPanel.getView();
        if (qsPanelView != null) {
            qsPanelView.animate().alpha(0).setDuration(50).withEndAction(new Runnable() {
                @Override
                public void run() {
                    panelView.removeView(qsPanel.getView());
                }
            }).start();
        }
        qsPanelAttached = false;
    }

    /**
     * When expanded, the nav-bar colour is re-sent with force, then recent tasks are reloaded and
     * the home layout is resumed.
     */
    public void resetState() {
        if (viewState == STATE_EXPAND) {
            setNavbarColor(1, true);
        }
        if (RecentsManager.getIconRecentsManager() != null) {
            RecentsManager.getIconRecentsManager().loadRecentTasks();
        }
        if (homeNavigation != null) {
            homeNavigation.onHostResumed();
        }
    }

    /**
     * An appearance opens a 400 ms window that a delayed post closes; a disappearance closes it at
     * once. Each appearance posts its own clear, and none of these posts is cancelled.
     */
    public void onDockedStackChanged(boolean exists) {
        UpSlideLog.logDebug(TAG, "onDockedStackExistsChanged >> exists = " + exists);
        if (exists) {
            dockedStackChanging = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dockedStackChanging = false;
                }
            }, 400);
        } else {
            dockedStackChanging = false;
        }
        dockedStackExists = exists;
        switcherController.onDockedStackChanged(exists);
        if (edgeGestureHelper != null) {
            edgeGestureHelper.onDockedStackChanged(exists);
        }
    }

    public boolean isDockedStackExists() {
        return dockedStackExists;
    }

    public boolean isExpanded() {
        return viewState == STATE_EXPAND;
    }

    public void setForbidForUDFinger(final boolean forbidForUDFinger) {
        UpSlideLog.logDebug(TAG, "setForbidForUDFinger" + forbidForUDFinger);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (brightnessController != null) {
                    brightnessController.setForbidForUDFinger(forbidForUDFinger);
                }
            }
        });
    }

    /**
     * The work runs only after updateTopActivity has posted a fresh top task. The transparent view
     * and the home layout are updated before the side slide and the gesture detector. resetNavBar
     * adds a launcher rotation check first.
     */
    public void refreshTaskState(long animTime, long startDelay,
                                 final boolean resetNavBar) {
        if (transparentView != null) {
            updateTopActivity(new Runnable() {
                @Override
                public void run() {
                    if (resetNavBar) {
                        checkLauncherRotation();
                    }
                    transparentView.onTopActivityChanged(currentPackage, currentClassName);
                    homeNavigation.onAppTransitionStarting(currentPackage, currentClassName);
                    if (edgeGestureHelper != null && isLauncherTop()) {
                        edgeGestureHelper.onLauncherShown();
                    }
                    handleDockableLaunch();
                    if (sideSlideHelper != null) {
                        sideSlideHelper.onTopActivityChanged(currentPackage, currentClassName);
                    }
                    if (recentsPresenter != null) {
                        recentsPresenter.onActivityChanged(currentPackage, currentClassName);
                    }
                }
            });
        }
    }

    /**
     * One-shot: the flag is cleared first. The password activity gets a tip toast. Otherwise split
     * screen is requested only when the new top package equals the saved one, and the saved
     * package is then cleared.
     */
    private void handleDockableLaunch() {
        if (dockableLaunching) {
            dockableLaunching = false;
            if (passwordActivityName.equals(currentClassName)) {
                ToastHelper.showToast(context, R.string.vivo_upslide_split_password_tip);
            } else {
                if (TextUtils.equals(currentPackage, dockableAppPkg)) {
                    EventBus.getDefault().send(new LaunchSplitScreenEvent("reas_rct"));
                }
                dockableAppPkg = null;
            }
        }
    }

    /**
     * When that launcher class is on top but the focused display is not at rotation 0, a rotation
     * change to 0 is fed through multiDisplayHelper.
     */
    private void checkLauncherRotation() {
        if ("com.bbk.launcher2.Launcher".equals(currentClassName)) {
            int rotation = displayManager.getFocusedRotation();
            if (rotation != 0) {
                UpSlideLog.logWarn(TAG, "rotation:" + rotation + "is error!," +
                        "isKeyguardShowing: " + isKeyguardShowing());
                multiDisplayHelper.onRotationChange(displayManager.getFocusedDisplayId(), 0);
            }
        }
    }

    public static String getCurrentPackage() {
        return currentPackage;
    }

    public void setNavBarInfo(int width, int state) {
        if (navBarWidth != width) {
            navBarWidth = width;
        }
        onNavBarStateChanged(state);
    }

    public boolean isNavBarExpanded() {
        return navBarState == StatusBarManager.WINDOW_STATE_HIDDEN;
    }

    void onRecentsGesture() {
        toggleRecents(false);
    }

    /**
     * Requests blocked by shouldNotToggleRecents, and those within 400 ms of a docked stack
     * appearing, are dropped. If the panel is not collapsed, opening recents is deferred to
     * pendingRunnable (unless recents is already on top) and the panel is hidden; the collapse
     * then runs it.
     */
    void toggleRecents(final boolean filterDialog) {
        // Ignore the event in these conditions.
        if (shouldNotToggleRecents() || dockedStackChanging) {
            return;
        }

        if (viewState != STATE_COLLAPSE) {
            if (!RecentsManager.getLaunchStateHelper().isRecentsOnTop()) {
                setPendingRunnable(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.post(() -> recentsHelper.setVisibleAnimated(filterDialog));
                    }
                });
            }
            uiHandler.post(() -> hideTransparentView());
        } else {
            uiHandler.post(() -> recentsHelper.setVisibleAnimated(filterDialog));
        }
    }

    void prepareRecents() {
        uiHandler.post(() -> recentsHelper.onDismiss());
    }

    void finishRecents() {
        uiHandler.post(() -> recentsHelper.onShow());
    }

    /**
     * Does not defer, unlike toggleRecents: if the panel is anywhere but collapsed, the request is
     * dropped.
     */
    void showRecents(boolean triggeredFromAltTab,
                     boolean draggingInRecents, boolean animate,
                     final SystemState systemState) {
        if (shouldNotToggleRecents()) {
            return;
        }

        if (viewState != STATE_COLLAPSE) {
            UpSlideLog.logDebug(TAG, "showRecents >> Can not show recents when upslide is not collapsed.");
            return;
        }

        uiHandler.post(
                () -> recentsHelper.onShowRecents(triggeredFromAltTab, draggingInRecents,
                        animate, systemState));
    }

    /**
     * Returns false whenever no top task is known, whatever the other conditions. Otherwise any
     * one of these blocks: super power, unfinished setup, a ringing phone without the
     * incoming-window property, the registered top class, a rotation in progress, or motor mode.
     * The key-event broadcast and the motor-mode toast are side effects of each check.
     */
    private boolean shouldNotToggleRecents() {
        boolean shouldNotToggle = false;
        SystemServicesProxy spProxy = RecentsManager.getLaunchStateHelper();
        boolean isSpsOn = isSuperPowerOn();
        boolean inSetupWizard = !setupWizardDone && isInSetupWizard();
        boolean isRinging = spProxy.isPhoneRinging();
        boolean isDuringRotation = rotating;
        boolean isMotorModeOn = isMotorModeOn();
        // The property is read only while ringing; when it is true, ringing no longer blocks
        // recents.
        boolean isFloatRing = isRinging ? SystemProperties.getBoolean("ril.incoming.window", false)
                : false;
        ActivityManager.RunningTaskInfo topRunningTask = spProxy.getTopRunningTask();
        if (topRunningTask != null) {
            boolean disabledByOtherApp = false;
            if (getTopActivityFlag()) {
                if (topRunningTask.topActivity.getClassName().equals(getTopActivityClass())) {
                    UpSlideLog.logDebug(TAG, "Recents button is disabled!");
                    Intent recentFilter =
                            new Intent("vivo.intent.action.RECENT_KEY_EVENT");
                    context.sendBroadcast(recentFilter);
                    disabledByOtherApp = true;
                }
            }
            UpSlideLog.logDebug(TAG, "shouldNotToggleRecents >>> " +
                    "isSpsOn = " + isSpsOn + " inSetupWizard = " + inSetupWizard +
                    " isRinging = " + isRinging + " isFloatRing = " + isFloatRing +
                    " disabledByOtherApp = " + disabledByOtherApp + " isDuringRotation = " + isDuringRotation +
                    " isMotorModeOn = " + isMotorModeOn);
            // Shown on every check while motor mode is on, even when another condition also
            // blocks.
            showMotorModeToast();
            shouldNotToggle = isSpsOn || inSetupWizard || (isRinging && !isFloatRing) ||
                    disabledByOtherApp || isDuringRotation || isMotorModeOn;
        }
        return shouldNotToggle;
    }

    private void showMotorModeToast() {
        if (isMotorModeOn()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.vivo_not_support_in_motormode,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Setup counts as done if the setting equals 1 or the component test says so, and done is
     * recorded in setupWizardDone. Returns true while setup is still in progress.
     */
    public boolean isInSetupWizard() {
        final boolean setupWizardBySettingValue = Settings.System.getInt(
                context.getContentResolver(),
                "setup_wizard_has_run", 0) == 1;

        final boolean setupWizardByComponent = isSetupWizardComponentEnabled();

        UpSlideLog.logDebug(TAG, "setupWizardByComponent = " + setupWizardByComponent +
                ", setupWizardBySettingValue = " + setupWizardBySettingValue);

        // Either source marks the setup wizard as done.
        final boolean setup = (setupWizardByComponent || setupWizardBySettingValue);
        if (setup) {
            setupWizardDone = true;
        }
        return !setup;
    }

    /**
     * isComponentEnabled returns true for a disabled or unknown component, so its negation means
     * present and not disabled. If the partner receiver is disabled or unknown, the result is
     * true. Otherwise setup is unfinished when the receiver resolves. If it does not resolve,
     * setup is unfinished when the launch activity is not disabled and either the build is not
     * overseas or the other wizard activity is not disabled.
     */
    private boolean isSetupWizardComponentEnabled() {
        final PackageManager pm = context.getPackageManager();
        boolean setupWizardCompleted = true;

        boolean vivoSwNow;
        final ComponentName vivoPartnerApp = new ComponentName(
                "com.vivo.setupwizard",
                "com.vivo.setupwizard.PartnerResetSettingsReceiver");
        try {
            vivoSwNow = pm.getReceiverInfo(vivoPartnerApp, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            UpSlideLog.logError(TAG, "setupWizardHasRun :" + e.toString());
            vivoSwNow = false;
        }

        if (!isComponentEnabled(pm, vivoPartnerApp)) {
            if (vivoSwNow) {
                setupWizardCompleted = false;
            } else if ((!SystemFeatures.isOverseas()
                    || !isComponentEnabled(pm, new ComponentName("com.google.android.setupwizard",
                            "com.google.android.setupwizard.SetupWizardActivity")))
                    && !isComponentEnabled(pm, new ComponentName("com.vivo.setupwizard",
                            "com.vivo.setupwizard.LaunchActivity"))) {
                setupWizardCompleted = false;
            }
        }
        return setupWizardCompleted;
    }

    // Returns true when the component is disabled or unknown to the package manager.
    private boolean isComponentEnabled(final PackageManager pm, final ComponentName componentName) {
        int componentEnabledSetting;
        try {
            componentEnabledSetting = pm.getComponentEnabledSetting(componentName);
        } catch (IllegalArgumentException e) {
            return true;
        }
        UpSlideLog.logInfo(TAG, componentName + ", state:" + componentEnabledSetting);
        return componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private void clearRecentsCache() {
        ScreenPinningHelper spHelper = RecentsManager.getRecentsPolicyHelper();
        if (spHelper != null) {
            spHelper.dismissDialog();
        }
    }

    /**
     * Runs at once when the panel is already collapsed, so callers need not check the state first;
     * otherwise the runnable waits for STATE_COLLAPSE.
     */
    public void setPendingRunnable(Runnable pendingRunnable) {
        this.pendingRunnable = pendingRunnable;
        if (viewState == STATE_COLLAPSE) {
            if (this.pendingRunnable != null) {
                this.pendingRunnable.run();
                this.pendingRunnable = null;
            }
        }
    }

    public Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    /**
     * Rotations 1 and 3 are landscape. Example: 0 to 1 crosses orientation, so a finish-recents
     * broadcast goes to the current user 400 ms later. 1 to 3 stays landscape and sends nothing.
     */
    private void maybeSendFinishRecent(final int targetRotation) {
        // Only when switching between portrait and landscape
        if (!(((rotation == 1 || rotation == 3)
                == (targetRotation == 1 || targetRotation == 3)))) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(
                            "vivo.intent.action.FINISH_RECENT");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
                }
            }, 400);
        }
    }

    public void setPanelProgress(float progress) {
        if (callback != null) {
            callback.updateRecentsProgress(progress);
        }
    }

    public void setPanelAlpha(float alpha) {
        if (callback != null) {
            callback.updateRecentsOffset(alpha);
        }
    }

    public Rect getTaskRect(ComponentName taskName, boolean animate) {
        return callback == null ? null : callback.getTaskRect(taskName, animate);
    }

    public Bitmap getTaskBitmap(ComponentName taskName, boolean animate) {
        return callback == null ? null : callback.getTaskThumbnail(taskName, animate);
    }

    public void updateTaskOverlay(boolean portrait, ComponentName taskName, boolean animate) {
        if (callback != null) {
            callback.launchRecentTask(portrait, taskName, animate);
        }
    }

    public void animateToPosition(int position, float start, float end, long delay) {
        if (callback != null) {
            callback.dispatchRecentsFling(position, start, end, delay);
        }
    }

    public void notifyRecentsHidden() {
        if (callback != null) {
            callback.notifyRecentsHidden();
        }
    }

    /**
     * Sends only when the value changes, unless forced. Without a callback nothing is sent and
     * navBarColor keeps its old value. The callback's duration is measured and logged.
     */
    public void setNavbarColor(int color, boolean force) {
        if (callback == null || (navBarColor == color && !force)) return;
        navBarColor = color;
        long beforeTime = System.currentTimeMillis();
        callback.notifyUpSlideState(color);
        UpSlideLog.logInfo(TAG, "set navbar color use: " + (System.currentTimeMillis() - beforeTime));
    }

    /**
     * The top counts as a launcher if the package or class equals one of the fixed names, or if
     * the class is in the home-activity list.
     */
    public boolean isLauncherTop() {
        return launcherActivities != null && ("com.bbk.launcher2".equals(currentPackage) ||
                launcherActivities.contains(currentClassName) ||
                "com.vivo.smartmultiwindow.minilauncher2.Launcher".equals(currentClassName));
    }

    /**
     * Acts only when gesture navigation is enabled in standard mode, the case
     * updateNavigationGestureState does not force on. It keeps the flag, the dimension handling
     * and the system nav bar's hidden state in step.
     */
    public void changeNavigationForOnScreenFingerprint(boolean isChange) {
        UpSlideLog.logDebug(TAG, "changeNavigationForOnScreenFingerprint >> useGestureNav = " + isChange);
        NavigationConfiguration navigationConfig =
                NavigationConfiguration.getInstance(context);
        if (navigationConfig.isGestureEnabled() && navigationConfig.isStandardMode()) {
            gestureNavEnabled = isChange;
            dimenUtils.setNavBarIgnored(isChange);
            SystemServicesProxy.setNavigationBarHidden(isChange);
        }
    }

    public boolean isUseGestureNav() {
        return gestureNavEnabled;
    }

    public String getCurrentClass() {
        return currentClassName;
    }

    private void initExternalQs() {
        externalQsHelper = new ExternalQsControllerImpl(context, this);
    }

    public ExternalQsContract.Controller getExternalQs() {
        return externalQsHelper;
    }

    public void dispatchIntent(Intent intent) {
        transparentView.hidePanel();
        callback.startActivityDismissingKeyguard(intent);
    }

    public void postToStatusBar(Runnable runnable) {
        callback.runDismissingKeyguard(runnable);
    }

    public void collapseTransparentViewPost() {
        uiHandler.post(()-> transparentView.hidePanel());
    }

    public void expandPanel() {
        uiHandler.post(() -> transparentView.performExpand(false, false));
    }

    /**
     * The sliders follow the night mode that the tiles use.
     */
    public void setNightModeUsed(boolean nightModeUsed) {
        if (brightnessController != null) {
            brightnessController.setNightMode(nightModeUsed);
        }
        if (volumeController != null) {
            volumeController.setNightMode(nightModeUsed);
        }
    }

    public void resetArrow() {
        if (transparentView != null) {
            transparentView.hideTipArrow();
        }
    }

    public boolean isStatusBarShowing() {
        return callback.isLocked();
    }

    public boolean isStatusBarExpanded() {
        return callback.isSecure();
    }

    public void updateStatusIcon(String key, StatusBarIcon icon) {
        callback.updateStatusIcon(key, icon);
    }

    public void removeStatusBarIcon(String key) {
        callback.removeStatusIcon(key);
    }

    private void updateRotationAndState(int rotation) {
        setRotation(rotation);
        resetPanels();
    }

    void notifyActivityResumed(final ComponentName name) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (switcherController != null) {
                    switcherController.addTile(name);
                }
            }
        });
    }

    void notifyActivityPaused(final ComponentName name) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (switcherController != null) {
                    switcherController.removeTile(name);
                }
            }
        });
    }

    void notifyActivityStopped(final ComponentName name) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (switcherController != null) {
                    switcherController.unsetTile(name);
                }
            }
        });
    }

    public final void onBusEvent(LaunchTaskEvent event) {
        // Save the docked app pkg if launch a dockable task
        saveDockedAppPkg(event);
        checkBitmapBrightness(event.task);
    }

    /**
     * Windowing mode 3 counts as a dockable launch. The package comes from the source component
     * unless that belongs to systemPackageName, then from the top activity, then from the base
     * intent's component. Any other mode clears the saved package.
     */
    public void saveDockedAppPkg(LaunchTaskEvent event) {
        dockableLaunching = (event.targetWindowingMode == 3);
        if (dockableLaunching) {
            Task.TaskKey key = event.task.key;
            if (key.sourceComponent != null && !systemPackageName.equals(key.sourceComponent.getPackageName())) {
                dockableAppPkg = key.sourceComponent.getPackageName();
            } else if (key.topActivity != null) {
                dockableAppPkg = key.topActivity.getPackageName();
            } else {
                dockableAppPkg = key.baseIntent.getComponent().getPackageName();
            }
        } else {
            dockableAppPkg = null;
        }
        UpSlideLog.logDebug(TAG, "savedDockedAppPkg, mLaunchDockablePkg = " + dockableAppPkg);
    }

    public final void onBusEvent(LaunchLastTaskEvent event) {
        checkBitmapBrightness(event.task);
    }

    /**
     * Samples the thumbnail's bottom-right pixel and calls notifyRecentsHidden when
     * BitmapUtils.luminance of it exceeds 194. A task or thumbnail without a bitmap is skipped.
     */
    private void checkBitmapBrightness(Task task) {
        if (task == null || task.thumbnail == null) {
            return;
        }
        Bitmap first = null;
        ThumbnailData td = task.thumbnail;
        if (td != null && td.thumbnail != null) {
            first = td.thumbnail;
            // getPixel cannot read hardware bitmaps, so those are first copied into a software
            // ARGB_8888 bitmap.
            if (td.thumbnail.getConfig() == Bitmap.Config.HARDWARE) {
                first = td.thumbnail.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
        if (first == null) {
            return;
        }
        // When that corner pixel is transparent and the thumbnail is taller than the focused
        // screen under the display and orientation conditions below, the last visible row is
        // sampled instead.
        int lastPixelX = first.getWidth() - 1;
        int lastPixelY = first.getHeight() - 1;
        int pixel = first.getPixel(lastPixelX, lastPixelY);
        int bottomPadding;
        // Sample inside the visible screen height when the bottom-right pixel is transparent
        if (pixel == Color.TRANSPARENT &&
                displayManager.getFocusedDisplayId() == 4096 &&
                td.orientation == 1 && OrientationMapper.mapOrientation(
                displayManager.getFocusedRotation()) == 1 &&
                first.getHeight() > displayManager.getFocusedScreenHeight()) {
            bottomPadding = displayManager.getFocusedScreenHeight() - 1;
            pixel = first.getPixel(lastPixelX, bottomPadding);
        }
        int color = pixel;
        int luminance = BitmapUtils.luminance(color);
        if (luminance > 194) {
            notifyRecentsHidden();
        }
    }

    /**
     * Finger messages go to the edge gesture helper when it exists. The other codes drive
     * navigation mode, dialog state, the callback, a toast on uiHandler, or screen pinning.
     * Unknown codes are ignored.
     */
    public void onAuxiliaryMessage(int reason, final Bundle data) {
        switch(reason) {
            case MSG_UD_FINGER_DOWN:
                if (edgeGestureHelper != null) {
                    edgeGestureHelper.handleFingerDown(data);
                }
                break;
            case MSG_UD_FINGER_UP:
                if (edgeGestureHelper != null) {
                    edgeGestureHelper.handleFingerUp(data);
                }
                break;
            case MSG_UD_FINGER_TOUCH:
                if (edgeGestureHelper != null) {
                    edgeGestureHelper.handleFingerTouch(data);
                }
                // This callback carries the keyguard state (also sent on to the floating ball).
                if (data != null && data.containsKey("keyguardLocked")) {
                    onKeyguardStateChanged(data.getBoolean("keyguardLocked"), data.getBoolean("keyguardLocked"));
                }
                break;
            case MSG_ENTER_NAVIGATION_MODE:
                enterNavigationMode();
                break;
            case MSG_EXIT_NAVIGATION_MODE:
                exitNavigationMode();
                break;
            case MSG_SET_GLOBAL_DIALOG_SHOWING:
                setGlobalDialogShowing(data);
                break;
            case MSG_CLOSE_RECENTS:
                callback.onSplitScreenRequest("reas_us");
                break;
            case MSG_EXECUTE_INTENT:
                callback.handleSmartDataBundle(data);
                break;
            case MSG_SHOW_TOAST_MESSAGE:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(context, data.getString("text"));
                    }
                });
                break;
            case MSG_NOTIFY_SCREEN_PINNING_STATE:
                // A missing bundle counts as leaving pinning. On leaving, if
                // close_screen_pinning_when_exit is 1, lock_to_app_enabled is written as 0.
                boolean entering = (data != null) && data.getBoolean("screen_pinning_entering", false);
                UpSlideLog.logDebug(TAG, "REASON_NOTIFY_SCREEN_PINNING_STATE > entering = " + entering);
                if(!entering){
                    if (SettingsUtils.SystemSettings.getInt(context,
                            "close_screen_pinning_when_exit", 0) == 1) {
                        Settings.System.putInt(context.getContentResolver(), "lock_to_app_enabled", 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The dialog showing or going away both hide a panel that is not collapsed. data must be
     * non-null and edgeGestureHelper must exist.
     */
    private void setGlobalDialogShowing(Bundle data) {
        globalDialogShowing = data.getBoolean("globalDialogShowing", false);
        if (viewState != STATE_COLLAPSE) {
            hideTransparentView();
        }
        edgeGestureHelper.setGlobalDialogShowing(globalDialogShowing);
    }

    public boolean isGlobalDialogShowing() {
        return globalDialogShowing;
    }

    public void notifySwitcherPackage(String packageName) {
        if (switcherController != null) {
            switcherController.showDialog(packageName);
        }
    }

    public boolean isQsPanelAttached() {
        return qsPanelAttached;
    }

    public void setQsPanelAttached(boolean qsPanelAttached) {
        this.qsPanelAttached = qsPanelAttached;
    }

    /**
     * Registers the receiver and arms the first alarm.
     */
    public void registerCollectReceiver() {
        collectDataReceiver = new CollectDataReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_COLLECT_DATA);
        context.registerReceiver(collectDataReceiver, intentFilter);
        scheduleDataCollect();
    }

    /**
     * Example: a collection two days ago fires five days from now. No record (0), or one older
     * than a week, gives now plus one week. FLAG_ONE_SHOT allows the PendingIntent to fire once,
     * and the receiver arms the next alarm.
     */
    private void scheduleDataCollect() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_COLLECT_DATA);
        intent.setPackage(ownPackage);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        collectPrefs = context.getSharedPreferences("last_collect_data_key", Context.MODE_PRIVATE);
        long triggerAtTime = System.currentTimeMillis() + COLLECT_DATA_TIME_INTERVAL;
        long lastCollectTime = collectPrefs.getLong("last_collect_data_time", 0);
        if (lastCollectTime != 0 && (System.currentTimeMillis() - lastCollectTime) < COLLECT_DATA_TIME_INTERVAL) {
            triggerAtTime = lastCollectTime + COLLECT_DATA_TIME_INTERVAL;
        }
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
    }

    /**
     * Re-arms before saving the new time, so scheduleDataCollect still sees the previous
     * timestamp. An alarm firing at or after that time plus a week fails the elapsed check, so the
     * next alarm is set a week from now. The preference file is cleared before the new time is
     * written.
     */
    private class CollectDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_COLLECT_DATA.equals(intent.getAction())) {
                UpSlideLog.logDebug(TAG, "CollectDataReceiver >> Receive " + ACTION_COLLECT_DATA);
                EventBus.getDefault().post(new CollectDataEvent());
                collectData();
                scheduleDataCollect();
                SharedPreferences.Editor editor = collectPrefs.edit();
                editor.clear();
                editor.putLong("last_collect_data_time", System.currentTimeMillis());
                editor.apply();
            }
        }
    }

    public void updateTransparentOffset(int offset) {
        transparentView.updateOffset(offset);
    }

    /**
     * Reports four values. Both privacy settings count as on when unset, since their default of 1
     * is compared with 1.
     */
    public void collectData() {
        UpSlideLog.logDebug(TAG, "collectData");
        CollectDataHelper dataCollect = CollectDataHelper.getInstance(context);
        CollectDataUtils.Builder builder =  CollectDataUtils.Builder.create();
        builder.put("option", "collectData").put("tab", "EnableInApp").put("status", enableInApp ? "1" : "0");
        dataCollect.collect("1063", "106346", builder.build());

        CollectDataUtils.Builder builder2 = CollectDataUtils.Builder.create();
        builder2.put("option", "collectData");
        builder2.put("tab", "EnableOnKeyguard");
        builder2.put("status", enableOnKeyguard ? "1" : "0");
        dataCollect.collect("1063", "106346", builder2.build());

        ContentResolver resolver = context.getContentResolver();
        boolean stackPrivacy = Settings.System.getInt(resolver, "recent_privacy_setting", 1) == 1;
        boolean dynamicPrivacy = Settings.System.getInt(resolver, "recent_dynamic_privacy_setting", 1) == 1;
        CollectDataUtils.Builder builder3 = CollectDataUtils.Builder.create();
        builder3.put("option", "collectData");
        builder3.put("tab", "PrivacySetting");
        builder3.put("status", stackPrivacy ? "1" : "0");
        dataCollect.collect("1063", "106347", builder3.build());

        CollectDataUtils.Builder builder4 = CollectDataUtils.Builder.create();
        builder4.put("option", "collectData");
        builder4.put("tab", "DynamicSetting");
        builder4.put("status", dynamicPrivacy ? "1" : "0");
        dataCollect.collect("1063", "106347", builder4.build());
    }

    /**
     * Only a different tone reloads the recents theme and clears the cached icons.
     */
    public void onColorToneChanged(Intent intent) {
        int newTone = intent.getIntExtra("tone", defaultTone);
        UpSlideLog.logDebug(TAG, "color tone = " + newTone);
        if (colorTone != newTone) {
            colorTone = newTone;
            RecentsModel model = RecentsManager.getRecentsModel();
            if (model != null) {
                model.onThemeChanged();
            }
            MiniProgrammerUtils.getInstance(context).clearIcons();
        }
    }

    public void onThemeChanged(Intent intent) {
        RecentsModel model = RecentsManager.getRecentsModel();
        if (model != null) {
            model.onThemeChanged();
        }
        MiniProgrammerUtils.getInstance(context).clearIcons();
    }

    /**
     * Adding reruns the footer setup, which creates a controller only when the package it checks
     * is installed. Removing drops the controller and hides the footer view.
     */
    public void onCtsvPackageStatusChanged(boolean add) {
        UpSlideLog.logDebug(TAG, "onCtsvPackageStatusChanged >> added = " + add);
        if (add) {
            initCtsvFooter();
        } else {
            ctsvFooter = null;
            contentView.findViewById(R.id.root_quick_settings_footer).setVisibility(View.GONE);
        }
    }

    private void initCtsvFooter() {
        if (DeviceUtils.isPackageInstalled(context, "com.android.cts.verifier")) {
            View footerView = contentView.findViewById(R.id.root_quick_settings_footer);
            ctsvFooter = new QsFooterController(context, footerView);
        }
    }

    public void setSideSlideOffset(int offset) {
        sideSlideHelper.setOffset(offset);
    }

    /**
     * Posts a HOME key only while the keyguard is locked and one of the two listed packages is
     * current.
     */
    public void handleSpecialEvent() {
        UpSlideLog.logDebug(TAG, "handleSpecialEvent, mCurrentApp = " + currentPackage);
        if (keyguardLocked && ("com.android.bbkcalculator".equals(currentPackage) ||
                "com.android.camera".equals(currentPackage))) {
            NavigationConfiguration.postKeyMessage(KeyEvent.KEYCODE_HOME);
        }
    }

    public void setSuppressExpand(boolean suppressExpand) {
        this.suppressExpand = suppressExpand;
    }

    /**
     * A change in the display set rebuilds the rotation watchers, then refills the switcher layout
     * for the new display.
     */
    public final void onBusEvent(DisplayUpdateEvent event) {
        UpSlideLog.logDebug(TAG, "onBusEvent(), receive DisplayEvent.");
        // Re-init the rotation watchers since display changed.
        reInitRotationWatcher();
        if (switcherController != null) {
            switcherController.onDisplayUpdated(event.visible);
            switcherController
                    .setArrowView((ImageView) contentView.findViewById(R.id.scroll_tip));
            switcherController.fillLayout(switcherHostView);
        }
    }

    /**
     * A failed removal is logged and skipped, so the remaining watchers are still removed before
     * initRotationWatchers clears the list and registers afresh.
     */
    private void reInitRotationWatcher() {
        UpSlideLog.logDebug(TAG, "reInitRotationWatcher");
        IWindowManager wms = WindowManagerGlobal.getWindowManagerService();
        for(RotationWatcher watcher : rotationWatchers) {
            try {
                wms.removeRotationWatcher(watcher);
            } catch(Exception e) {
                UpSlideLog.logWarn(TAG, "remove RotationWatcher error! e : " + e);
            }
        }
        initRotationWatchers();
    }

    public View getBackgroundAlphaView() {
        return transparentView.getBackgroundAlphaView();
    }

    /**
     * Treated as a full display change at the focused rotation, without the launcher rotation
     * check.
     */
    public final void onBusEvent(DisplaySizeChangedEvent event) {
        onDisplayChanged2(displayManager.getFocusedRotation(), false);
    }

    public void resetSideSlide() {
        if (homeNavigation != null) {
            homeNavigation.onHostPaused();
        }
    }

    public boolean isTouchFromEdge(float x, float y) {
        return homeNavigation.isPointInCommonHeader(x, y);
    }

    public boolean isNavigationLocked() {
        return homeNavigation.isCommonContentDragging();
    }

    public boolean isNavigationVisible() {
        return homeNavigation.isCommonContentAnimating();
    }

    public boolean isTouchOnSideSlide(float x, float y) {
        return homeNavigation.isTouchInsideUpSlide(x, y);
    }

    public boolean isTouchOnNavBar(float x, float y) {
        return homeNavigation.isPointInSpacer(x, y);
    }

    public boolean isTouchOnPanelEdge(float x, float y) {
        return homeNavigation.isPointInCommonContent(x, y);
    }

    public boolean isTouchOnLeftEdge(float x, float y) {
        return homeNavigation.isPointInShortcutCenter(x, y);
    }

    public boolean isTouchOnRightEdge(float x, float y) {
        return homeNavigation.isPointInShortcutsContainer(x, y);
    }

    public boolean isTouchOnBottom(float x, float y) {
        return homeNavigation.isPointInHandleArea(x, y);
    }

    public boolean canHandleKey(int keyCode) {
        return homeNavigation.isGuideTipShown(keyCode);
    }

    public boolean isSideSlideShowing() {
        return homeNavigation != null && homeNavigation.isAnimating();
    }

    public UpSlideContentHelper getNavigationHelper() {
        return homeNavigation;
    }

    public void setSwitchersLeft(boolean am) {
        panelsLocked = am;
        if (volumeController != null) {
            volumeController.setSwitchersLeft(panelsLocked);
        }
        if (brightnessController != null) {
            brightnessController.setSwitchersLeft(panelsLocked);
        }
        if (homeNavigation != null) {
            homeNavigation.setSwitchersLeft(panelsLocked);
        }
    }

    public final void onBusEvent(StartIntentDismissKeyguardEvent event) {
        callback.startActivityDismissingKeyguard(event.intent);
    }

    public final void onBusEvent(SwitcherSlideEvent event) {
        qsPanel.onSwitcherSlide(4);
    }

    public final void onBusEvent(VibrateEvent event) {
        // Haptic feedback runs on BackgroundExecutor, not on uiHandler.
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                if (transparentView != null) {
                    transparentView.performHapticFeedback(event.strength);
                }
            }
        });
    }

    /**
     * Configuration changes are applied only while collapsed. A change that arrives during an
     * expansion is not replayed later.
     */
    public final void onBusEvent(ConfigurationChangedEvent event) {
        if (viewState == STATE_COLLAPSE) {
            updateConfiguration(event.configuration);
        }
    }

    public final void onBusEvent(ImeVisibilityChangedEvent event) {
        if (edgeGestureHelper != null) {
            edgeGestureHelper.onImeVisibilityChanged(event.visible);
        }
    }

    public final void onBusEvent(ChildModeChangedEvent event) {
        UpSlideLog.logDebug(TAG, "ChildModeChangedEvent: enable=" + event.enabled);
        childModeOn = event.enabled;
    }

    /**
     * 获取锁屏模式
     * @return 在不支持的版本中默认返回0
     */
    public int getPhoneLockFlag() {
        int flag;
        try {
            // Looks up the phone-lock helper through reflection. Any failure, including a missing
            // class, gives 0.
            Class<?> util = Class.forName("com.vivo.services.cipher.utils.SecurityPhoneLockFieldUtil");
            Object mUtil = util.getMethod("getInstance", Context.class).invoke(null, context);
            flag = (Integer) util.getMethod("getPhoneLockFlag").invoke(mUtil);
        } catch (Exception e) {
            UpSlideLog.logError(TAG, "getPhoneLockFlag: " + e.getMessage());
            e.printStackTrace();
            UpSlideLog.logInfo(TAG, "getPhoneLockFlag: " + 0);
            return 0;
        } catch (Throwable t) {
            UpSlideLog.logInfo(TAG, "getPhoneLockFlag: " + 0);
            return 0;
        }
        UpSlideLog.logInfo(TAG, "getPhoneLockFlag: " + flag);
        return flag;
    }

    /**
     * One per display. It forwards each rotation, tagged with its display id, to
     * multiDisplayHelper.
     */
    class RotationWatcher extends IRotationWatcher.Stub {
        private int displayId;

        public RotationWatcher(int displayId) {
            this.displayId = displayId;
        }

        @Override
        public void onRotationChanged(int rotation) {
            multiDisplayHelper.onRotationChange(displayId, rotation);
            // Mark rotating and clear the flag 500ms after the last change.
            rotating = true;
            // resetRotatingTask belongs to each watcher, so this cancels only this watcher's
            // pending reset. The flag clears 500 ms after this watcher's last change.
            uiHandler.removeCallbacks(resetRotatingTask);
            uiHandler.postDelayed(resetRotatingTask, 500);
        }

        private Runnable resetRotatingTask = new Runnable() {
            @Override
            public void run() {
                rotating = false;
            }
        };
    }
}
