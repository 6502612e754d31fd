/*
 * Builds an android Path along a Bézier curve whose first control point is fixed at (0,0) and last
 * at (1,1), with the caller's points in between. The curve is evaluated by de Casteljau recursion,
 * separately for x and y, at t steps of 0.001, and the samples are joined with straight segments.
 */
package com.vivo.upslide.utils;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * 描述：根据所给的点，使用贝塞尔曲线生成Path
 */

public class BezierUtils {

    /**
     * Degree-n de Casteljau value for x, starting at control point i: each level blends two
     * neighbouring lower-degree results by (1 - t) and t, so one sample costs about 2^n calls.
     * Example: n = 1, i = 0, t = 0.5, x values 0 and 1 give 0.5.
     */
    private static float computeBezierX(int n, int i, float t, ArrayList<PointF> points) {
        float result;
        if (n == 1) {
            result = ((1 - t) * points.get(i).x + t * points.get(i + 1).x);
        } else {
            result = ((1 - t) * computeBezierX(n - 1, i, t, points) + t * computeBezierX(n - 1, i + 1, t, points));
        }
        return (result);
    }

    /**
     * Same recursion as computeBezierX, applied to the y coordinates.
     */
    private static float computeBezierY(int n, int i, float t, ArrayList<PointF> points) {
        float result;
        if (n == 1) {
            result = ((1 - t) * points.get(i).y + t * points.get(i + 1).y);
        } else {
            result = ((1 - t) * computeBezierY(n - 1, i, t, points) + t * computeBezierY(n - 1, i + 1, t, points));
        }
        return (result);
    }

    private static ArrayList<PointF> sampleBezierCurve(ArrayList<PointF> points) {
        ArrayList<PointF> sampled = new ArrayList<PointF>();
        // Degree is the point count minus one; with the two fixed endpoints and one caller point,
        // n = 2.
        int n = points.size() - 1;
        // t is a float summed in steps of 0.001f, so rounding decides whether a sample lands
        // exactly on t = 1; createBezierPath still ends the path with its own lineTo(1, 1).
        for (float t = 0.0f; t <= 1; t += 0.001f)
            sampled.add(new PointF(computeBezierX(n, 0, t, points), computeBezierY(n, 0, t, points)));
        return sampled;
    }

    /**
     * 利用所给点生成Path
     * 所给的points合法性出入需自行校验。
     *
     * @param points PointF
     * @return Path
     */
    public static Path createBezierPath(PointF... points) {
        ArrayList<PointF> ps = new ArrayList<>();
        Path path = new Path();
        // With no caller points the list is just (0,0) and (1,1), and the path is a straight
        // diagonal.
        ps.add(new PointF(0, 0));
        for (PointF point : points) {
            ps.add(point);
        }
        ps.add(new PointF(1, 1));
        ArrayList<PointF> sampledBezierCurve = sampleBezierCurve(ps);
        path.reset();
        // The t = 0 sample is also (0,0), so the first lineTo after this move has zero length.
        path.moveTo(0, 0);
        for (PointF point : sampledBezierCurve) {
            path.lineTo(point.x, point.y);
        }
        path.lineTo(1, 1);
        return path;
    }
}
