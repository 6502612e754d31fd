/*
 * Holds process-wide indicator state in static fields and answers whether a key's flag is
 * disabled. It combines a stored flag mask with keyguard, game and app modes read from a
 * SystemBarState. flagForKey turns key names into the flags those checks take. The mode checks
 * compare whole values, while the stored mask is tested bit by bit. Until setSystemUiState gets a
 * non-null state, only the mask counts.
 */
package com.vivo.upslide.navigation.homeindicator;

import com.vivo.upslide.utils.SystemBarState;
import com.vivo.upslide.utils.UpSlideLog;

public class IndicatorState {
    private static SystemBarState sSystemUiState;
    /**
     * Starts at 10, the same value getVisStateForState gives for any state other than 4 or 5.
     */
    private static int sIndicatorVisState = 0x0000000a;
    private static int sIndicatorState = -1;
    private static int sDisabledFlags = 0;

    public static void setSystemUiState(SystemBarState state) {
        sSystemUiState = state;
    }

    public static void setIndicatorVisState(int vis) {
        UpSlideLog.logInfo("IndicatorState", "setIndicatorVisState: mIndicatorVisState= " + sIndicatorVisState + ", state= " + vis);
        // The argument is a state: it is stored raw and the visibility is derived from it. Passing
        // 4 gives state 4 and visibility 20, and passing 0 gives visibility 10. The log shows the
        // previous visibility.
        sIndicatorState = vis;
        sIndicatorVisState = getVisStateForState(sIndicatorState);
    }

    public static int getVisStateForState(int state) {
        int result = 10;
        if (4 == state || 5 == state) {
            result = 20;
        }
        return result;
    }

    public static int getIndicatorVisState() {
        return sIndicatorVisState;
    }

    public static int getIndicatorState() {
        return sIndicatorState;
    }

    public static void setDisabledFlags(int flags) {
        sDisabledFlags = flags;
        onDisabledFlagsChanged();
    }

    public static int getDisabledFlags() {
        return sDisabledFlags;
    }

    /**
     * Empty hook, so setDisabledFlags only stores the mask.
     */
    private static void onDisabledFlagsChanged() {
    }

    /**
     * With the keyguard locked but not secure, the flag for "recent" is disabled even with an
     * empty mask. Flag 0, returned for unknown keys, is disabled whenever app mode is on.
     */
    public static boolean isIndicatorDisabled(int disabledFlag) {
        return isDisabledByGameMode(disabledFlag) || isDisabledByKeyguard(disabledFlag) || isDisabledByAppMode(disabledFlag) || (sDisabledFlags & disabledFlag) != 0;
    }

    private static boolean isDisabledByKeyguard(int disabledFlag) {
        boolean result = false;
        if (sSystemUiState != null && sSystemUiState.isKeyguardLocked()) {
            UpSlideLog.logInfo("IndicatorState", "isKeyguardLocked: disabledFlags= " + Integer.toHexString(disabledFlag));
            result = 0x02000000 == disabledFlag || 0x04000000 == disabledFlag || (0x01000000 == disabledFlag &&
                    !sSystemUiState.isKeyguardSecure());
        }
        return result;
    }

    private static boolean isDisabledByGameMode(int disabledFlag) {
        boolean result = false;
        if (sSystemUiState != null && sSystemUiState.isGameModeOn()) {
            UpSlideLog.logInfo("IndicatorState", "disabledByGameMode");
            if (0x02000000 == disabledFlag || 0x04000000 == disabledFlag) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isDisabledByAppMode(int disabledFlag) {
        // In app mode every flag except the two flagForKey gives to back and home counts as
        // disabled.
        return sSystemUiState != null && sSystemUiState.isAppModeOn() && 0x00200000 != disabledFlag && 0x00400000 != disabledFlag;
    }

    public static boolean isDisabledFlagSet(int disabledFlag) {
        boolean result = false;
        if (UpSlideLog.logCtrlEnabled) {
            UpSlideLog.logInfo("IndicatorState", "isIndicatorVisible: state= " + sIndicatorVisState + ", disabledFlags= " + Integer.toHexString(disabledFlag) + ", mDisabledFlags= " + Integer.toHexString(sDisabledFlags));
        }
        result = (sDisabledFlags & disabledFlag) != 0;
        return result;
    }

    public static int flagForKey(final String key) {
        int result = 0;
        // Comparing the literal first means a null key falls through to 0 without throwing.
        if ("back".equals(key)) {
            result = 0x00400000;
        } else if ("home".equals(key)) {
            result = 0x00200000;
        } else if ("recent".equals(key)) {
            result = 0x01000000;
        }
        return result;
    }
}
