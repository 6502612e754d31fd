/*
 * Filters an array of app targets down to those whose type equals a given value, keeping both the
 * full array and the filtered one, and finds a filtered target by its shape to return its bounds.
 */
package com.vivo.upslide.navigation.home;

import android.graphics.Rect;

import com.vivo.upslide.shared.system.AppTarget;

import java.util.ArrayList;
import java.util.List;

public class IconInfoGroup {
    public final AppTarget[] allItems;
    public final AppTarget[] itemsOfType;

    public IconInfoGroup(AppTarget[] iconInfo, int type) {
        List<AppTarget> list = new ArrayList<>();

        // A null input leaves itemsOfType empty while allItems stays null.
        if (iconInfo != null) {
            for (AppTarget info : iconInfo) {
                if (info.type == type) {
                    list.add(info);
                }
            }
        }

        allItems = iconInfo;
        itemsOfType = list.toArray(new AppTarget[list.size()]);
    }

    public AppTarget findByType(int shapeType) {
        for (AppTarget iconInfo : itemsOfType) {
            if (iconInfo.shape == shapeType) {
                return iconInfo;
            }
        }
        return null;
    }

    public Rect getBoundsByType(int shapeType) {
        AppTarget iconInfo = findByType(shapeType);
        // A match yields a new copy of its bounds, so callers may change it; with no match a fixed
        // 1080 by 2340 rect is returned instead of null.
        return iconInfo != null ? new Rect(iconInfo.bounds) : new Rect(0, 0, 1080, 2340);
    }
}
