/*
 * Defines the content URI of the coordinate provider that per-game points are read from. It also
 * holds the fallback points used when a stored point is empty.
 */
package com.vivo.upslide.game;

import android.graphics.Point;
import android.net.Uri;
import android.provider.BaseColumns;

public class CoordinateContract {
    private static final Uri coordinateUri = Uri.parse("content://com.vivo.gamemode.coordinate");

    public static final class PointColumns implements BaseColumns {
        /**
         * Resolves to the base coordinate URI with a "point" path segment appended. Both the point
         * query and the screen observer use it.
         */
        public static final Uri pointUri = coordinateUri.buildUpon().appendPath("point").build();
        // point_a 为空时使用的默认坐标
        public static final Point defaultPointA = new Point(129, 557);
        // point_b 为空时使用的默认坐标
        public static final Point defaultPointB = new Point(2053, 806);
    }
}
