/*
 * Places a narrow touch strip on the right screen edge as a system window, raised above the bottom
 * bar, and resizes it when the display rotates. show() builds a SideSlideGestureBar with a fixed
 * direction code, a 75 swipe angle and layer composition off, then adds it through WindowManager.
 * updateOrientation() changes the width, height and vertical offset of that same window. All
 * methods share mView and skip their work until show() has created it.
 */
package com.vivo.upslide.navigation.sideslide.gesturebar;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vivo.upslide.navigation.sideslide.SideSlideTouchListener;
import com.vivo.upslide.navigation.sideslide.view.SideSlideGestureBar;
import com.vivo.upslide.utils.DimenUtils;

public class RightSideSlideBar implements SideSlideBar {
    private Context mContext;
    private SideSlideGestureBar mView;

    public RightSideSlideBar() {
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void show() {
        // While the current view is attached, show() does nothing; otherwise a fresh view and
        // window replace it.
        if (mView == null || !mView.isAttachedToWindow()) {
            mView = new SideSlideGestureBar(mContext, 2);
            mView.setAvailableSwipeDirection(3);
            mView.setHorizontalSwipeAngle(75);
            mView.setCanEnjoyLayerComposition(false);
            int layerType = WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL;

            // Width is sideBarWidth dp in px, e.g. 8 dp at density 3 gives 24 px. Height is 75% of
            // the display height at creation.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    (int) (sideBarWidth * mContext.getResources().getDisplayMetrics().density),
                    (int) (DimenUtils.getInstance(mContext).getDisplayHeight() * 0.75f),
                    layerType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.setTitle("SideSlideGestureBar-Right");
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // With BOTTOM gravity, y lifts the strip by the portrait bottom bar height, so the
            // lower part of the right edge stays with the bottom strip.
            params.y = (int) (bottomBarHeight *
                    mContext.getResources().getDisplayMetrics().density);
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
            float density = mContext.getResources().getDisplayMetrics().density;
            boolean isPortrait = orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180;
            int height = (int) (DimenUtils.getInstance(mContext).getDisplayHeight() * 0.75f);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mView.getLayoutParams();
            // In landscape the width drops to sideBarInnerWidth and the lift uses the landscape
            // bottom bar height.
            lp.width = isPortrait ? ((int)(sideBarWidth * density)) : ((int)(sideBarInnerWidth * density));
            lp.height = height;
            lp.y =  isPortrait ? (int) (bottomBarHeight * density) : (int) (bottomBarLandscapeHeight * density);
            mContext.getSystemService(WindowManager.class).updateViewLayout(mView, lp);
        }
    }

    @Override
    public void setCallback(SideSlideTouchListener callback) {
        if (mView != null) {
            mView.setCallback(callback);
        }
    }

    @Override
    public FrameLayout getView() {
        // Always returns null; callers get no view from this bar.
        return null;
    }

    @Override
    public void setVisible(boolean show) {
        if (mView != null) {
            mView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
