package com.vivo.upslide.recents.model;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.window.TaskSnapshot;

/**
 * A task's thumbnail: the snapshot bitmap with the insets, orientation and windowing mode it was
 * taken in. A generated one (RecentsImpl) holds a screenshot instead of a system snapshot.
 */
public class ThumbnailData {

    public Bitmap thumbnail;
    /** Shown once in place of thumbnail by TaskThumbnailView, then dropped. */
    public Bitmap pendingBitmap;
    public Bitmap blurredThumbnail;
    /** Configuration.ORIENTATION_*; 0 leaves the bitmap's aspect to decide. */
    public int orientation;
    public int windowingMode;
    public Rect insets = new Rect();
    public boolean isGenerated;
    /** A full-resolution snapshot of the task. */
    public boolean isComplete;
    /** Replaced by a newer snapshot after it was first loaded. */
    public boolean isUpdated;

    public ThumbnailData() {
    }

    public ThumbnailData(TaskSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        if (snapshot.getHardwareBuffer() != null) {
            Bitmap hw = Bitmap.wrapHardwareBuffer(snapshot.getHardwareBuffer(),
                    snapshot.getColorSpace());
            // A software copy, so it can be cropped, blurred and drawn through a shader.
            thumbnail = hw != null ? hw.copy(Bitmap.Config.ARGB_8888, false) : null;
        }
        insets.set(snapshot.getContentInsets());
        orientation = snapshot.getOrientation();
        windowingMode = snapshot.getWindowingMode();
        isComplete = thumbnail != null && !snapshot.isLowResolution();
    }

    /** The bitmap covers the whole task window (a fullscreen task), insets included. */
    public boolean isMatchParent() {
        return windowingMode == 0 || windowingMode == 1;
    }

    /** No orientation was recorded, so the bitmap's aspect tells it. */
    public boolean isOrientationFromBitmap() {
        return orientation == 0;
    }

    public void release() {
        pendingBitmap = null;
        blurredThumbnail = null;
    }

    @Override
    public String toString() {
        return "ThumbnailData{thumbnail=" + thumbnail + ", orientation=" + orientation
                + ", windowingMode=" + windowingMode + ", insets=" + insets
                + ", isGenerated=" + isGenerated + ", isComplete=" + isComplete + "}";
    }
}
