/*
 * Carries display-related system flags (status bar and home indicator darkness, the home indicator
 * state code, a CTS test flag) plus the fromUpSlide marker. copyFrom and reset cover only the
 * first four fields; fromUpSlide keeps whatever value it had, and toString does not print it.
 */
package com.vivo.upslide.recents;

public class SystemState {
    public boolean isStatusBarDark = false; //状态栏是否是深色模式
    public boolean isHomeIndicatorDark = false;  //home indicator是否是深色模式
    /**
     * Starts at -1, which toString renders as HOME_INDICATOR_AUTO.
     */
    public int homeIndicatorState = -1; //home indicator的状态
    public boolean isCtsTest = false;
    public boolean fromUpSlide = false; //由上滑服务发起

    /**
     * A null source resets the four shared fields to their defaults instead of copying.
     */
    public void copyFrom(SystemState other) {
        if (other == null) {
            reset();
            return;
        }
        isStatusBarDark = other.isStatusBarDark;
        isHomeIndicatorDark = other.isHomeIndicatorDark;
        homeIndicatorState = other.homeIndicatorState;
        isCtsTest = other.isCtsTest;
    }

    public void reset() {
        isStatusBarDark = false;
        isHomeIndicatorDark = false;
        homeIndicatorState = -1;
        isCtsTest = false;
    }

    @Override
    public String toString() {
        return "SystemState{" +
                "isStatusBarDark=" + isStatusBarDark +
                ", isHomeIndicatorDark=" + isHomeIndicatorDark +
                ", homeIndicatorState=" + describeHomeIndicatorState(homeIndicatorState) +
                ", isCtsTest=" + isCtsTest +
                '}';
    }

    /**
     * Maps the codes -1 to 4 to readable names for logging; any other value prints as "UNKNOWN".
     * For example, 2 gives "HOME_INDICATOR_DIM_DARK" and 7 gives "UNKNOWN".
     */
    private String describeHomeIndicatorState(int state) {
        switch (state) {
            case -1:
                return "HOME_INDICATOR_AUTO";
            case 0:
                return "HOME_INDICATOR_HIGHLIGHT_DARK";
            case 1:
                return "HOME_INDICATOR_HIGHLIGHT_LIGHT";
            case 2:
                return "HOME_INDICATOR_DIM_DARK";
            case 3:
                return "HOME_INDICATOR_DIM_LIGHT";
            case 4:
                return "HOME_INDICATOR_HIDDEN";
            default:
                return "UNKNOWN";
        }
    }
}
