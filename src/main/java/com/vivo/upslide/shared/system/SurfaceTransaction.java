package com.vivo.upslide.shared.system;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.SurfaceControl;

/**
 * Surface changes applied together (wraps SurfaceControl.Transaction).
 */
public class SurfaceTransaction {
    private final SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
    private final float[] tmpValues = new float[9];

    public SurfaceTransaction setLayer(SurfaceControl surface, int z) {
        transaction.setLayer(surface, z);
        return this;
    }

    public SurfaceTransaction show(SurfaceControl surface) {
        transaction.show(surface);
        return this;
    }

    public SurfaceTransaction setAlpha(SurfaceControl surface, float alpha) {
        transaction.setAlpha(surface, alpha);
        return this;
    }

    public SurfaceTransaction setMatrix(SurfaceControl surface, Matrix matrix) {
        transaction.setMatrix(surface, matrix, tmpValues);
        return this;
    }

    public SurfaceTransaction setWindowCrop(SurfaceControl surface, Rect crop) {
        transaction.setWindowCrop(surface, crop);
        return this;
    }

    public SurfaceTransaction setCornerRadius(SurfaceControl surface, float radius) {
        transaction.setCornerRadius(surface, radius);
        return this;
    }

    public SurfaceTransaction setEarlyWakeup() {
        transaction.setEarlyWakeupStart();
        transaction.setEarlyWakeupEnd();
        return this;
    }

    public void apply() {
        transaction.apply();
    }

    public void close() {
        transaction.close();
    }
}
