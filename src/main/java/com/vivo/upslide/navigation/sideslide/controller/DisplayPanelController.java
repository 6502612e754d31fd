/*
 * Manages a full-screen, translucent overlay window that hosts the back-gesture animation, a
 * back-gesture position tip, a second-swipe tip and an app surface simulation view. Each show or
 * hide method copies the current DisplayPanelState, sets one flag and passes the copy to
 * applyDisplayPanelState. That method rewrites the window's touch and focus flags and keeps the
 * panel visible only while some flag is set. initPanel must run first, because it sets the
 * context, preferences and panel that the other methods read. One-time tips are remembered in
 * device-protected default preferences.
 */
package com.vivo.upslide.navigation.sideslide.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.view.BackGesturePositionTipView;
import com.vivo.upslide.navigation.sideslide.view.SecondSwipeTipView;
import com.vivo.upslide.navigation.sideslide.view.SideSlideAnimationView;
import com.vivo.upslide.navigation.sideslide.view.SideSlideDisplayPanel;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * Receives back-key presses from the panel through SideSlideDisplayPanel.KeyListener and answers
 * them by closing the position tip.
 */
public class DisplayPanelController implements SideSlideDisplayPanel.KeyListener {

    private static final String TAG = "SideSlideDisplayPanelC";

    private Context mContext;
    private SideSlideDisplayPanel mDisplayPanel;
    private BackGesturePositionTipView mBackGesturePositionTip;
    private SecondSwipeTipView mSecondSwipeTip;
    private SideSlideAnimationView mAnimationView;
    private View mAppSurfaceView;

    /**
     * Starts with every flag false and is only ever replaced, never changed in place, so the copy
     * a caller edits stays separate until applyDisplayPanelState compares the two.
     */
    private DisplayPanelState mDisplayPanelState = new DisplayPanelState();

    private SharedPreferences mPreferences;

    /**
     * Read from the "back_new_gesture" preference in initPanel and set true when the user accepts
     * the new-way tip; while it is true, showBackGestureTipIfNeeded shows nothing.
     */
    private boolean mNewBackGestureEnabled;
    /**
     * Starts true so that the first showBackGestureTipIfNeeded call reads the preference; once the
     * preference yields false, this stays false and the preference is not read again.
     */
    private boolean mShowOldUserBackTip = true;

    public void initPanel(Context context) {
        mContext = context;
        // Device-protected storage lets these flags be read before the user unlocks the device.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(
                context.createDeviceProtectedStorageContext());

        mDisplayPanel = new SideSlideDisplayPanel(mContext, this);
        // The panel starts untouchable and unfocusable so input passes through it until
        // updateWindowFlags clears those flags for a tip.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
            /* width= */ ViewGroup.LayoutParams.MATCH_PARENT,
            /* height= */ ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        wlp.setTitle("SideSlideDisplayPanel");
        // No window animation resource, so the panel appears and disappears at once when its
        // visibility changes.
        wlp.windowAnimations = 0;
        // Lets the panel extend into the cutout on the short edges, so overlays cover the full
        // screen.
        wlp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        if (ActivityManager.isHighEndGfx()) {
            wlp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            wlp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
        }
        wlp.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION;

        WindowManager windowManager = context.getSystemService(WindowManager.class);
        windowManager.addView(mDisplayPanel, wlp);
        // Forced, because the initial all-false state matches itself and isSameStateAs would skip
        // the apply; this writes the flags and sets the panel to GONE right after it is attached.
        applyDisplayPanelState(mDisplayPanelState, true);

        mAnimationView = new SideSlideAnimationView(context);
        // Added first; the position tip is later inserted at index 0 below it, while the
        // second-swipe tip and app surface are appended above it.
        mDisplayPanel.addView(mAnimationView);

