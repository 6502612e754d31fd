package com.vivo.upslide.qs;

/**
 * Panel-wide quick-settings state that the tile views consult.
 */
public class QsState {

    /** A scroll of the tile list is reported only while the quick-settings tip panel is shown. */
    public static boolean shouldNotifySwitcherSlide() {
        return QuickSettingsPanel.isAttached();
    }
}
