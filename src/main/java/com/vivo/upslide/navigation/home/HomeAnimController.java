package com.vivo.upslide.navigation.home;

import android.content.Context;

/**
 * Marks that a home animation runs, so the panel does not expand meanwhile.
 */
public class HomeAnimController {
    private static HomeAnimController instance;

    private volatile boolean animating;

    private HomeAnimController() {
    }

    public static HomeAnimController getInstance(Context context) {
        if (instance == null) {
            synchronized (HomeAnimController.class) {
                if (instance == null) {
                    instance = new HomeAnimController();
                }
            }
        }
        return instance;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
