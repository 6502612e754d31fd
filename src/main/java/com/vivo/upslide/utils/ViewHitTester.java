/*
 * Tests whether a point lies inside a view's measured bounds at a given location.
 */
package com.vivo.upslide.utils;

import android.view.View;

public class ViewHitTester {
    public static boolean isPointInView(View targetView, int[] targetViewLocation, float x, float y) {
        boolean hit = false;
        if (targetView != null && targetViewLocation != null && targetViewLocation.length == 2) {
            // Both edges are inclusive: with location (100,200) and width 50, x=150 hits and 150.5
            // misses.
            hit = targetViewLocation[0] <= x && x <= targetViewLocation[0] + targetView.getMeasuredWidth() &&
                    y >= targetViewLocation[1] && y <= targetViewLocation[1] + targetView.getMeasuredHeight();
        }
        return hit;
    }
}
