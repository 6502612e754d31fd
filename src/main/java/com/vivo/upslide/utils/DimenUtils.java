/*
 * Computes and caches pixel sizes for the slide-up panel from dimension resources and the focused
 * display. loadDimens fills static base values once, and the single instance copies the portrait
 * set into per-orientation fields. onRotationChanged later switches between the portrait and
 * landscape sets. The setters for horizontal, full-screen, ignored-nav-bar, dock and split-screen
 * state change how the inset and width getters combine those values. Values that depend on the
 * display or navigation mode are recomputed on each call or on rotation, so callers should report
 * rotation and state changes before reading them.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideController;

/**
 * Utilities for dimension.
 */
public class DimenUtils {

    private static final String TAG = "DimenUtils";

    /**
     * Base sizes shared by the class, read from resources in loadDimens; the instance fields below
     * pick among them by orientation.
     */
    private static int contentHeight;
    private static int dragHeight;
    private static int recentsHeight;
    private static int landscapeRecentsHeight;
    private static int brightnessHeight;
    private static int recentsMarginTop;
    private static int volumeHeight;
    private static int switcherHeight;
    private static int recentsWidth;
    private static int landscapeDragHeight;
    private static int landscapeRecentsOffset;
    private static int landscapeBrightnessHeight;
    private static int landscapeVolumeHeight;
    private static int landscapeSwitcherHeight;
    private static int panelSwitcherMarginTop;
    private static int panelBrightnessMarginTop;
    private static int landscapeSwitcherMarginTop;
    private static int landscapeBrightnessMarginTop;
    private static int dividerHeight;
    private static int portraitTotalHeight;
    private static int switchersMarginTop;
    private static int fourItemWidth;
    private static int recentItemWidth;
    private static int homeIndicatorHeight;

    public static int shortcutGapTopV;
    public static int shortcutGapBottomV;
    public static int shortcutGapRightV;
    public static int shortcutGapLeftV;

    public static int shortcutGapTopNavbarV; //navigation bar mode
    public static int shortcutGapRightH;
    public static int shortcutGapBottomH;
    public static int shortcutGapLeftH;
    public static int shortcutGapTopH;
    public static int shortcutCenterLengthH;

    public static int shortcutGapTopNavbarV19_9; //navigation bar mode

    private static int collapsedHeight;
    private static int collapsedWidth;
    private static int collapsedHeadSize;

    public static int shortcutTitleSize;
    public static int shortcutTitleSize19_9;

    private static int contentPaddingTop;
    public static int handleHeight;
    public static int holeShortcutGapLeftH;
    public static int holeShortcutGapRightH;
    public static int holeShortcutGapTopExtra;
    private static int portraitHorizontalOffset;

    private static int landscapeExtraSpace;

    private static int fullHeight;


    /**
     * Orientation-dependent copies: the constructor fills them with portrait values and
     * onRotationChanged refills them from the portrait or the landscape set.
     */
    private int recentsAreaHeight;
    private int switcherAreaHeight;
    private int switcherMarginTopCopy;
    private int switcherAreaTop;
    private int brightnessAreaHeight;
    private int brightnessMarginTopCopy;
    private int volumeAreaHeight;
    private int dragHeightCopy;
    private int panelHeight;
    private int roundRadius;
    /**
     * Starts at -1 so getStatusBarHeight can tell that no size has been read yet and fall back to
     * its default.
     */
    private int statusBarHeight = -1;
    private int navBarSize;
    private int gestureAreaSize;
    private int rotation;
    private int outlineMargin;
    private int outlineMarginBottom;
    private int dockHeight;
    private int sideSlideOffset;
    private int sideSlideWidth;
    private int gestureArrowHeight;
    private int recentsMarginHeight;

    /**
     * When set, the bottom inset is the home indicator height and the navigation bar inset is 0,
     * whatever the navigation mode.
     */
    private boolean navBarIgnored = false;
    private boolean splitScreen;


    private boolean horizontal;
    private boolean fullScreen;

    private Context context;
    private DisplayUtils displayMetricsHelper;

    private static DimenUtils instance = null;
    private boolean dockedLeft;
    private boolean dockedRight;


