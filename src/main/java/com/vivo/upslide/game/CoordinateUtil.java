/*
 * Reads a game's two touch points from the coordinate provider, parses their text form and checks
 * the pair. queryPointsByGame reads the first row for the package and parses each point. It fills
 * an empty point with its default and returns null unless both points end up set. The string
 * helpers format a point array for logging.
 */
package com.vivo.upslide.game;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.text.TextUtils;

import com.vivo.upslide.utils.UpSlideLog;

public class CoordinateUtil {
    /**
     * Returns null in several cases: context or pkg is empty, no row matches, background_enabled
     * is not 1, or any error occurs during the query or parsing. Only the first matching row is
     * read.
     */
    public static Point[] queryPointsByGame(Context context, String pkg) {
        Cursor cursor = null;
        Point[] points = null;
        if (context == null || TextUtils.isEmpty(pkg)) {
            return null;
        }
        UpSlideLog.logInfo("CoordinateUtil", "queryPointByGame: " + pkg);
        String[] columns = new String[]{"_id", "package_Name", "background_enabled", "point_a", "point_b"};
        try {
            cursor = context.getContentResolver().query(CoordinateContract.PointColumns.pointUri,
                    columns, "package_Name = ?", new String[]{pkg}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                boolean backgroundEnable = cursor.getInt(
                        cursor.getColumnIndex("background_enabled")) == 1;
                if (backgroundEnable) {
                    points = new Point[2];
                    String pointAStr = cursor.getString(cursor.getColumnIndex("point_a"));
                    if (!TextUtils.isEmpty(pointAStr)) {
                        // A malformed value throws into the catch below. This slot then stays
                        // null, so the validity check discards the whole pair.
                        points[0] = parsePoint(pointAStr);
                    } else {
                        points[0] = CoordinateContract.PointColumns.defaultPointA;
                    }
                    String pointBStr = cursor.getString(cursor.getColumnIndex("point_b"));
                    if (!TextUtils.isEmpty(pointBStr)) {
                        points[1] = parsePoint(pointBStr);
                    } else {
                        points[1] = CoordinateContract.PointColumns.defaultPointB;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    UpSlideLog.logError("CoordinateUtil", "cursor close error!");
                }
            }
        }
        // This check also nulls the early-exit cases where points was never allocated, although it
        // is already null there.
        if (!isValidPoints(points)) {
            points = null;
        }
        return points;
    }

    /**
     * True only for an array of length two or more whose first two slots are both non-null. Any
     * further entries are not checked.
     */
    public static boolean isValidPoints(Point[] points) {
        if (points != null && points.length >= 2 && points[0] != null && points[1] != null) {
            return true;
        }
        return false;
    }

    private static String pointToString(Point point) {
        return point == null ? "null" :
                "[" + point.x + "," + point.y + "]";
    }

    public static String pointsToString(Point[] points) {
        if (points == null || points.length == 0) {
            return "point is null";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, length = points.length; i < length; i++) {
                // Entries are joined with no separator, so two points give
                // "point:0[1,2]point:1[3,4]".
                sb.append("point:" + i).append(pointToString(points[i]));
            }
            return sb.toString();
        }
    }

    /**
     * Drops the first and last characters and splits the rest on commas, so "[10,20]" gives
     * Point(10, 20). A value with no comma, or with parts that are not plain integers, throws an
     * exception.
     */
    private static Point parsePoint(String pointStr) {
        String[] splitStr = pointStr.substring(1, pointStr.length() - 1).split(",");
        int x = Integer.parseInt(splitStr[0]);
        int y = Integer.parseInt(splitStr[1]);
        return new Point(x, y);
    }

}
