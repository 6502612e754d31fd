/*
 * Decides which of three gesture-bar views is visible, working from one shared
 * GestureBarEnvironment of system flags. Each setter or event handler writes environment fields
 * and then calls applyGestureBarEnvironment, which recomputes every bar's visibility from the
 * whole snapshot. init must run first: it stores the context and the helper that
 * shouldEnableSideSlide queries, creates and shows the bars, and derives the navigation style
 * through refreshEnvironment. Activity transitions and one forbidden component together decide
 * whether the current screen blocks the bars.
 */
package com.vivo.upslide.navigation.sideslide.controller;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideTouchListener;
import com.vivo.upslide.navigation.sideslide.gesturebar.BottomSideSlideBar;
import com.vivo.upslide.navigation.sideslide.gesturebar.LeftSideSlideBar;
import com.vivo.upslide.navigation.sideslide.gesturebar.RightSideSlideBar;
import com.vivo.upslide.navigation.sideslide.gesturebar.SideSlideBar;
import com.vivo.upslide.utils.UpSlideLog;

public class GestureBarController {

    private static final String TAG = "SideSlideGestureBarController";

    private Context mContext;
    /**
     * Queried through isEnableOnKeyguard, and only while mSideSlideHandler exists, which init
     * creates after storing this.
     */
    private UpSlideHelper mListener;

    /**
     * Its visibility follows canShowSideSlide in applyGestureBarEnvironment.
     */
    private SideSlideBar mNavBarHandler;
    /**
     * Its visibility follows canShowBottomBar in applyGestureBarEnvironment.
     */
    private SideSlideBar mBottomBarHandler;
    /**
     * Created as a BottomSideSlideBar, which setSideSlideSuppressed and refreshEnvironment rely on
     * when they cast it; its visibility follows shouldEnableSideSlide.
     */
    private SideSlideBar mSideSlideHandler;

    private GestureBarEnvironment mGestureBarEnvironment = new GestureBarEnvironment();

    private ComponentName mCurrentActivity;
    /**
     * Holds at most one component; adding another replaces it.
     */
    private ComponentName mForbidSideSlideActivity;

    /**
     * Each bar is created and shown only while its field is null, so a second init keeps the
     * existing bars but updates the stored context and listener and refreshes the environment.
     */
    public void init(Context context, UpSlideHelper listener) {
        mContext = context;
        mListener = listener;

        if (mNavBarHandler == null) {
            mNavBarHandler = new LeftSideSlideBar();
            mNavBarHandler.setContext(mContext);
            mNavBarHandler.show();
        }
        if (mBottomBarHandler == null) {
            mBottomBarHandler = new RightSideSlideBar();
            mBottomBarHandler.setContext(mContext);
            mBottomBarHandler.show();
        }
        if (mSideSlideHandler == null) {
            mSideSlideHandler = new BottomSideSlideBar();
            mSideSlideHandler.setContext(mContext);
            mSideSlideHandler.show();
        }

        // refresh the current status
        refreshEnvironment();
    }

    /**
     * Forwards the mode to each existing bar without touching the environment, so visibility does
     * not change.
     */
    public void onNavigationModeChanged(int mode) {
        if (mNavBarHandler != null) {
            mNavBarHandler.updateOrientation(mode);
        }
        if (mBottomBarHandler != null) {
            mBottomBarHandler.updateOrientation(mode);
        }
        if (mSideSlideHandler != null) {
            mSideSlideHandler.updateOrientation(mode);
        }
    }

    public void setStatusBarExpand(boolean expand) {
        mGestureBarEnvironment.statusBarExpand = expand;
        applyGestureBarEnvironment();
    }

    public void setUpslideExpand(boolean upslideExpand) {
        mGestureBarEnvironment.upslideExpand = upslideExpand;
        applyGestureBarEnvironment();
    }

    public void setImeShowing(boolean imeShowing) {
        mGestureBarEnvironment.imeShowing = imeShowing;
        applyGestureBarEnvironment();
    }

    /**
     * Acts on the bottom-edge bar's layer composition directly instead of the environment, so no
     * bar's visibility changes.
     */
    public void setSideSlideSuppressed(boolean suppressed) {
        if (mSideSlideHandler != null) {
            ((BottomSideSlideBar) mSideSlideHandler).updateLayerComposition(suppressed);
        }
    }

    public void setRecentsVisible(boolean visible) {
        mGestureBarEnvironment.recentsVisible = visible;
        applyGestureBarEnvironment();
    }

    public void attachSideSlideController(SideSlideTouchListener controller) {
        if (mNavBarHandler != null) {
            mNavBarHandler.setCallback(controller);
        }
        if (mBottomBarHandler != null) {
            mBottomBarHandler.setCallback(controller);
        }
        if (mSideSlideHandler != null) {
            mSideSlideHandler.setCallback(controller);
        }
    }

    /**
     * Needs init first, because the handler is dereferenced without a null check.
     */
    public FrameLayout getSideSlideView() {
        return mSideSlideHandler.getView();
    }