    /**
     * displayMetricsHelper must be set before loadDimens, because loadDimens reads the short side
     * of the focused screen. sideSlideOffset and sideSlideWidth are not set here and stay 0 until
     * the first onRotationChanged call.
     */
    private DimenUtils(Context context) {
        this.context = context;
        displayMetricsHelper = DisplayUtils.getInstance(context);
        loadDimens();
        panelHeight = getContentHeight();
        dragHeightCopy = getDragHeight();
        switcherAreaHeight = getRemainingHeight();
        recentsAreaHeight = getRecentsHeight();
        brightnessAreaHeight = getBrightnessHeight();
        recentsMarginHeight = getRecentsMarginTop();
        volumeAreaHeight = getVolumeHeight();
        switcherAreaTop = getSwitcherHeight();
        switcherMarginTopCopy = getSwitcherMarginTop();
        brightnessMarginTopCopy = getBrightnessMarginTop();

        dockHeight = computeAvailableHeight();
    }

    /**
     * Keeps the context passed by the first caller; later calls return the same instance and
     * ignore their argument.
     */
    public static DimenUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (DimenUtils.class) {
                if (instance == null) {
                    instance = new DimenUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * Recomputed on every call: a radius of 0 from IrregularScreenUtils means there is none, and
     * the thumbnail resource radius is used instead.
     */
    public int getRoundRadius() {
        int defRadius = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_round_react_radius);
        roundRadius = IrregularScreenUtils.getDnRoundRadius();
        if (roundRadius == 0) {
            roundRadius = defRadius;
        }
        return roundRadius;
    }

    /**
     * Everything here is read once, so a later change in resources or display size is not picked
     * up. The derived totals depend on the lines above them being read first.
     */
    private void loadDimens() {
        Resources res = context.getResources();
        res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_switcher_bottom_margin_v);
        shortcutCenterLengthH = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_length_h);
        shortcutGapLeftV = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_left_v);
        shortcutGapTopV = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_top_v);
        shortcutGapTopNavbarV = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_top_navbar_v);
        shortcutGapRightV = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_right_v);
        shortcutGapBottomV = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_bottom_v);
        shortcutGapTopNavbarV19_9 = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_top_navbar_v_19_9);
        shortcutTitleSize = res.getDimensionPixelSize(R.dimen.vivo_shortcut_center_title_size);
        shortcutTitleSize19_9 = res.getDimensionPixelSize(R.dimen.vivo_shortcut_center_title_size_19_9);
        shortcutGapLeftH = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_left_h);
        shortcutGapTopH = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_top_h);
        shortcutGapRightH = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_right_h);
        shortcutGapBottomH = res.getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_center_gap_bottom_h);

        handleHeight = res.getDimensionPixelOffset(R.dimen.vivo_upslide_handle_height);
        switchersMarginTop = res.getDimensionPixelOffset(R.dimen.vivo_upslide_switchers_margin_top);

        dragHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_drag_height_v);
        recentsHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_recents_height_v);
        brightnessHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_brightness_height_v);
        volumeHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_volume_height_v);
        switcherHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_switcher_height_v);

        // Example: drag 60, recents 400, margin 20 and switcher 300 give a total of 780 px.
        portraitTotalHeight = dragHeight + recentsHeight + switchersMarginTop + switcherHeight;

        fullHeight = portraitTotalHeight;
        // Content is the total without the drag strip: 780 - 60 = 720 in the example above.
        contentHeight = fullHeight - dragHeight;
        // Centers the content across the short side: (1080 - 720) / 2 = 180 px on a 1080 px wide
        // screen.
        portraitHorizontalOffset = (getShortSide() - contentHeight) / 2;
        contentPaddingTop = res.getDimensionPixelSize(R.dimen.vivo_upslide_common_content_padding_top);
        recentItemWidth = res.getDimensionPixelSize(R.dimen.vivo_upslide_recent_item_width_v);
        // The landscape panel width is four recent items wide, for example 4 * 200 = 800 px.
        fourItemWidth = recentItemWidth * 4;
        homeIndicatorHeight = res.getDimensionPixelSize(R.dimen.vivo_home_indicator_height);
        panelSwitcherMarginTop = res.getDimensionPixelSize(R.dimen.panel_switcher_layout_margin_top_v);
        panelBrightnessMarginTop = res.getDimensionPixelSize(R.dimen.panel_brightness_layout_margin_top_v);

        landscapeDragHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_drag_height_h);
        landscapeRecentsHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_recents_fixed_height_h);
        landscapeBrightnessHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_brightness_height_h);
        landscapeVolumeHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_volume_height_h);
        landscapeSwitcherHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_fixed_switcher_height_h);
        recentsWidth = fourItemWidth;
        // Example: 800 - 60 = 740 px; getLandscapeRecentsOffset recomputes the same value from the
        // getters.
        landscapeRecentsOffset = recentsWidth - landscapeDragHeight;

        landscapeSwitcherMarginTop = res.getDimensionPixelSize(R.dimen.panel_switcher_layout_margin_top_h);
        landscapeBrightnessMarginTop = res.getDimensionPixelSize(R.dimen.panel_brightness_layout_margin_top_h);

        dividerHeight = res.getDimensionPixelSize(R.dimen.vivo_upslide_divider_height);

        outlineMargin = res.getDimensionPixelOffset(R.dimen.upslide_panel_outline_margin);
        outlineMarginBottom = res.getDimensionPixelOffset(R.dimen.upslide_panel_outline_margin_bottom);
        gestureArrowHeight = res.getDimensionPixelOffset(R.dimen.upslide_gesture_arrow_height);

        // Without the feature the size is 0, so every inset built from navBarSize is 0 as well.
        if (SystemFeatures.hasNavigationBar2()) {
            try {
                navBarSize = context.getResources().getDimensionPixelSize(R.dimen.navigation_bar_size);
            } catch (Exception e) {
                UpSlideLog.logDebug(TAG, "Getting nav bar size occurs an error!");
                // Fallback when the resource lookup throws: 42 dp converted with the current
                // density, for example 126 px at density 3.
                navBarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        42, context.getResources().getDisplayMetrics());
            }
        } else {
            navBarSize = 0;
        }
        gestureAreaSize = res.getDimensionPixelSize(R.dimen.upslide_gesture_area_size);

        collapsedHeadSize = res.getDimensionPixelSize(R.dimen.vivo_upslide_collapsed_head_size);

        // The collapsed head shares one size, with separate extras for the vertical and the
        // horizontal layout.
        collapsedHeight = collapsedHeadSize + res.getDimensionPixelSize(R.dimen.vivo_upslide_collapsed_extra_v);
        collapsedWidth = collapsedHeadSize + res.getDimensionPixelSize(R.dimen.vivo_upslide_collapsed_extra_h);

        holeShortcutGapLeftH = res.getDimensionPixelSize(R.dimen.vivo_upslide_holescreen_shortcut_center_gap_left_h);
        holeShortcutGapRightH = res.getDimensionPixelSize(R.dimen.vivo_upslide_holescreen_shortcut_center_gap_right_h);
        holeShortcutGapTopExtra = res.getDimensionPixelSize(R.dimen.vivo_upslide_holescreen_shortcut_center_gap_top_extra);
    }


    /**
     * Returns 3.0 when no context is set, so the dp-based helpers still give a value.
     */
    public float getDensity() {
        if (context == null) {
            return 3.0f;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The cast truncates: at density 2.75 this is 38.5, which becomes 38.
     */
    public int getDp14(){
        return (int) (getDensity() * 14);
    }

    private int getContentHeight() {
        return contentHeight;
    }

    private int getDragHeight() {
        return dragHeight;
    }

    /**
     * Content minus drag; with content 720 and drag 60 this is 660. The drag height is subtracted
     * a second time here, since contentHeight already excludes it.
     */
    private int getRemainingHeight() {
        return getContentHeight() - getDragHeight();
    }

    private int getRecentsHeight() {
        return recentsHeight;
    }

    private int getLandscapeRecentsHeight() {
        return landscapeRecentsHeight;
    }

    private int getBrightnessHeight() {
        return brightnessHeight;
    }

    private int getRecentsMarginTop() {
        return recentsMarginTop;
    }

    private int getVolumeHeight() {
        return volumeHeight;
    }

    private int getSwitcherHeight() {
        return switcherHeight;
    }

    private int getLandscapeRecentsWidth() {
        return recentsWidth;
    }

    private int getLandscapeDragHeight() {
        return landscapeDragHeight;
    }

    private int getLandscapeRecentsOffset() {
        return getLandscapeRecentsWidth() - getLandscapeDragHeight();
    }

    private int getLandscapeBrightnessHeight() {
        return landscapeBrightnessHeight;
    }

    private int getLandscapeExtra() {
        return landscapeExtraSpace;
    }

    private int getLandscapeVolumeHeight() {
        return landscapeVolumeHeight;
    }

    private int getLandscapeSwitcherHeight() {
        return landscapeSwitcherHeight;
    }

    private int getLandscapeSwitcherMarginTop() {
        return landscapeSwitcherMarginTop;
    }

    private int getSwitcherMarginTop() {
        return panelSwitcherMarginTop;
    }

    private int getLandscapeBrightnessMarginTop() {
        return landscapeBrightnessMarginTop;
    }

    private int getBrightnessMarginTop() {
        return panelBrightnessMarginTop;
    }

    /**
     * Horizontal mode uses the fixed top padding; otherwise it uses the centering offset computed
     * once in loadDimens.
     */
    public int getContentOffset() {
        if (horizontal) {
            return contentPaddingTop;
        } else {
            return portraitHorizontalOffset;
        }
    }

    public int getBottomBarHeight() {
        return getBottomInsetHeight();
    }

    public int getDisplayWidth() {
        return displayMetricsHelper.getFocusedScreenWidth();
    }

    public int getDisplayHeight() {
        return displayMetricsHelper.getFocusedScreenHeight();
    }

    /**
     * Uses the focused screen, so the result can change when focus moves to another display.
     */
    public int getShortSide() {
        return Math.min(displayMetricsHelper.getFocusedScreenWidth(),
                displayMetricsHelper.getFocusedScreenHeight());
    }

    public int getLongSide() {
        return Math.max(displayMetricsHelper.getFocusedScreenWidth(),
                displayMetricsHelper.getFocusedScreenHeight());
    }

    /**
     * Unlike the focused-screen getters, these always measure display 0.
     */
    public int getMinDisplaySize() {
        return Math.min(displayMetricsHelper.getScreenWidth(0),
                displayMetricsHelper.getScreenHeight(0));
    }

    public int getMaxDisplaySize() {
        return Math.max(displayMetricsHelper.getScreenWidth(0),
                displayMetricsHelper.getScreenHeight(0));
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public int getPanelWidth() {
        // The panel width is the drag-strip height of the current orientation.
        return dragHeightCopy;
    }

    public int getDockHeight() {
        return dockHeight;
    }

    /**
     * Display height minus the handle, the panel height, the bottom inset and the panel width.
     */
    private int computeAvailableHeight() {
        // Example in portrait: 2400 - 30 - 720 - 40 - 60 = 1550 px. The bottom inset is read at
        // call time, so the result depends on the navigation mode then.
        return getDisplayHeight() - handleHeight - getPanelHeight() -
                getBottomInsetHeight() - getPanelWidth();
    }

    /**
     * The landscape counterpart subtracts the same terms from the display width.
     */
    private int computeAvailableWidth() {
        return getDisplayWidth() - handleHeight - getPanelHeight()
                - getBottomInsetHeight() - getPanelWidth();
    }

    public int getSideSlideOffset() {
        return sideSlideOffset;
    }

    /**
     * Space left above the panel in portrait: the height without the panel total, the bottom inset
     * and the collapsed height. In gesture navigation the ear height is also subtracted.
     */
    private int computeSideSlideOffset() {
        return (int) (getDisplayHeight() - portraitTotalHeight - getBottomInsetHeight() -
                getCollapsedHeight() -
                (SideSlideController.getInstance(context).isGestureNavigation() ? IrregularScreenUtils.getEarHeightIfEar() : 0));
    }

    private int computeLandscapeSideSlideOffset() {
        // Uses the landscape recents offset and the collapsed width instead of the portrait total
        // and the collapsed height.
        return getDisplayWidth() - landscapeRecentsOffset - getBottomInsetHeight() - collapsedWidth;
    }

    public int getSwitcherAreaHeight() {
        return switcherAreaHeight;
    }

    /**
     * The value read here is a pixel size. On failure it keeps the last value read, and falls back
     * to 69 px when none was ever read.
     */
    public int getStatusBarHeight() {
        try {
            int resourceId =
                    context.getResources().getDimensionPixelSize(com.android.internal.R.dimen.status_bar_height);
            statusBarHeight = resourceId;
        } catch (Exception e) {
            UpSlideLog.logInfo(TAG, "get status bar height error! e = " + e);
        }
        return statusBarHeight > 0 ? statusBarHeight : 69;
    }

    /**
     * Nonzero only in standard gesture mode, with no dock on either side and the nav bar not
     * ignored. In that case it is the full navigation bar size.
     */
    public int getNavBarInset() {
        if (navBarIgnored) {
            return 0;
        }
        NavigationConfiguration navConf = NavigationConfiguration.getInstance(context);
        if ((dockedRight || dockedLeft) || !navConf.isGestureEnabled() || !navConf.isStandardMode()) {
            return 0;
        }
        return navBarSize;
    }

    public int getNavBarSize() {
        return navBarSize;
    }

    /**
     * Example: a nav inset of 0 plus an outline margin of 24 gives 24 px.
     */
    public int getBottomOffset() {
        return getNavBarInset() + outlineMarginBottom;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Adds 14 dp only in portrait with gesture navigation; 42 px extra at density 3.
     */
    public int getCollapsedHeight() {
        if (SideSlideController.getInstance(context).isGestureNavigation() && rotation == 0) {
            return (int) (collapsedHeight + getDp14());
        }
        return collapsedHeight;
    }
    public int getCollapsedWidth() {
        return collapsedWidth;
    }

    /**
     * Always 0 unless horizontal. In gesture navigation at rotation 0 it adds the ear height to
     * the width saved on rotation.
     */
    public int getSideSlideWidth() {
        if (horizontal) {
            if (SideSlideController.getInstance(context).isGestureNavigation() && rotation == 0) {
                return (int) (sideSlideWidth + IrregularScreenUtils.getEarHeightIfEar());
            }
            return sideSlideWidth;
        }

        return 0;
    }

    public int getCollapsedHeadSize() {
        return collapsedHeadSize;
    }

    public int getCollapsedHeightIfHorizontal() {
        if (horizontal) {
            return getCollapsedHeight();
        }

        return 0;
    }

    /**
     * Full screen takes the whole long side; otherwise the panel, drag strip, bottom inset and
     * side-slide width are added up.
     */
    public int getPanelTotalHeight() {
        if (isFullScreen()) {
            return getLongSide();
        }
        return getPanelHeight() + getPanelWidth() + getBottomInsetHeight()
                + getSideSlideWidth();
    }


    /**
     * Height reserved at the bottom: the navigation bar size in standard gesture mode,
     * otherwise the home indicator height.
     */
    public int getBottomInsetHeight() {
        if (navBarIgnored) {
            return IrregularScreenUtils.isIrregularScreen() ? homeIndicatorHeight : homeIndicatorHeight;
        }
        NavigationConfiguration navConf = NavigationConfiguration.getInstance(context);
        // In standard gesture mode the nav bar size is used, except under split screen with both
        // dock flags set, which falls back to the home indicator.
        if (navConf.isGestureEnabled() && navConf.isStandardMode()) {
            if (splitScreen && dockedRight && dockedLeft) {
                return homeIndicatorHeight;
            }
            return navBarSize;
        } else {
            return IrregularScreenUtils.isIrregularScreen() ? homeIndicatorHeight : homeIndicatorHeight;
        }

    }

    public int getOutlineMargin() {
        return outlineMargin;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setNavBarIgnored(boolean navBarIgnored) {
        this.navBarIgnored = navBarIgnored;
    }

    public void setDockState(boolean left, boolean right) {
        dockedLeft = left;
        dockedRight = right;
    }

    public void setSplitScreen(boolean splitScreen) {
        this.splitScreen = splitScreen;
    }

    /**
     * Rotation 0 loads the portrait set; every other value, 2 included, loads the landscape set.
     * The dock height and the side-slide offset are recomputed, so they use the inset state
     * current at this call.
     */
    public void onRotationChanged(int newRotation) {
        UpSlideLog.logInfo(TAG, "onRotationChanged, newRotation = " + newRotation);
        rotation = newRotation;
        if (newRotation == 0) {
            panelHeight = getContentHeight();
            dragHeightCopy = getDragHeight();
            switcherAreaHeight = getRemainingHeight();
            recentsAreaHeight = getRecentsHeight();
            brightnessAreaHeight = getBrightnessHeight();
            recentsMarginHeight = getRecentsMarginTop();
            volumeAreaHeight = getVolumeHeight();
            switcherAreaTop = getSwitcherHeight();
            switcherMarginTopCopy = getSwitcherMarginTop();
            brightnessMarginTopCopy = getBrightnessMarginTop();

            dockHeight = computeAvailableHeight();
            sideSlideOffset = computeSideSlideOffset();
            sideSlideWidth = getCollapsedHeight();
        } else {
            panelHeight = getLandscapeRecentsWidth();
            dragHeightCopy = getLandscapeDragHeight();
            switcherAreaHeight = getLandscapeRecentsOffset();
            recentsAreaHeight = getLandscapeRecentsHeight();
            brightnessAreaHeight = getLandscapeBrightnessHeight();
            recentsMarginHeight = getLandscapeExtra();
            volumeAreaHeight = getLandscapeVolumeHeight();
            switcherAreaTop = getLandscapeSwitcherHeight();
            switcherMarginTopCopy = getLandscapeSwitcherMarginTop();
            brightnessMarginTopCopy = getLandscapeBrightnessMarginTop();

            dockHeight = computeAvailableWidth();
            sideSlideOffset = computeLandscapeSideSlideOffset();
            sideSlideWidth = getCollapsedWidth();
        }
    }

    public int getRotation(){
        return rotation;
    }

    /**
     * Only quarter turns 1 and 3 count, so rotation 2 is not landscape here even though
     * onRotationChanged gave it the landscape sizes.
     */
    public boolean isLandscape() {
        return (rotation == 1) || (rotation == 3);
    }
}
