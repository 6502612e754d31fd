package com.vivo.upslide.utils;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.game.GameDndManager;
import com.vivo.upslide.navigation.homeindicator.HomeIndicatorController;

/**
 * State of the system bars as the edge gestures see it: keyguard, game do-not-disturb, the
 * docked (app) mode, the fingerprint finger and global dialogs. It owns the home indicator that
 * sits in the bottom gesture bar and hands these states on to it.
 */
public class SystemBarState {
    private static final String TAG = "SystemBarState";
    /**
     * UpSlideHelper's view state for an expanded panel.
     */
    private static final int STATE_EXPAND = 2;

    private UpSlideHelper helper;
    private Context context;
    private FrameLayout bottomBar;
    private HomeIndicatorController indicatorController;
    private GameDndManager gameDndManager;

    private boolean keyguardLocked;
    private boolean dockedStackExists;
    private boolean fingerDown;
    private boolean globalDialogShowing;

    public SystemBarState(UpSlideHelper helper, Context context, FrameLayout bottomBar) {
        this.helper = helper;
        this.context = context;
        this.bottomBar = bottomBar;
    }

    public void init() {
        gameDndManager = new GameDndManager(context);
        indicatorController = new HomeIndicatorController(this, context);
        if (bottomBar != null) {
            indicatorController.addIndicatorView(bottomBar);
        }
        indicatorController.start();
    }

    public HomeIndicatorController getIndicatorController() {
        return indicatorController;
    }

    public boolean isKeyguardLocked() {
        return keyguardLocked || helper.isKeyguardLocked();
    }

    public boolean isKeyguardSecure() {
        return KeyguardStateHelper.getInstance(context).isSecure();
    }

    /**
     * A shielded game runs with game do-not-disturb on.
     */
    public boolean isGameModeOn() {
        return gameDndManager != null && gameDndManager.isGameDndActive();
    }

    /**
     * Two apps share the screen (docked stack).
     */
    public boolean isAppModeOn() {
        return dockedStackExists;
    }

    public void onRotationChanged(int rotation) {
        indicatorController.setRotation(rotation);
    }

    public void onPanelStateChanged(int state) {
        indicatorController.setExpanded(state == STATE_EXPAND);
    }

    public void onLauncherShown() {
        indicatorController.setRecentsVisible(false);
    }

    public void onDockedStackChanged(boolean exists) {
        dockedStackExists = exists;
    }

    public void onImeVisibilityChanged(boolean visible) {
        indicatorController.setDimmed(visible);
    }

    public void setGlobalDialogShowing(boolean showing) {
        globalDialogShowing = showing;
        updateHidden();
    }

    public void handleFingerDown(Bundle data) {
        fingerDown = true;
        readKeyguardState(data);
        updateHidden();
    }

    public void handleFingerUp(Bundle data) {
        fingerDown = false;
        readKeyguardState(data);
        updateHidden();
    }

    public void handleFingerTouch(Bundle data) {
        readKeyguardState(data);
    }

    private void readKeyguardState(Bundle data) {
        if (data != null) {
            keyguardLocked = data.getBoolean("keyguardLocked", keyguardLocked);
        }
    }

    /**
     * The indicator hides while a finger rests on the fingerprint sensor or a global dialog shows.
     */
    private void updateHidden() {
        UpSlideLog.logDebug(TAG, "updateHidden: fingerDown=" + fingerDown + ", globalDialogShowing=" + globalDialogShowing);
        indicatorController.setNavigationHidden(fingerDown || globalDialogShowing);
    }
}
