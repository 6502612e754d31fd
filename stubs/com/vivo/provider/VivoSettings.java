package com.vivo.provider;

/**
 * Stand-in for the vendor ROM's settings names (com.vivo.provider.VivoSettings).
 */
public final class VivoSettings {

    private VivoSettings() {
    }

    public static final class System {
        /** Settings.System key: one-handed mode on (1) or off (0). */
        public static final String ONE_HAND = "one_hand";

        private System() {
        }
    }
}