    /**
     * Maps the configured style onto two flags: default gesture navigation sets both false, custom
     * gesture sets only usingSideSlideGesture, and any other style sets usingNavigationBar. In the
     * last branch usingSideSlideGesture keeps its old value, but both show rules return false on
     * usingNavigationBar before reading it.
     */
    public void refreshEnvironment() {
        NavigationConfiguration nc = NavigationConfiguration.getInstance(mContext);

        if (nc.isGestureNavDefault()) {
            mGestureBarEnvironment.usingNavigationBar = false;
            mGestureBarEnvironment.usingSideSlideGesture = false;
        } else if (nc.isGestureNavCustom()) {
            mGestureBarEnvironment.usingNavigationBar = false;
            mGestureBarEnvironment.usingSideSlideGesture = true;
        } else {
            mGestureBarEnvironment.usingNavigationBar = true;
        }

        applyGestureBarEnvironment();
        if (mSideSlideHandler != null) {
            ((BottomSideSlideBar) mSideSlideHandler).refreshLayerComposition();
        }
    }

    public void setEnableBottomBar(boolean enableBottomBar) {
        mGestureBarEnvironment.enableBottomBar = enableBottomBar;
        // Clearing the bottom bar also clears imeShowing, so an earlier IME report cannot keep
        // shouldEnableSideSlide true through its disabled-bar branch.
        if (!enableBottomBar) {
            mGestureBarEnvironment.imeShowing = false;
        }
        applyGestureBarEnvironment();
    }

    /**
     * Only showing is recorded; occluded feeds no rule.
     */
    public void onKeyguardStateChanged(boolean showing, boolean occluded) {
        UpSlideLog.logDebug(TAG, "onKeyguardStateChanged: showing=" + showing);
        mGestureBarEnvironment.keyguardShowing = showing;
        applyGestureBarEnvironment();
    }

    /**
     * Only the value 0 is tested, in the launcher check of canShowBottomBar and canShowSideSlide.
     */
    public void onLauncherStateChanged(int state) {
        UpSlideLog.logInfo(TAG, "onLauncherStateChanged: " + state);
        mGestureBarEnvironment.launcherState = state;
        applyGestureBarEnvironment();
    }

