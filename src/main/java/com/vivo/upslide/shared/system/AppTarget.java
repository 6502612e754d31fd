package com.vivo.upslide.shared.system;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.RemoteAnimationTarget;
import android.view.SurfaceControl;

/**
 * A window of a remote animation (wraps RemoteAnimationTarget). The recents cards and the home
 * gesture name the same values differently: mode/type, zOrder/layer, leashSurface/surface.
 */
public class AppTarget {
    public final int mode;
    public final int type;
    public final int zOrder;
    public final int layer;
    public final SurfaceControl leashSurface;
    public final SurfaceControl surface;
    public final int activityType;
    public final Point offset;
    /** The task id; the home gesture finds a task's target by it. */
    public final int shape;
    public final Rect bounds;

    public AppTarget(RemoteAnimationTarget target) {
        mode = target.mode;
        type = target.mode;
        zOrder = target.prefixOrderIndex;
        layer = target.prefixOrderIndex;
        leashSurface = target.leash;
        surface = target.leash;
        activityType = target.windowConfiguration.getActivityType();
        offset = target.position != null ? target.position : new Point();
        shape = target.taskId;
        bounds = target.screenSpaceBounds != null ? target.screenSpaceBounds
                : target.sourceContainerBounds;
    }

    public static AppTarget[] wrap(RemoteAnimationTarget[] targets) {
        if (targets == null) {
            return new AppTarget[0];
        }
        AppTarget[] result = new AppTarget[targets.length];
        for (int i = 0; i < targets.length; i++) {
            result[i] = new AppTarget(targets[i]);
        }
        return result;
    }
}
