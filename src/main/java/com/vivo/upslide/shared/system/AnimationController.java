package com.vivo.upslide.shared.system;

/**
 * Runs a remote animation of app windows; called on a binder thread.
 */
public interface AnimationController {
    void start(AppTarget[] appTargets, Runnable finishedCallback);

    void cancel();
}
