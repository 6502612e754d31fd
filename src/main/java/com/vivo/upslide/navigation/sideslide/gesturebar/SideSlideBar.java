/*
 * Defines the shared contract for the edge gesture strips, plus the dp sizes they all use.
 */
package com.vivo.upslide.navigation.sideslide.gesturebar;

import android.content.Context;
import android.widget.FrameLayout;

import com.vivo.upslide.navigation.sideslide.SideSlideTouchListener;
import com.vivo.upslide.utils.SystemFeatures;

public interface SideSlideBar {

    /**
     * Interface fields are implicitly static final, so these dp sizes are read from SystemFeatures
     * once, when the interface is initialised, and stay fixed afterwards.
     */
    int sideBarWidth = SystemFeatures.getGestureBarSize();
    int sideBarInnerWidth = SystemFeatures.isPd1923Family() ? 18 : 16;
    int bottomBarHeight = SystemFeatures.getBottomBarPortraitSize();
    int bottomBarLandscapeHeight = SystemFeatures.getBottomBarLandscapeSize();

    void setContext(Context context);
    void show();
    void updateOrientation(int orientation);
    void setCallback(SideSlideTouchListener callback);
    void setVisible(boolean show);
    FrameLayout getView();
}
