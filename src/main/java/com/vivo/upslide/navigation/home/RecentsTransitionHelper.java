package com.vivo.upslide.navigation.home;

import com.vivo.upslide.shared.system.RecentsAnimationController;

/**
 * Holds the recents animation of the current home gesture. A finish asked for before the system
 * handed over its controller is kept and done when the controller arrives.
 */
public class RecentsTransitionHelper {
    private RecentsAnimationController controller;
    private IconInfoGroup targets;
    private boolean gesturePending;
    private boolean finishPending;
    private boolean finishToHome;

    public synchronized void setController(RecentsAnimationController controller, IconInfoGroup targets) {
        this.controller = controller;
        this.targets = targets;
        if (controller != null && finishPending) {
            finishPending = false;
            finish(finishToHome, null);
        }
    }

    public synchronized RecentsAnimationController getController() {
        return controller;
    }

    public IconInfoGroup getTargets() {
        return targets;
    }

    public synchronized void reset() {
        controller = null;
        targets = null;
        gesturePending = false;
        finishPending = false;
    }

    /**
     * A gesture starts; its controller comes later from the system.
     */
    public synchronized void prepareForGesture() {
        gesturePending = true;
    }

    /**
     * Ends the animation at home (toHome) or back in the app, then runs onFinished if given.
     */
    public synchronized void finish(boolean toHome, Runnable onFinished) {
        if (controller != null) {
            controller.finish(toHome);
            controller = null;
            targets = null;
            gesturePending = false;
        } else if (gesturePending) {
            finishPending = true;
            finishToHome = toHome;
        }
        if (onFinished != null) {
            onFinished.run();
        }
    }
}
