package com.vivo.upslide.shared.recents.model;

import android.graphics.Bitmap;
import android.window.TaskSnapshot;

/**
 * A task's screenshot during the home gesture (from android.window.TaskSnapshot).
 */
public class RecentsTarget {
    /** The screenshot, or null. */
    public final Bitmap allItems;

    public RecentsTarget(TaskSnapshot snapshot) {
        Bitmap bitmap = null;
        if (snapshot != null && snapshot.getHardwareBuffer() != null) {
            Bitmap hw = Bitmap.wrapHardwareBuffer(snapshot.getHardwareBuffer(),
                    snapshot.getColorSpace());
            bitmap = hw != null ? hw.copy(Bitmap.Config.ARGB_8888, false) : null;
        }
        allItems = bitmap;
    }
}
