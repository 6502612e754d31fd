/*
 * Places a full-width touch strip along the bottom of the screen as a system window, and keeps its
 * size, edge, swipe direction code and swipe angle in step with display rotation. show() builds a
 * SideSlideGestureBar and adds it through WindowManager. updateOrientation() rewrites that same
 * window's layout params, and the other methods pass their calls on to the view. All methods share
 * the single mView field, so setCallback, setVisible and updateLayerComposition do nothing until
 * show() has created the view.
 */
package com.vivo.upslide.navigation.sideslide.gesturebar;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideTouchListener;
import com.vivo.upslide.navigation.sideslide.view.SideSlideGestureBar;
import com.vivo.upslide.utils.DimenUtils;

public class BottomSideSlideBar implements SideSlideBar {
    private Context mContext;
    private SideSlideGestureBar mView;

    public BottomSideSlideBar() {
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void show() {
        // A new view and window are made only when none exists or the old view has been detached,
        // so repeated show() calls while it is attached do nothing.
        if (mView == null || !mView.isAttachedToWindow()) {
            mView = new SideSlideGestureBar(mContext, 4);
            mView.setAvailableSwipeDirection(1);
            // Starts from rotation 0; a later updateOrientation() recomputes the angle for the
            // actual rotation.
            updateSwipeAngle(Surface.ROTATION_0);
            // Must come after mView is assigned above, because it uses mView directly.
            refreshLayerComposition();
            int layerType = WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL;

            // Width is the display width DimenUtils reports at creation. Height converts
            // bottomBarHeight from dp to px, e.g. 16 dp at density 2.75 gives 44.0, cast to 44 px.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    DimenUtils.getInstance(mContext).getDisplayWidth(),
                    (int) (bottomBarHeight * mContext.getResources().getDisplayMetrics().density),
                    layerType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.setTitle("SideSlideGestureBar-Bottom");
            params.gravity = Gravity.BOTTOM;
            // No window animation, so the strip appears and resizes without any transition.
            params.windowAnimations = 0;
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            if (ActivityManager.isHighEndGfx()) {
                // 性能Ok就用GPU硬件加速
                params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                params.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
            }
            params.privateFlags |= 0x40;


            mContext.getSystemService(WindowManager.class).addView(mView, params);
        }
    }

    @Override
    public void updateOrientation(int orientation) {
        if (mView != null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mView.getLayoutParams();
            boolean isLeftHanded = NavigationConfiguration.getInstance(mContext).shouldPreventAccident();
            int height = (int) (bottomBarHeight * mContext.getResources().getDisplayMetrics().density);
            // With the custom gesture setting on, the strip stays at the bottom in every rotation
            // and only switches to the landscape height at 90 or 270. Otherwise it moves to a side
            // edge in landscape.
            if (NavigationConfiguration.getInstance(mContext).isGestureNavCustom()) {
                int customHeight = (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) ?
                        (int) (bottomBarLandscapeHeight * mContext.getResources().getDisplayMetrics().density) : height;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = customHeight;
                lp.gravity = Gravity.BOTTOM;
                mView.setAvailableSwipeDirection(1);
            } else {
                switch (orientation) {
                    case Surface.ROTATION_90:
                        // In landscape, the portrait bar height becomes the width of a full-height
                        // vertical strip on the right edge.
                        lp.width = height;
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.gravity = Gravity.RIGHT;
                        mView.setAvailableSwipeDirection(3);
                        break;
                    case Surface.ROTATION_270:
                        lp.width = height;
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        // At 270 the strip goes to the left edge with code 4, unless
                        // shouldPreventAccident() is true. In that case it stays on the right with
                        // the same code 3 used at 90.
                        lp.gravity = isLeftHanded ? Gravity.RIGHT : Gravity.LEFT;
                        mView.setAvailableSwipeDirection(isLeftHanded ? 3 : 4);
                        break;
                    default:
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = height;
                        lp.gravity = Gravity.BOTTOM;
                        mView.setAvailableSwipeDirection(1);
                        break;
                }
            }
            // Only the layout params change and the same window is kept, so the callback and
            // visibility set earlier remain.
            mContext.getSystemService(WindowManager.class).updateViewLayout(mView, lp);
        }
        // Also runs when mView is null, where it returns without effect.
        updateSwipeAngle(orientation);
    }

    @Override
    public void setCallback(SideSlideTouchListener callback) {
        if (mView != null) {
            mView.setCallback(callback);
        }
    }

    @Override
    public FrameLayout getView() {
        return mView;
    }

    @Override
    public void setVisible(boolean show) {
        if (mView != null) {
            mView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies only while the custom gesture setting is on; otherwise the argument is ignored and
     * the previous value stays.
     */
    public void updateLayerComposition(boolean able) {
        if (mView != null && NavigationConfiguration.getInstance(mContext).isGestureNavCustom()) {
            mView.setCanEnjoyLayerComposition(able);
        }
    }

    /**
     * Turns composition on when the custom gesture setting is on and off otherwise. mView must be
     * non-null.
     */
    public void refreshLayerComposition() {
        mView.setCanEnjoyLayerComposition(NavigationConfiguration.getInstance(mContext).isGestureNavCustom() ?
                true : false);
    }

    private void updateSwipeAngle(int rotation) {
        if (mView != null) {
            // Trace: with the custom setting on, any rotation gives 15. With it off, ROTATION_0 or
            // 180 gives 15 and ROTATION_90 or 270 gives 75.
            int horizontalSwipeAngle = (NavigationConfiguration.getInstance(mContext).isGestureNavCustom()
                    || (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                    ? 15 : 75;
            mView.setHorizontalSwipeAngle(horizontalSwipeAngle);
        }
    }
}
