/*
 * Tracks four system settings: game do-not-disturb, the current game package, game mode and a list
 * of shielded packages. From them it answers whether gesture shielding applies to the running
 * game. On construction, a background task registers an observer for the do-not-disturb setting
 * and reads it. While that setting is 1, more observers keep the state current: one on the game
 * settings and, when a secondary display is present, one on the coordinate provider. They are
 * dropped when the setting turns off. Settings are read on the worker thread, while gamePoints and
 * shieldedApps are replaced through the main-thread handler.
 */
package com.vivo.upslide.game;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.utils.SettingsUtils.SystemSettings;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WorkerHandler;

import java.util.ArrayList;

public class GameDndManager {
    /**
     * Points for the current game, or null. This field is assigned only inside runnables posted to
     * the main thread.
     */
    private Point[] gamePoints;

    private static final String TAG = "GameDndManager";

    private Context context;
    private boolean observersRegistered = false;
    /**
     * Empty means no game is set. Both isGameDndActive and updateScreenPoints check for it.
     */
    private String currentGamePackage = "";
    private boolean dndEnabled = false;
    private boolean gameModeOn = false;
    private ArrayList<String> shieldedApps = new ArrayList<String>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All observers are built on the worker handler, so their callbacks, with the settings reads
     * and provider queries they trigger, run on that thread.
     */
    private ContentObserver dndObserver = new ContentObserver(WorkerHandler.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshDndState();
        }
    };

    private ContentObserver gameObserver = new ContentObserver(WorkerHandler.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Forwards the callback that carries no URI to the two-argument form, which does
            // nothing for a null URI.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (null != uri) {
                super.onChange(selfChange, uri);
                // Each URI refreshes only the state tied to it. A package change also re-queries
                // the points for the new game, while a game-mode change does not.
                if (uri.equals(SystemSettings.getUriFor("enabled_shield_gesture_app"))) {
                    loadShieldedApps();
                } else if (uri.equals(SystemSettings.getUriFor("current_game_package"))) {
                    currentGamePackage = SystemSettings.getString(context, "current_game_package", "");
                    UpSlideLog.logDebug(TAG, "Game status change, enter game: " + currentGamePackage);
                    updateScreenPoints();
                } else if (uri.equals(SystemSettings.getUriFor("is_game_mode"))) {
                    gameModeOn = SystemSettings.getInt(context, "is_game_mode", 0) == 1;
                    UpSlideLog.logDebug(TAG, "Game status change, enter game: " + gameModeOn);
                }
            }
        }
    };

    /**
     * Registered with descendants included, so it fires for changes anywhere under the point URI.
     */
    private ContentObserver screenObserver = new ContentObserver(WorkerHandler.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateScreenPoints();
        }
    };

    public GameDndManager(Context ctx) {
        this.context = ctx;
        initialize();
    }

    /**
     * Registration and the first read run on the background executor, so the constructor returns
     * without touching the settings provider.
     */
    private void initialize() {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                registerDndObserver();
                refreshDndState();
            }
        });
    }

    /**
     * Runs once at start and again on each change of game_do_not_disturb. When the value is 1, it
     * registers the game observers (a repeat call is a no-op) and reloads all game state.
     * Otherwise it removes the game observers, and the other game fields keep their last values.
     */
    private void refreshDndState() {
        dndEnabled = SystemSettings.getInt(context, "game_do_not_disturb", 0) == 1;
        UpSlideLog.logDebug(TAG, "Game mode change, mode on: " + dndEnabled);
        if (dndEnabled) {
            registerGameObservers();
            gameModeOn = SystemSettings.getInt(context, "is_game_mode", 0) == 1;
            currentGamePackage = SystemSettings.getString(context, "current_game_package", "");
            loadShieldedApps();
            updateScreenPoints();
        } else {
            unregisterGameObservers();
        }
    }

    /**
     * Does nothing without a secondary display. Otherwise it queries points only when
     * do-not-disturb is on and a game is set, and uses null in every other case. The result is
     * posted to the main thread.
     */
    private void updateScreenPoints() {
        if (DisplayUtils.getInstance(context).isSecondaryDisplayPresent()) {
            final Point[] pointArr;
            if (!dndEnabled || TextUtils.isEmpty(currentGamePackage)) {
                pointArr = null;
            } else {
                pointArr = CoordinateUtil.queryPointsByGame(context, currentGamePackage);
            }
            UpSlideLog.logInfo(TAG, "updatScreenPoint CurrentGame:" + currentGamePackage + "," +
                    CoordinateUtil.pointsToString(pointArr));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    gamePoints = pointArr;
                }
            });
        }
    }

    /**
     * Every condition must hold: do-not-disturb on, game mode on (checked only when isOverseas is
     * true), a game package set, and that package in the shielded list. For example, with
     * isOverseas false, do-not-disturb on, game "x" and shielded list "x:y", it returns true
     * whatever is_game_mode holds.
     */
    public boolean isGameDndActive() {
        return dndEnabled &&
                (!SystemFeatures.isOverseas() || gameModeOn) &&
                !TextUtils.isEmpty(currentGamePackage) &&
                null != shieldedApps &&
                shieldedApps.contains(currentGamePackage);
    }

    private void registerDndObserver() {
        context.getContentResolver().registerContentObserver(SystemSettings.getUriFor("game_do_not_disturb"), false, dndObserver);
    }

    private void registerScreenObserver() {
        try {
            context.getContentResolver().registerContentObserver(
                    CoordinateContract.PointColumns.pointUri, true, screenObserver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void unregisterScreenObserver() {
        try {
            context.getContentResolver().unregisterContentObserver(screenObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag guard adds the settings observers only once. The single gameObserver instance
     * serves all three URIs and tells them apart by URI.
     */
    private void registerGameObservers() {
        UpSlideLog.logDebug(TAG, "register observer!!!!");
        if (!observersRegistered) {
            context.getContentResolver().registerContentObserver(SystemSettings.getUriFor("is_game_mode"), false, gameObserver);
            context.getContentResolver().registerContentObserver(SystemSettings.getUriFor("current_game_package"), false, gameObserver);
            context.getContentResolver().registerContentObserver(SystemSettings.getUriFor("enabled_shield_gesture_app"), false, gameObserver);
            if (DisplayUtils.getInstance(context).isSecondaryDisplayPresent()) {
                registerScreenObserver();
            }
        }
        observersRegistered = true;
    }

    private void unregisterGameObservers() {
        if (observersRegistered) {
            // This one call detaches gameObserver from all three settings URIs.
            context.getContentResolver().unregisterContentObserver(gameObserver);
            if (DisplayUtils.getInstance(context).isSecondaryDisplayPresent()) {
                unregisterScreenObserver();
            }
            observersRegistered = false;
        }
    }

    /**
     * The setting is a colon-separated package list, so "a:b" gives [a, b]. An empty value gives
     * an empty list.
     */
    private void loadShieldedApps() {
        String shieldedListStr = SystemSettings.getString(context, "enabled_shield_gesture_app", "");
        final ArrayList<String> apps = new ArrayList<String>();
        if (!TextUtils.isEmpty(shieldedListStr)) {
            String[] temp = shieldedListStr.split(":");
            for (String item : temp) {
                apps.add(item);
            }
        }
        // The list is built on the calling thread and swapped in on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                shieldedApps.clear();
                shieldedApps = apps;
            }
        });
    }

}