        mNewBackGestureEnabled = mPreferences.getBoolean(
                "back_new_gesture", false);
    }

    private int mNavigationMode = 0;
    /**
     * Does nothing in standard mode. Modes 1 and 3 show the landscape tip unless it is marked
     * done; the preference is set only by the tip's positive button, so a tip dismissed by the
     * back key or by onPanelStateChanged can show again on a later mode change.
     */
    public void onNavigationModeChanged(int mode) {
        mNavigationMode = mode;
        if (NavigationConfiguration.getInstance(mContext).isStandardMode()) {
            return;
        }
        if (mode == 1 || mode == 3) {
            boolean show = mPreferences.getBoolean("landscape_navigation_tip_2", false);
            if (!isCtsTesting() && !show) {
                showBackGesturePositionTip(mContext.getResources().getString(
                        R.string.vivo_naviation_landscape_tip), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBackGesturePositionTip();
                        mPreferences.edit().putBoolean("landscape_navigation_tip_2", true)
                                .apply();
                    }
                });
            }
        }
        // Calls addTips on whichever position tip is present, including one shown earlier by
        // showBackGestureTipIfNeeded.
        if (mBackGesturePositionTip != null) {
            mBackGesturePositionTip.addTips();
        }
    }

    private boolean isCtsTesting() {
        // Any value other than exactly "yes", including an unset property, counts as not testing.
        if ("yes".equals(SystemProperties.get("persist.vivo.cts.adb.enable"))) {
            UpSlideLog.logDebug(TAG, "CTS testing, should not show dialog.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides the position tip when the caller reports it as showing; otherwise nothing happens.
     */
    public void onPanelStateChanged(boolean backGesturePositionTipShowing, boolean backGestureToggling) {
        if (backGesturePositionTipShowing) {
            hideBackGesturePositionTip();
        }
    }

    @Override
    public void onBackKey() {
        hideBackGesturePositionTip();
    }

    /**
     * Skips all work when newState matches the current flags, unless force is set. Example: the
     * current state has toggling false, and a copy with toggling true differs, so the flags are
     * rewritten and the panel becomes VISIBLE; a second identical request is then ignored.
     */
    private void applyDisplayPanelState(DisplayPanelState newState, boolean force) {
        if (!mDisplayPanelState.isSameStateAs(newState) || force) {
            mDisplayPanelState = newState;

            updateWindowFlags(mDisplayPanelState.getBackGesturePositionTipShowing(),
                    mDisplayPanelState.getBackGesturePositionTipShowingCopy());

            // GONE rather than INVISIBLE, so an idle panel neither lays out nor draws.
            mDisplayPanel.setVisibility(mDisplayPanelState.isAnyTipVisible()
                    ? View.VISIBLE : View.GONE);

            UpSlideLog.logDebug(TAG, "applyDisplayPanelState: "
                    + "mDisplayPanelState=" + mDisplayPanelState);
        }
    }

    // the panel only takes touches and focus when the flags are true
    private void updateWindowFlags(boolean backGesturePositionTipShowing,
            boolean backGestureToggling) {
        // The cast holds because the panel was added in initPanel with WindowManager.LayoutParams.
        if (mDisplayPanel != null) {
            WindowManager.LayoutParams lp =
                    (WindowManager.LayoutParams) mDisplayPanel.getLayoutParams();
            if (backGesturePositionTipShowing) {
                lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            if (backGestureToggling) {
                lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            // The edited params take effect only through updateViewLayout; changing lp alone would
            // leave the window's input flags as they were.
            mContext.getSystemService(WindowManager.class)
                    .updateViewLayout(mDisplayPanel, lp);
        }
    }

    /**
     * Shows the new-way tip only when the old-user preference is true and the new gesture is off,
     * and only if no position tip exists, so a landscape tip already showing is not replaced.
     * Accepting the tip enables the new gesture and clears the old-user flag both in preferences
     * and in memory, so later calls do nothing.
     */
    public void showBackGestureTipIfNeeded() {
        if (mShowOldUserBackTip) {
            mShowOldUserBackTip = mPreferences.getBoolean(
                    "old_user_need_back_new_gesture_tip", false);
        }
        if (mShowOldUserBackTip && !mNewBackGestureEnabled) {
            if (mBackGesturePositionTip == null) {
                showBackGesturePositionTip(mContext.getResources().getString(
                        R.string.vivo_naviation_back_new_way_tip), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBackGesturePositionTip();
                        mPreferences.edit().putBoolean(
                                "back_new_gesture", true).apply();
                        mPreferences.edit().putBoolean(
                                "old_user_need_back_new_gesture_tip", false).apply();
                        mNewBackGestureEnabled = true;
                        mShowOldUserBackTip = false;
                    }
                });
            }
        }
    }

    /**
     * The first event of a gesture marks the panel as toggling, which makes it visible; later
     * events find toggling already true and go straight to the animation view.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (mDisplayPanel != null) {

            if (!mDisplayPanelState.backGestureToggling) {
                DisplayPanelState newState = mDisplayPanelState.copy();
                newState.backGestureToggling = true;
                applyDisplayPanelState(newState, false);
            }

            mAnimationView.onMove(event);
        }
    }

    public void endBackGestureToggle() {
        if (mDisplayPanel != null) {
            // Toggling is cleared only inside the callback given to the animation view, so the
            // panel stays visible until that callback runs.
            mAnimationView.onMotionUpOrCancel(new Runnable() {
                @Override
                public void run() {
                    DisplayPanelState newState = mDisplayPanelState.copy();
                    newState.backGestureToggling = false;
                    applyDisplayPanelState(newState, false);
                }
            });
        }
    }

    /**
     * Unlike endBackGestureToggle, this clears toggling at once and then passes the end flag and
     * coordinates to onMotionDown.
     */
    public void onSwipeProgress(boolean end, float x, float y) {
        DisplayPanelState newState = mDisplayPanelState.copy();
        newState.backGestureToggling = false;
        applyDisplayPanelState(newState, false);

        if (mAnimationView != null) {
            mAnimationView.onMotionDown(end, x, y);
        }
    }

    /**
     * The flag is applied before inflating, so the window is touchable for the tip's button. If a
     * tip already exists, only the flag is applied, and its text and listener stay as first set.
     */
    public void showBackGesturePositionTip(String tips, View.OnClickListener listener) {
        if (mDisplayPanel != null) {

            DisplayPanelState newState = mDisplayPanelState.copy();
            newState.backGesturePositionTipShowing = true;
            applyDisplayPanelState(newState, false);

            if (mBackGesturePositionTip == null) {
                mBackGesturePositionTip = (BackGesturePositionTipView) LayoutInflater
                    .from(mContext).inflate(R.layout.layout_back_gesture_position_tip, null);
                mBackGesturePositionTip.setPositiveButtonClickListener(listener);
                // Must come after the field is assigned, because updateBackGestureTipText returns
                // early while mBackGesturePositionTip is null.
                updateBackGestureTipText(tips);
                mDisplayPanel.addView(mBackGesturePositionTip, 0);
            }
        }
    }

    /**
     * Does nothing when no tip exists, so repeated calls from the back key, a panel state change
     * and the tip's own button have no extra effect.
     */
    public void hideBackGesturePositionTip() {
        if (mDisplayPanel != null && mBackGesturePositionTip != null) {
            DisplayPanelState newState = mDisplayPanelState.copy();
            newState.backGesturePositionTipShowing = false;
            applyDisplayPanelState(newState, false);

            mDisplayPanel.removeView(mBackGesturePositionTip);
            // Cleared so that the next show inflates a fresh tip with the new text and listener.
            mBackGesturePositionTip = null;
        }
    }

    public void updateBackGestureTipText(String tips) {
        if (mDisplayPanel != null && mBackGesturePositionTip != null) {
            mBackGesturePositionTip.addTips();
            mBackGesturePositionTip.setText(tips);
        }
    }

    /**
     * Uses one SecondSwipeTipView for both bottom and side-slide tips, creating and attaching it
     * on first use. Requires initPanel to have run, since the panel is not checked for null here.
     */
    public void showBottomSwipeSecondSwipeTip(int gestureBarEdge, int triggerPosition) {
        UpSlideLog.logDebug(TAG, "showBottomSwipeSecondSwipeTip: gestureBarEdge="
                + gestureBarEdge);
        if (mSecondSwipeTip == null) {
            mSecondSwipeTip = new SecondSwipeTipView(mContext);
            mDisplayPanel.addView(mSecondSwipeTip);
        }
        mSecondSwipeTip.showAligned(gestureBarEdge, triggerPosition);

        DisplayPanelState newState = mDisplayPanelState.copy();
        newState.secondSwipeTipShowing = true;
        applyDisplayPanelState(newState, false);
    }

    public void showSideSlideSecondSwipeTip(int gestureBarEdge, float x, float y) {
        UpSlideLog.logDebug(TAG, "showSideSlideSecondSwipeTip: gestureBarEdge="
                + gestureBarEdge);
        if (mSecondSwipeTip == null) {
            mSecondSwipeTip = new SecondSwipeTipView(mContext);
            mDisplayPanel.addView(mSecondSwipeTip);
        }
        mSecondSwipeTip.showAtPosition(gestureBarEdge, x, y);

        DisplayPanelState newState = mDisplayPanelState.copy();
        newState.secondSwipeTipShowing = true;
        applyDisplayPanelState(newState, false);
    }

    /**
     * The view is dropped so the next show creates a new one, and the flag is cleared only if a
     * tip existed.
     */
    public void hideSecondSwipeTip() {
        UpSlideLog.logDebug(TAG, "hideSecondSwipeTip");
        if (mSecondSwipeTip != null) {
            mDisplayPanel.removeView(mSecondSwipeTip);
            mSecondSwipeTip = null;

            DisplayPanelState newState = mDisplayPanelState.copy();
            newState.secondSwipeTipShowing = false;
            applyDisplayPanelState(newState, false);
        }
    }

    /**
     * Ignores null and any view already in the panel, so repeated calls with the same view neither
     * add it twice nor apply the flag again. The view is stretched to fill the panel and stored
     * for hideAppSurfaceSimulation.
     */
    public void showAppSurfaceSimulation(View appSurfaceView) {
        if (appSurfaceView != null) {
            if (mDisplayPanel.indexOfChild(appSurfaceView) == -1) {
                DisplayPanelState newState = mDisplayPanelState.copy();
                newState.appSurfaceSimulationShowing = true;
                applyDisplayPanelState(newState, false);

                appSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mDisplayPanel.addView(appSurfaceView);
                mAppSurfaceView = appSurfaceView;
            }
        }
    }

    /**
     * Removes whichever view the last successful showAppSurfaceSimulation stored.
     */
    public void hideAppSurfaceSimulation() {
        DisplayPanelState newState = mDisplayPanelState.copy();
        newState.appSurfaceSimulationShowing = false;
        applyDisplayPanelState(newState, false);

        mDisplayPanel.removeView(mAppSurfaceView);
    }

    /**
     * Four independent flags: the panel is visible while any of them is true and touchable only
     * while backGesturePositionTipShowing is true.
     */
    public class DisplayPanelState {
        public boolean backGesturePositionTipShowing = false;
        public boolean backGestureToggling = false;
        public boolean secondSwipeTipShowing = false;
        public boolean appSurfaceSimulationShowing = false;

        public boolean getBackGesturePositionTipShowing() {
            return backGesturePositionTipShowing;
        }

        public boolean getBackGesturePositionTipShowingCopy() {
            return backGesturePositionTipShowing;
        }

        /**
         * Example: with only secondSwipeTipShowing true this returns true, so the panel is VISIBLE
         * but stays untouchable.
         */
        public boolean isAnyTipVisible() {
            return backGesturePositionTipShowing
                || backGestureToggling
                || secondSwipeTipShowing
                || appSurfaceSimulationShowing;
        }

        /**
         * A field-by-field copy lets callers change one flag without touching the live state
         * before the comparison.
         */
        public DisplayPanelState copy() {
            DisplayPanelState copy = new DisplayPanelState();
            copy.backGesturePositionTipShowing = backGesturePositionTipShowing;
            copy.backGestureToggling = backGestureToggling;
            copy.secondSwipeTipShowing = secondSwipeTipShowing;
            copy.appSurfaceSimulationShowing = appSurfaceSimulationShowing;
            return copy;
        }

        public boolean isSameStateAs(DisplayPanelState other) {
            return backGestureToggling == other.backGestureToggling
                && backGesturePositionTipShowing == other.backGesturePositionTipShowing
                && secondSwipeTipShowing == other.secondSwipeTipShowing
                && appSurfaceSimulationShowing == other.appSurfaceSimulationShowing;
        }

        @Override
        public String toString() {
            return "DisplayPanelState{" +
                "backGesturePositionTipShowing=" + backGesturePositionTipShowing +
                ", backGestureToggling=" + backGestureToggling +
                ", secondSwipeTipShowing=" + secondSwipeTipShowing +
                ", appSurfaceSimulationShowing=" + appSurfaceSimulationShowing +
                '}';
        }
    }

}
