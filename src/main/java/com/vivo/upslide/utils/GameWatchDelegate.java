/*
 * Forwards events to a GameWatchManager reached by reflection, and does nothing when that class or
 * its getInstance call is unavailable. The single instance is built while the class initializes,
 * and gather runs each reflective call on WorkerHandler's handler.
 */
package com.vivo.upslide.utils;

import java.lang.reflect.Method;

/**
 * Gamewatch delegate
 */
public class GameWatchDelegate {

    private static final String TAG = "GameWatchDelegate";

    public static final String MODULDE = "upslide";

    public static final String PROTECTION = "twice:";

    public static final String NAV_TYLE = "nav:";

    public static final String GESTRUE = "gestrue:";

    public static final String GAME_PKG = "pkg:";
    public static final int HORIZONTAL_SLIDE = 2;

    public static final int MULTI_PONITS_CLICK = 3;

    public static final int LONG_PRESS = 1;

    /**
     * Static initializers run in textual order, so this constructor runs first. The two static
     * fields below must stay without initializers, or they would overwrite the values it sets.
     */
    private static GameWatchDelegate sGameWatchDelegate = new GameWatchDelegate();
    private static Object mGameWatchManager;
    private static Class<?> mGwClass;
    private Method mGather;

    private GameWatchDelegate() {
        try {
            mGwClass = Class.forName("com.vivo.gamewatch.common.GameWatchManager");
            mGameWatchManager = mGwClass.getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            UpSlideLog.logWarn(TAG, "new GameWatchManager error" + e.toString());
        }
    }

    /**
     * The gather method is looked up on first use and cached, args are passed as its Object[]
     * parameter, and failures are only logged.
     */
    public void gather(final String action, final Object... args) {
        if (isSupprotGameWatch()) {
            WorkerHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mGather == null) {
                            mGather = mGwClass.getMethod("gather", String.class,
                                    Object[].class);
                        }
                        mGather.invoke(mGameWatchManager, action, args);
                    } catch (Exception e) {
                        UpSlideLog.logWarn(TAG, "GameWatchManager gather error" + e.toString());
                    }
                }
            });
        }
    }

    public static GameWatchDelegate getInstance() {
        return sGameWatchDelegate;
    }

    public static boolean isSupprotGameWatch() {
        return mGameWatchManager != null && mGwClass != null;
    }
}
