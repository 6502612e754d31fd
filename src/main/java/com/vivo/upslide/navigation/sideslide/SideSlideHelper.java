/*
 * Routes the touch phases of the side-slide window to one of four handlers and relays EventBus
 * events to the arrow panel and gesture bar controllers. onTouchDown captures a snapshot of system
 * state into fields, and the move and up callbacks reuse it, so most routing is fixed when a
 * gesture starts. Touches tagged 1 or 2 go to the gesture detector or the back gesture processor;
 * the rest go to the home gesture helper, the side gesture helper or the detector. The constructor
 * registers on the bus. init then prepares both controllers, hands this object to the bar
 * controller and listens for navigation changes.
 */
package com.vivo.upslide.navigation.sideslide;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import com.vivo.provider.VivoSettings;
import com.vivo.upslide.RecentsVisibilityChangedEvent;
import com.vivo.upslide.UpSlideGestureDetector;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.event.BackKeyCodeEvent;
import com.vivo.upslide.event.ImeVisibilityChangedEvent;
import com.vivo.upslide.event.IndicatorVisibilityChangedEvent;
import com.vivo.upslide.event.RotationChangedEvent;
import com.vivo.upslide.event.SideSlideBackAvailabilityEvent;
import com.vivo.upslide.event.SimulationViewEvent;
import com.vivo.upslide.event.StatusBarStateEvent;
import com.vivo.upslide.event.UpSlideStateEvent;
import com.vivo.upslide.event.secondswipe.HideArrowEvent;
import com.vivo.upslide.event.secondswipe.ShowBottomSlideArrowEvent;
import com.vivo.upslide.event.secondswipe.ShowSideSlideArrowEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.gesture.SideGestureHelper;
import com.vivo.upslide.navigation.home.HomeGestureHelper;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.navigation.sideslide.gesture.BackGestureProcessor;
import com.vivo.upslide.navigation.sideslide.controller.DisplayPanelController;
import com.vivo.upslide.navigation.sideslide.controller.GestureBarController;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.RecentsViewController;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.utils.AppLists;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

public class SideSlideHelper implements NavigationConfiguration.NavigationListener, SideSlideTouchListener {

    private Context context;
    private UpSlideHelper sideSlideWindow;
    /**
     * A copy of the latest down event for touches not tagged 1 or 2, taken with
     * MotionEvent.obtain. isSideSlideTouch and the side branch's tip arrow read its position for
     * the rest of the gesture.
     */
    private MotionEvent lastTouchEvent;

    private DisplayPanelController arrowController;
    private GestureBarController transparentViewController;
    private BackGestureProcessor gestureHandler;

    /**
     * The last rotation from RotationChangedEvent, compared with Surface.ROTATION_ constants in
     * isSideSlideTouch to pick the axis.
     */
    private int rotation = 0;


    /**
     * These seven flags are recomputed on every down and read by the move and up callbacks.
     */
    private boolean accidentPreventionActive;
    private boolean launchStateStopped;
    private boolean gestureNavAllowed;
    private boolean inCallActivity;
    private boolean recentsViewShowing;
    private boolean sideSlideSuppressed;
    private boolean inBackGestureArea;

    /**
     * Set when an up has dealt with the tip arrow, and cleared by moves in the home and side
     * branches. So at most one up per run of moves can show or hide the arrow.
     */
    private boolean tipArrowTriggered;

    public SideSlideHelper(Context context, UpSlideHelper window) {
        this.context = context;
        sideSlideWindow = window;

        // The same panel controller goes to the back gesture processor, so its arrows and those
        // from the bus events below use one panel.
        arrowController = new DisplayPanelController();
        transparentViewController = new GestureBarController();
        gestureHandler = new BackGestureProcessor(context, window, arrowController);

        // Registering here rather than in init means bus events reach the controllers from
        // construction on.
        EventBus.getDefault().register(this);
    }

    public void init() {
        arrowController.initPanel(context);
        transparentViewController.init(context, sideSlideWindow);
        transparentViewController.attachSideSlideController(this);
        NavigationConfiguration.getInstance(context).addListener(this);
    }

    public FrameLayout getSideSlideView() {
        return transparentViewController.getSideSlideView();
    }

    public void onKeyguardStateChanged(boolean show, boolean fromPhysicalKey) {
        if (arrowController != null) {
            arrowController.onPanelStateChanged(show, fromPhysicalKey);
        }
        if (transparentViewController != null) {
            transparentViewController.onKeyguardStateChanged(show, fromPhysicalKey);
        }
    }

    public void setOffset(int rotation) {
        // The same int goes to HomeNavigationHelper as the launcher state and to the bar
        // controller's onLauncherStateChanged.
        HomeNavigationHelper.getInstance(context).setLauncherState(rotation);
        if (transparentViewController != null) {
            transparentViewController.onLauncherStateChanged(rotation);
        }
    }