    /**
     * Ignores an empty package or class. A removal clears the stored component only when it
     * matches; otherwise the new component replaces it. In both cases the forbidden flag is
     * recomputed against the current activity, so blocking starts or stops at once instead of at
     * the next transition.
     */
    public void updateForbidActivity(String packageName, String className, boolean removed) {
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            // createRelative expands a class name that starts with "." using the package, so both
            // spellings compare equal to the full name.
            ComponentName temp = ComponentName.createRelative(packageName, className);
            if (removed) {
                if (temp.equals(mForbidSideSlideActivity)) {
                    mForbidSideSlideActivity = null;
                }
            } else {
                mForbidSideSlideActivity = temp;
            }
            mGestureBarEnvironment.enterForbidSideSlideActivity =
                    mForbidSideSlideActivity != null
                    && mForbidSideSlideActivity.equals(mCurrentActivity);
            applyGestureBarEnvironment();
        }
    }

    public void onActivityTransition(String packageName, String className) {
        mCurrentActivity = ComponentName.createRelative(packageName, className);
        // Exact class-name matches; any other class clears each flag, so leaving the guide
        // activity or launcher re-enables the matching rules at this transition.
        if ("com.vivo.systemui.navigation.settings.export.IndicatorDemoActivity".equals(className)) {
            mGestureBarEnvironment.enterGestureGuideActivity = true;
        } else {
            mGestureBarEnvironment.enterGestureGuideActivity = false;
        }
        if ("com.bbk.launcher2.Launcher".equals(className)) {
            mGestureBarEnvironment.enterVivoLauncher = true;
        } else {
            mGestureBarEnvironment.enterVivoLauncher = false;
        }
        mGestureBarEnvironment.enterForbidSideSlideActivity =
                mForbidSideSlideActivity != null && mForbidSideSlideActivity.equals(mCurrentActivity);
        UpSlideLog.logInfo(TAG, "appTransition - "
                + "mCurrentActivity" + mCurrentActivity
                + ", mForbidSideSlideActivity == " + mForbidSideSlideActivity
                + ", enterForbidSideSlideActivity == "
                + mGestureBarEnvironment.enterForbidSideSlideActivity);
        applyGestureBarEnvironment();
    }

    /**
     * All three bars are recomputed from the whole environment, so the outcome depends only on the
     * current field values and not on which setter ran last.
     */
    private void applyGestureBarEnvironment() {
        UpSlideLog.logInfo(TAG, "applyGestureBarEnvironment: "
                + mGestureBarEnvironment);
        if (mSideSlideHandler != null) {
            mSideSlideHandler.setVisible(mGestureBarEnvironment.shouldEnableSideSlide());
        }
        if (mNavBarHandler != null) {
            mNavBarHandler.setVisible(mGestureBarEnvironment.canShowSideSlide());
        }
        if (mBottomBarHandler != null) {
            mBottomBarHandler.setVisible(mGestureBarEnvironment.canShowBottomBar());
        }
    }

    /**
     * Inner class so its rules can reach mListener and mContext; every field starts false or 0
     * until refreshEnvironment and the event handlers set it.
     */
    public class GestureBarEnvironment {

        public boolean enableBottomBar;
        public boolean keyguardShowing;
        public boolean statusBarExpand;
        public boolean upslideExpand;
        public boolean imeShowing;
        public boolean usingNavigationBar;
        public boolean usingSideSlideGesture;
        public boolean enterGestureGuideActivity;
        public boolean enterVivoLauncher;
        public boolean recentsVisible;
        public int launcherState;
        public boolean enterForbidSideSlideActivity;

        /**
         * The guide activity disables the side slide. With the bottom bar enabled the result is
         * true, except while the keyguard shows and either the helper disallows keyguard use or
         * gesture style 1 is set. With it disabled, the result is true only on an allowed keyguard
         * or while the IME shows. Example: enableBottomBar false, keyguard hidden and imeShowing
         * true give true.
         */
        public boolean shouldEnableSideSlide() {
            boolean shouldBeEnable = true;
            if (enterGestureGuideActivity) {
                shouldBeEnable = false;
            } else if (enableBottomBar) {
                if (usingNavigationBar || !usingSideSlideGesture) {
                    if (keyguardShowing) {
                        // for gesture navigation, disable if keyguard showing
                        if (!mListener.isEnableOnKeyguard()
                                || NavigationConfiguration.getInstance(
                                        mContext).isGestureNavStyle1()) {
                            shouldBeEnable = false;
                        }
                    }
                } else {
                    // for custom gesture navigation, disable if keyguard showing
                    if (keyguardShowing) {
                        if (!mListener.isEnableOnKeyguard()
                                || NavigationConfiguration.getInstance(
                                        mContext).isGestureNavStyle1()) {
                            shouldBeEnable = false;
                        }
                    }
                }
            } else {
                shouldBeEnable = (keyguardShowing && mListener.isEnableOnKeyguard())
                        || imeShowing;
            }

            return shouldBeEnable;
        }

        /**
         * Example: in the matched launcher with launcherState 0, nothing expanded, no IME and
         * recents hidden, every term of the final expression is false and the bar hides; recents
         * becoming visible makes it true.
         */
        public boolean canShowBottomBar() {
            // should not show if entering guide activity
            if (enterGestureGuideActivity) {
                return false;
            }
            // should not show if entering black list
            if (enterForbidSideSlideActivity) {
                return false;
            }
            // should not show if using navigation bar
            if (usingNavigationBar) {
                return false;
            }
            // should not show if not using new custom gesture
            if (!usingSideSlideGesture) {
                return false;
            }
            // should not show if keyguard showing and neither status bar nor upslide expanded
            if (keyguardShowing && !(statusBarExpand || upslideExpand)) {
                return false;
            }
            // should not show in vivo launcher at launcher state 0 unless
            // status bar or upslide expanded, ime showing or recents visible
            return !enterVivoLauncher || launcherState != 0
                    || statusBarExpand || upslideExpand || imeShowing || recentsVisible;
        }

        /**
         * Runs the same checks in the same order as canShowBottomBar, so both bars get the same
         * visibility from any given environment.
         */
        public boolean canShowSideSlide() {
            // should not show if entering guide activity
            if (enterGestureGuideActivity) {
                return false;
            }
            // should not show if entering black list
            if (enterForbidSideSlideActivity) {
                return false;
            }
            // should not show if using navigation bar
            if (usingNavigationBar) {
                return false;
            }
            // should not show if not using new custom gesture
            if (!usingSideSlideGesture) {
                return false;
            }
            // should not show if keyguard showing and neither status bar nor upslide expanded
            if (keyguardShowing && !(statusBarExpand || upslideExpand)) {
                return false;
            }
            // should not show in vivo launcher at launcher state 0 unless
            // status bar or upslide expanded, ime showing or recents visible
            return !enterVivoLauncher || launcherState != 0
                    || statusBarExpand || upslideExpand || imeShowing || recentsVisible;

        }

        /**
         * Written to the log on every apply, so each field's value at that moment can be traced.
         */
        @Override
        public String toString() {
            return "GestureBarEnvironment{" +
                "enableBottomBar=" + enableBottomBar +
                ", keyguardShowing=" + keyguardShowing +
                ", statusBarExpand=" + statusBarExpand +
                ", upslideExpand=" + upslideExpand +
                ", imeShowing=" + imeShowing +
                ", usingNavigationBar=" + usingNavigationBar +
                ", usingSideSlideGesture=" + usingSideSlideGesture +
                ", enterGestureGuideActivity=" + enterGestureGuideActivity +
                ", enterVivoLauncher=" + enterVivoLauncher +
                ", recentsVisible=" + recentsVisible +
                ", launcherState=" + launcherState +
                ", enterForbidSideSlideActivity=" + enterForbidSideSlideActivity +
                '}';
        }
    }
}
