/*
 * Builds timing curves that rise through y values above 1 before ending at (1, 1), from a fixed
 * chain of points handed to BezierUtils.createBezierPath.
 */
package com.vivo.upslide.utils;

import android.graphics.Path;
import android.graphics.PointF;
import android.view.animation.PathInterpolator;

public class OvershootPathInterpolator extends PathInterpolator {
    private static PointF startPoint = new PointF(0.0f,0.0f);
    private static PointF control1 = new PointF(0.02f,0.79f);
    private static PointF control2 = new PointF(0.1f,1.03f);
    private static PointF control3 = new PointF(0.36f,1.03f);
    private static PointF control4 = new PointF(0.56f,1.03f);
    private static PointF control5 = new PointF(0.67f,1.0f);
    private static PointF endPoint = new PointF(1.0f,1.0f);

    public OvershootPathInterpolator(Path path) {
        super(path);
    }

    // Overshoot height is clamped to [1.0, 1.4]
    public static Path buildPath(float n) {
        // The height is written into the y of three shared static control points, so it persists
        // for later calls: 2.0 becomes 1.4, and all three points get y = 1.4.
        if (n < 1.0f) {
            n = 1.0f;
        } else if (n > 1.4f) {
            n = 1.4f;
        }
        control2.set(control2.x, n);
        control3.set(control3.x, n);
        control4.set(control4.x, n);
        Path bezierPath = BezierUtils.createBezierPath(startPoint, control1, control2, control3, control4, control5, endPoint);
        return bezierPath;
    }

}