    public void onTopActivityChanged(String keyOfRecents, String keyOfLauncher) {
        if (transparentViewController != null) {
            transparentViewController.onActivityTransition(keyOfRecents, keyOfLauncher);
        }
    }

    public void setSideSlideEnabled(boolean flag) {
        if (transparentViewController != null) {
            transparentViewController.setEnableBottomBar(flag);
        }
    }

    public final void onBusEvent(RotationChangedEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "RotationChangedEvent: rotation=" + event.rotation);
        // Stored before forwarding, so the next touch's isSideSlideTouch sees the new rotation.
        rotation = event.rotation;
        arrowController.onNavigationModeChanged(event.rotation);
        transparentViewController.onNavigationModeChanged(event.rotation);
    }

    public final void onBusEvent(StatusBarStateEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "StatusBarStateEvent: expand=" + event.expanded);
        transparentViewController.setStatusBarExpand(event.expanded);
    }

    public final void onBusEvent(UpSlideStateEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "UpSlideStateEvent: expand=" + event.shown);
        transparentViewController.setUpslideExpand(event.shown);
    }

    public final void onBusEvent(ImeVisibilityChangedEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "ImeVisibilityChangedEvent: imeShowing=" + event.visible);
        transparentViewController.setImeShowing(event.visible);
    }

    public final void onBusEvent(IndicatorVisibilityChangedEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "IndicatorVisibilityChangedEvent: visible=" + event.visible);
        // The event's visible flag is passed through unchanged as the suppression flag.
        transparentViewController.setSideSlideSuppressed(event.visible);
    }

    public final void onBusEvent(ShowSideSlideArrowEvent event) {
        UpSlideLog.logDebug("SideSlideHelper",
                "ShowSideSlideArrowEvent: gestureBarEdge=" + event.gestureBarEdge + ", x=" + event.x + ", y=" + event.y);
        arrowController.showSideSlideSecondSwipeTip(event.gestureBarEdge, event.x, event.y);
    }

    public final void onBusEvent(ShowBottomSlideArrowEvent event) {
        UpSlideLog.logDebug("SideSlideHelper",
                "ShowBottomSlideArrowEvent: gestureBarEdge=" + event.gestureBarEdge + ", arrowPosition=" + event.arrowPosition);
        arrowController.showBottomSwipeSecondSwipeTip(event.gestureBarEdge, event.arrowPosition);
    }

    public final void onBusEvent(HideArrowEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "HideArrowEvent");
        arrowController.hideSecondSwipeTip();
    }

    public final void onBusEvent(SimulationViewEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "SimulationViewEvent: show=" + event.visible + ", simulation=" + event.view);
        // True shows the simulation view carried by the event. False calls
        // hideAppSurfaceSimulation without using the view.
        if (event.visible) {
            arrowController.showAppSurfaceSimulation(event.view);
        } else {
            arrowController.hideAppSurfaceSimulation();
        }
    }

    public final void onBusEvent(BackKeyCodeEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "BackKeyCodeEvent");
        arrowController.onBackKey();
    }

    public final void onBusEvent(RecentsVisibilityChangedEvent event) {
        UpSlideLog.logDebug("SideSlideHelper", "RecentsVisibilityChangedEvent: visible=" + event.visible);
        transparentViewController.setRecentsVisible(event.visible);
    }

    public final void onBusEvent(SideSlideBackAvailabilityEvent event) {
        UpSlideLog.logInfo("SideSlideHelper", "receive broadcast - SideSlideBackAvailabilityEvent: visible = " + event);
        // Passes the package and activity names with the availability flag to the bar controller.
        transparentViewController.updateForbidActivity(event.packageName, event.activityName, event.available);
    }

    @Override
    public void onTouchDown(int vkey, MotionEvent event) {
        // True only when gesture navigation is in use and recents is visible, which then
        // suppresses side slide.
        gestureNavAllowed = sideSlideWindow.isUseGestureNav() && RecentsManager.isRecentsVisible();
        // True when the recents view controller is showing while RecentsManager reports recents
        // not visible.
        recentsViewShowing = !RecentsManager.isRecentsVisible() && RecentsViewController.getInstance(context).isShowing();
        inCallActivity = AppLists.inCallActivityList.contains(sideSlideWindow.getCurrentClass());
        launchStateStopped = RecentsManager.getLaunchStateHelper().isInLockTaskMode();
        // Any one of these ten conditions suppresses side slide, making isSideSlideTouch false for
        // the whole gesture.
        sideSlideSuppressed = gestureNavAllowed
                || sideSlideWindow.isDockedStackExists()
                || recentsViewShowing
                || sideSlideWindow.isExpanded()
                || sideSlideWindow.isKeyguardLocked()
                || sideSlideWindow.isSuperPowerOn()
                || sideSlideWindow.isMotorModeOn()
                || launchStateStopped
                || sideSlideWindow.isChildModeOn()
                || inCallActivity;
        // Raw screen coordinates are used here, unlike the window-relative X and Y that
        // isSideSlideTouch compares.
        inBackGestureArea = SideGestureHelper.getInstance(context).isInGestureArea(event.getRawX(), event.getRawY());

        final UpSlideTransparentView transparentView = sideSlideWindow.getTransparentView();
        final NavigationConfiguration navigationManager = NavigationConfiguration.getInstance(context);

        // The tip arrow guard applies only when the view would show the tip arrow and the current
        // package is marked as preventing accidents.
        accidentPreventionActive = transparentView.shouldShowTipArrow(false) &&
                navigationManager.isPackagePreventingAccident(UpSlideHelper.getCurrentPackage());

        // For untagged touches the down is copied first, because isSideSlideTouch reads
        // lastTouchEvent.
        if (vkey != 1 && vkey != 2) {
            lastTouchEvent = MotionEvent.obtain(event);
            // Order sets priority. A side-slide touch goes to the home gesture helper even inside
            // the back gesture area, and the detector, flagged false, only gets what neither
            // helper claims.
            if (isSideSlideTouch()) {
                HomeGestureHelper.getInstance(context).handleTouch(event);
            } else if (SideGestureHelper.getInstance(context).isEnabled() && inBackGestureArea) {
                SideGestureHelper.getInstance(context).dispatchTouch(event, true);
            } else {
                UpSlideGestureDetector.getInstance().onInputEvent(event, false, launchStateStopped);
            }
        } else {
            // Tagged touches go to the detector, flagged true, under the default gesture
            // navigation with the navigation switch on, and to the back gesture processor
            // otherwise. Move and up repeat this test.
            if (NavigationConfiguration.getInstance(context).isGestureNavDefault() && NavigationConfiguration.getInstance(context).isNavigationSwitchOn()) {
                UpSlideGestureDetector.getInstance().onInputEvent(event, true, launchStateStopped);
            } else {
                gestureHandler.onTouchDown(vkey, event);
            }
        }
    }

    @Override
    public void onTouchMove(int vkey, MotionEvent event) {
        if (vkey != 1 && vkey != 2) {
            // isSideSlideTouch still reads the down position, so a finger that leaves the middle
            // third stays in the branch chosen at down.
            if (isSideSlideTouch()) {
                // Clearing the flag here lets the next up handle the tip arrow again.
                tipArrowTriggered = false;
                if (!sideSlideWindow.getTransparentView().isTipArrowShowing()) {
                    HomeGestureHelper.getInstance(context).handleTouch(event);
                } else {
                    // While the tip arrow shows, moves end the home gesture instead of extending
                    // it.
                    HomeGestureHelper.getInstance(context).handleTouchEnd(event);
                }
            } else if (SideGestureHelper.getInstance(context).isEnabled() && inBackGestureArea) {
                tipArrowTriggered = false;
                // Moves in the back area are dropped while the tip arrow shows.
                if (!sideSlideWindow.getTransparentView().isTipArrowShowing()) {
                    SideGestureHelper.getInstance(context).dispatchTouch(event, true);
                }
            } else {
                UpSlideGestureDetector.getInstance().onInputEvent(event, false, launchStateStopped);
            }
        } else {
            if (NavigationConfiguration.getInstance(context).isGestureNavDefault() && NavigationConfiguration.getInstance(context).isNavigationSwitchOn()) {
                UpSlideGestureDetector.getInstance().onInputEvent(event, true, launchStateStopped);
            } else {
                gestureHandler.onTouchMove(vkey, event);
            }
        }
    }

    @Override
    public void onTouchUp(int vkey, MotionEvent event) {
        if (vkey != 1 && vkey != 2) {
            if (isSideSlideTouch()) {
                final UpSlideTransparentView transparentView = sideSlideWindow.getTransparentView();
                // With the guard active, the first up finds no arrow, shows it and returns without
                // dispatching. In the next gesture, moves clear the flag and are held back. Its up
                // hides the arrow and dispatches only if the view then reports it gone.
                if (!tipArrowTriggered && accidentPreventionActive) {
                    tipArrowTriggered = true;
                    if (!transparentView.isTipArrowShowing()) {
                        transparentView.showTipArrow(1);
                        return;
                    } else {
                        transparentView.hideTipArrow();
                    }
                }
                if (!transparentView.isTipArrowShowing()) {
                    HomeGestureHelper.getInstance(context).handleTouch(event);
                }
            } else if (SideGestureHelper.getInstance(context).isEnabled() && inBackGestureArea) {
                final UpSlideTransparentView transparentView = sideSlideWindow.getTransparentView();
                if (!tipArrowTriggered && accidentPreventionActive) {
                    tipArrowTriggered = true;
                    if (!transparentView.isTipArrowShowing()) {
                        // The arrow position is the navigation region of the down's raw
                        // coordinates, while the home branch always passes 1.
                        transparentView.showTipArrow(UpSlideGestureDetector.getInstance().getNavigationRegion(lastTouchEvent.getRawX(), lastTouchEvent.getRawY()));
                        return;
                    } else {
                        transparentView.hideTipArrow();
                    }
                }
                if (!transparentView.isTipArrowShowing()) {
                    SideGestureHelper.getInstance(context).dispatchTouch(event, true);
                }
            } else {
                UpSlideGestureDetector.getInstance().onInputEvent(event, false, launchStateStopped);
            }
        } else {
            if (NavigationConfiguration.getInstance(context).isGestureNavDefault() && NavigationConfiguration.getInstance(context).isNavigationSwitchOn()) {
                UpSlideGestureDetector.getInstance().onInputEvent(event, true, launchStateStopped);
            } else {
                gestureHandler.onTouchUp(vkey, event);
            }
        }
    }

    @Override
    public void onNavigationChanged() {
        // Device-protected storage keeps the recovery flag readable before the user unlocks the
        // device.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
        final NavigationConfiguration navigationManager = NavigationConfiguration.getInstance(context);
        final boolean isOneHandOn = SettingsUtils.SystemSettings.getInt(context, VivoSettings.System.ONE_HAND, 0) != 0;
        // One-hand mode is turned off for the custom gesture navigation and restored afterwards
        if (navigationManager.isGestureNavCustom()) {
            // The flag is recorded only when this code turned one-hand mode off, so a user who had
            // it off is not switched on later.
            if (isOneHandOn) {
                SettingsUtils.SystemSettings.putInt(context, VivoSettings.System.ONE_HAND, 0);
                sharedPreferences.edit().putBoolean("should_recovery_one_hand_settings", true).apply();
            }
        } else {
            // Restoring needs one-hand mode currently off and the recorded flag. Clearing the flag
            // afterwards makes the restore happen once.
            if (!isOneHandOn && sharedPreferences.getBoolean("should_recovery_one_hand_settings", false)) {
                SettingsUtils.SystemSettings.putInt(context, VivoSettings.System.ONE_HAND, 1);
                sharedPreferences.edit().putBoolean("should_recovery_one_hand_settings", false).apply();
            }
        }
        if (transparentViewController != null) {
            transparentViewController.refreshEnvironment();
        }
        // Runs on every navigation change, whichever branch above was taken.
        SideSlideController.getInstance(context).resetClipBounds();
    }

    /**
     * Decides whether the gesture belongs to the home gesture helper. It uses the state captured
     * at down and lastTouchEvent, which an untagged down must have set.
     */
    private boolean isSideSlideTouch() {
        boolean result = false;
        if (SystemFeatures.hasReturnIcon() && !sideSlideSuppressed) {
            // A navigation state of 0, or standard mode, rules out side slide whatever the
            // position.
            if (HomeNavigationHelper.getInstance(context).getNavigationState() != 0) {
                final NavigationConfiguration navigationManager = NavigationConfiguration.getInstance(context);
                if (!navigationManager.isStandardMode()) {
                    if (navigationManager.isGestureNavStyle1()) {
                        // Style 1 accepts a touch anywhere along the bar.
                        result = true;
                    } else {
                        // Only a touch in the middle third of the bar counts
                        if (navigationManager.isGestureNavDefault()) {
                            final int displayWidth = DimenUtils.getInstance(context).getDisplayWidth();
                            final int displayHeight = DimenUtils.getInstance(context).getDisplayHeight();

                            // Portrait rotations compare window X with display width, landscape
                            // ones Y with height. For width 1080 the bounds are 1080*2/3 = 720 and
                            // 1080/3 = 360, both excluded, so X = 360 is rejected and X = 361
                            // accepted.
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                result = lastTouchEvent.getX() < displayWidth * 2 / 3 && lastTouchEvent.getX() > displayWidth / 3;
                            } else {
                                result = lastTouchEvent.getY() < displayHeight * 2 / 3 && lastTouchEvent.getY() > displayHeight / 3;
                            }
                        } else {
                            // Other gesture styles always compare X against width, whatever the
                            // rotation.
                            final int width = DimenUtils.getInstance(context).getDisplayWidth();
                            DimenUtils.getInstance(context).getDisplayHeight();
                            result = lastTouchEvent.getX() < width * 2 / 3 && lastTouchEvent.getX() > width / 3;
                        }
                    }
                }
            }
        }
        return result;
    }
}
