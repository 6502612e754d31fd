package com.vivo.upslide.utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * A VelocityTracker that can be used again after recycle(): the platform tracker is obtained on
 * the first movement after a recycle and released by recycle().
 */
public class VelocityTracker2 {
    private VelocityTracker tracker;

    public void reset() {
        if (tracker != null) {
            tracker.clear();
        }
    }

    public void addMovement(MotionEvent event) {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(event);
    }

    public void computeCurrentVelocity(int units) {
        if (tracker != null) {
            tracker.computeCurrentVelocity(units);
        }
    }

    public float getXVelocity() {
        return tracker == null ? 0f : tracker.getXVelocity();
    }

    public float getYVelocity() {
        return tracker == null ? 0f : tracker.getYVelocity();
    }

    public void recycle() {
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }
}
