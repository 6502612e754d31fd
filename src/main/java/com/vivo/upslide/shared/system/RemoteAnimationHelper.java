package com.vivo.upslide.shared.system;

import android.app.ActivityOptions;

/**
 * Builds launch options that run a remote animation.
 */
public class RemoteAnimationHelper {
    public static ActivityOptions createActivityOptions(RemoteAnimationSpec spec) {
        return ActivityOptions.makeRemoteAnimation(spec.getAdapter());
    }
}
