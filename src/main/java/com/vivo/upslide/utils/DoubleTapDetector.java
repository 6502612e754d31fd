package com.vivo.upslide.utils;

/**
 * Remembers a double press of the recents key, so that a layout animation running at that time
 * can act on it once it ends.
 */
public class DoubleTapDetector {
    private static final DoubleTapDetector sInstance = new DoubleTapDetector();

    private volatile boolean doublePressed;

    public static DoubleTapDetector getInstance() {
        return sInstance;
    }

    public void setDoublePressed(boolean doublePressed) {
        this.doublePressed = doublePressed;
    }

    /** True once for each double press. */
    public boolean isDetected() {
        boolean detected = doublePressed;
        doublePressed = false;
        return detected;
    }
}
