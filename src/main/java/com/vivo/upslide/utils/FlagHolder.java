/*
 * Holds two process-wide boolean flags in static fields, each with a get/set pair: one plain
 * boolean and one AtomicBoolean, both starting false and not linked to each other.
 */
package com.vivo.upslide.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlagHolder {
    private static boolean enabled = false;
    private static AtomicBoolean atomicFlag = new AtomicBoolean(false);

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setAtomicFlag(boolean value) {
        atomicFlag.set(value);
    }

    public static boolean getAtomicFlag() {
        return atomicFlag.get();
    }
}
