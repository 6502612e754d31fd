package com.vivo.upslide.navigation.home;

import android.content.Context;
import android.view.Surface;

import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.utils.DimenUtils;

/**
 * Home-side navigation state for the recents and home gesture classes: the state the launcher
 * reports (0 is its home screen at rest, other values its animated modes), the navigation mode
 * (0 gesture, 1 keys) and where the navigation bar sits.
 */
public class HomeNavigationHelper {
    private static HomeNavigationHelper instance;

    private Context context;
    private int launcherState = 0;

    private HomeNavigationHelper(Context context) {
        this.context = context;
    }

    public static HomeNavigationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (HomeNavigationHelper.class) {
                if (instance == null) {
                    instance = new HomeNavigationHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Set from the launcher binder's setLauncherState.
     */
    public void setLauncherState(int state) {
        launcherState = state;
    }

    public int getState() {
        return launcherState;
    }

    /**
     * The launcher's home animation mode; 0 means the home transition is not animated.
     */
    public int getCurrentMode() {
        return launcherState;
    }

    public int getAnimationType() {
        return launcherState;
    }

    /**
     * 0 in gesture navigation, where the home gesture animates the window itself; 1 with keys.
     */
    public int getNavigationMode() {
        return NavigationConfiguration.getInstance(context).isGestureNavigationEnabled() ? 0 : 1;
    }

    /**
     * Non-zero while the home swipe of gesture navigation is on.
     */
    public int getNavigationState() {
        return getNavigationMode() == 0 ? 1 : 0;
    }

    /**
     * 0 bottom, 1 right, 2 left. The bar moves to a side only in landscape outside the custom
     * styles, and stays right at 270 degrees while accident prevention holds.
     */
    public int getNavBarPosition() {
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        int rotation = DimenUtils.getInstance(context).getRotation();
        if (config.isGestureNavCustom()) {
            return 0;
        }
        if (rotation == Surface.ROTATION_90) {
            return 1;
        } else if (rotation == Surface.ROTATION_270) {
            return config.shouldPreventAccident() ? 1 : 2;
        }
        return 0;
    }
}
