package com.vivo.upslide.shared.system;

import android.view.IRecentsAnimationController;

import com.vivo.upslide.shared.recents.model.RecentsTarget;

/**
 * The system's controller of a running recents animation (wraps IRecentsAnimationController).
 */
public class RecentsAnimationController {
    private final IRecentsAnimationController controller;

    public RecentsAnimationController(IRecentsAnimationController controller) {
        this.controller = controller;
    }

    /** A screenshot of the task, taken by the system as the animation leaves it. */
    public RecentsTarget getRecentsTarget(int taskId) {
        try {
            return new RecentsTarget(controller.screenshotTask(taskId));
        } catch (Exception e) {
            return new RecentsTarget(null);
        }
    }

    /** Ends the animation with home on top, or back in the app. */
    public void finish(boolean toHome) {
        try {
            controller.finish(toHome, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
