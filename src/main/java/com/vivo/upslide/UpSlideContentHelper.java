/*
 * Builds and drives the swipe-up panel's content area. A LinearLayout root holds a zero-size
 * spacer, an optional shortcut center with its handle bar, and a common content view, while a
 * divider and a collapsed header sit on the outer frame. Each rotation picks one of three
 * arrangements (portrait, left-side landscape, reversed landscape), which resize the children
 * through one reused LayoutParams object per view and then snap to the open or collapsed look.
 * Expanding and collapsing are 300 ms AnimatorSets driven by the same per-frame setters those
 * snapshot methods use. Bus events, host lifecycle calls and the guide managers feed in setting
 * changes, deferred work, analytics reports and first-use tips.
 */
package com.vivo.upslide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.plugin.UpSlidePluginManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.icon_recents.IconRecentsDummyView;
import com.vivo.upslide.recents.icon_recents.IconRecentsScrollView;
import com.vivo.upslide.shortcuts.NewGuideManager;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.shortcuts.event.MoreShortcutEvent;
import com.vivo.upslide.shortcuts.event.ShortCutSettingChangedEvent;
import com.vivo.upslide.shortcuts.ui.ShortcutCenterLayout;
import com.vivo.upslide.shortcuts.ui.VerticalTextView;
import com.vivo.upslide.ui.AlphaOptimizeImageView;
import com.vivo.upslide.ui.CommonContentLayout;
import com.vivo.upslide.ui.HandleLayout;
import com.vivo.upslide.ui.UpSlideContentRootLayout;
import com.vivo.upslide.utils.AnimInterpolators;
import com.vivo.upslide.utils.ColorUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.IrregularScreenUtils;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.ViewHitTester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the icon-moving listener for the common content and as host for both the shortcut
 * center and the handle bar, so callbacks such as onSettingsClick and onDragClick arrive here.
 */
public class UpSlideContentHelper implements IconRecentsScrollView.OnIconMovingListener, ShortcutCenterLayout.Host,
        HandleLayout.Host {
    private static final String TAG = "UpSlideContentHelper";
    private Context context;
    private UpSlideHelper host;
    private FrameLayout rootContainer;
    private AlphaOptimizeImageView backgroundImage;
    private UpSlideContentRootLayout contentRoot;
    private View spacerView;
    private ShortcutCenterLayout shortcutCenter;
    private View header;
    private View collapseButton;
    private FrameLayout shortcutsContainer;
    private View divider;
    private View collapsedHeader;
    private VerticalTextView collapsedTitle;
    private View dividerRight;
    private View dividerLeft;
    private ImageButton collapseArrow;
    private ImageButton collapsedSettingButton;
    private TextView titleView;
    private View settingButton;
    private View settingNewDot;
    private HandleLayout handleLayout;
    private CommonContentLayout commonContent;
    /**
     * Side the switchers sit on in the common content. It is loaded from its own preference file,
     * changed by settingId 2 events, and reported as 0 for left and 1 for right.
     */
    private boolean switchersOnLeft;
    /**
     * LayoutParams owned by the shortcut center. Portrait sets width to MATCH_PARENT and height to
     * the dock height, and the two horizontal arrangements swap them. Each pass rewrites both
     * sides before reassigning the object to the view.
     */
    private LinearLayout.LayoutParams zeroHeightParams;
    /**
     * LayoutParams owned by commonContent. Its margin reserves the bottom bar height on the side
     * facing the bar: bottom in portrait, right in left-side landscape, left in reversed
     * landscape. relayoutIfNeeded reads its bottomMargin.
     */
    private LinearLayout.LayoutParams wrapParams;
    /**
     * LayoutParams owned by handleLayout. Sharing one params object between views would make them
     * resize together, so each of these three belongs to a single view.
     */
    private LinearLayout.LayoutParams matchWrapParams;
    private SharedPreferences switcherPrefs;
    /**
     * Last Surface rotation constant applied. It starts at 0, so buildViews lays everything out as
     * portrait before the first onRotationChanged call.
     */
    private int rotation;
    /**
     * One Rect reused by setClipRange on every animation frame instead of allocating a new one per
     * frame.
     */
    private Rect clipRect = new Rect();
    private ShortcutCenterSettings shortcutSwitch;
    private DimenUtils settings;
    private float halfProgress;
    private LayoutInflater inflater;
    /**
     * Whether the shortcut-center views (center, handle, divider, collapsed header) are built.
     * This differs from shortcutSwitch.isExpanded(), which says whether that center is open or
     * collapsed. Most layout, state and guide methods return early when this is false.
     */
    private boolean expanded;
    private boolean animating;
    private NavigationConfiguration navigationHelper;
    private SharedPreferences defaultPrefs;
    /**
     * Holds a deferred change of the field above while the host is not in view state 4. Only the
     * latest change is kept, and it runs once in onHostResumed.
     */
    private Runnable pendingRunnable;
    /**
     * Header top padding from the last portrait layout, including the hole-screen extra. The
     * portrait collapse also uses it as the distance the header rises.
     */
    private int contentOffset;
    /**
     * Screen positions captured in cacheLocations when the host pauses. The hit-test methods
     * compare touch points against these snapshots, not against live positions.
     */
    private int[] spacerLocation = new int[2];
    private int[] handleLocation = new int[2];
    private int[] shortcutCenterLocation = new int[2];
    private int[] commonLocation = new int[2];
    private int[] containerLocation = new int[2];
    /**
     * The expand or collapse set started most recently. Each new animation replaces it, and
     * onRotationChanged cancels it.
     */
    private AnimatorSet runningAnimator;
    private boolean secondaryFlag = false;
    private boolean primaryFlag = false;
    /**
     * In-memory copy of the new_shortcut_guide_icon_showed preference. While it is false, the
     * guide icon in the shortcut center and the new dot on the collapsed settings button are
     * visible.
     */
    private boolean newShortcutGuideShown = false;
    /**
     * When true, updateBackgroundVisibility hides the background image.
     */
    private boolean guideHidden;
    private boolean wholeTheme;
    private String currentPackage;
    private String currentActivity;
    private UpSlidePluginManager guideController;
    private int lastOrientation = -1;
    private NewGuideManager shortcutGuideManager;

    /**
     * Only gathers singletons and helpers; no view exists until attachToBus. wholeTheme is true
     * when the system setting theme_style equals "whole", and "general" is the default when the
     * setting is absent.
     */
    public UpSlideContentHelper(Context context, UpSlideHelper host) {
        this.context = context;
        this.host = host;
        this.settings = DimenUtils.getInstance(this.context);
        this.navigationHelper = NavigationConfiguration.getInstance(this.context);
        this.inflater = LayoutInflater.from(this.context);
        this.halfProgress = AnimInterpolators.DECELERATE_QUINT.getInterpolation(0.5f);
        this.shortcutSwitch = ShortcutCenterSettings.getInstance(this.context);
        this.guideController = new UpSlidePluginManager(this, this.context);
        this.shortcutGuideManager = NewGuideManager.getInstance(this.context);
        this.wholeTheme = "whole".equals(SettingsUtils.SystemSettings.getString(this.context, "theme_style",
                "general"));
    }

    /**
     * Registers for bus events, then loads preferences before building views, because the build
     * reads switchersOnLeft and expanded, which loadPreferences sets.
     */
    public void attachToBus() {
        EventBus.getDefault().register(this);
        loadPreferences();
        buildViews();
    }

    private void loadPreferences() {
        // The file name and the key are the same string. The default true places the switchers on
        // the left.
        switcherPrefs = context.getSharedPreferences("swither_on_left", Context.MODE_PRIVATE);
        switchersOnLeft = switcherPrefs.getBoolean("swither_on_left", true);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        expanded = defaultPrefs.getBoolean("full_screen", true);
        // The stored full_screen value only seeds the shortcut-center setting when none exists
        // yet. For example, a first run with full_screen false starts with the center collapsed.
        if (!shortcutSwitch.hasExpandedSetting()) {
            shortcutSwitch.initExpanded(expanded);
        }
        // The shortcut-center views are therefore built on attach, and whether the center opens is
        // left to shortcutSwitch.isExpanded(), which also sets the dimension helper's full-screen
        // flag.
        expanded = true;
        settings.setFullScreen(shortcutSwitch.isExpanded());
        settings.setHorizontal(expanded);
    }

    /**
     * Builds the tree in a fixed order: the spacer takes index 0 of contentRoot,
     * rebuildShortcutCenter inserts the center at 1 and the handle at 2, and commonContent is
     * appended last. The divider and collapsed header are added to rootContainer after
     * contentRoot, so they draw above it.
     */
    private void buildViews() {
        rootContainer = new FrameLayout(context);
        // Forces LTR on the outer frame, so absolute positions such as the collapsed header's
        // translationX don't flip under an RTL locale. Only the reversed arrangement switches
        // contentRoot to RTL.
        rootContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // 背景，只存在于大部分竖屏的情况下
        if ("nex_rom_9_1".equals("rom_9_2") && !wholeTheme) {
            backgroundImage = new AlphaOptimizeImageView(context);
            FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            backgroundParams.gravity = Gravity.TOP;

            backgroundImage.setLayoutParams(backgroundParams);
            backgroundImage.setBackgroundResource(R.drawable.nex_9_1_backround);
            rootContainer.addView(backgroundImage);
        }

        // 常规内容页根布局
        contentRoot = new UpSlideContentRootLayout(context);
        contentRoot.setLayoutParams(new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootContainer.addView(contentRoot);

        // rebuildShortcutCenter later calls addView with index 1, and that call needs at least one
        // child to be present already. This spacer is that child, and isPointInSpacer also
        // hit-tests it.
        spacerView = new View(context);
        ViewGroup.LayoutParams spacerParams
                = new ViewGroup.LayoutParams(0, 0);
        spacerView.setLayoutParams(spacerParams);
        contentRoot.addView(spacerView);

        rebuildShortcutCenter();

        commonContent = (CommonContentLayout)inflater.inflate(
                R.layout.vivo_upslide_common_content, null);
        commonContent.setSwitchersPositionLeft(switchersOnLeft);
        commonContent.setOnIconMovingListener(this);
        // Transparent shadow colors and a zero Z keep commonContent from casting a shadow. The
        // animations raise its Z to 2 so it draws above the shortcut center (Z 1) while sliding,
        // then reset it to 0.
        commonContent.setOutlineSpotShadowColor(Color.TRANSPARENT);
        commonContent.setOutlineAmbientShadowColor(Color.TRANSPARENT);
        commonContent.setTranslationZ(0);
        commonContent.setBackgroundColor(ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background)));
        // rotation is still 0 at this point, so this applies the portrait content layout and
        // padding.
        layoutContent();
        contentRoot.addView(commonContent);
    }

    /**
     * With show true, the stored flag and the field are reset to false, so the guide icon and the
     * settings new dot become visible. With show false, both are hidden and the guide is recorded
     * as shown, but only when that hasn't happened yet and the shortcut center exists.
     */
    public void updateNewShortcutGuide(boolean show) {
        if (show) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            newShortcutGuideShown = sp.getBoolean("new_shortcut_guide_icon_showed", false);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("new_shortcut_guide_icon_showed", false);
            editor.apply();
            newShortcutGuideShown = false;
            if (shortcutCenter != null) {
                shortcutCenter.setNewShortcutGuideIconVisibility(!newShortcutGuideShown);
            }

            if (settingNewDot != null) {
                settingNewDot.setVisibility((newShortcutGuideShown ? View.GONE : View.VISIBLE));
            }
        } else {
            if (!newShortcutGuideShown && shortcutCenter != null) {
                shortcutCenter.setNewShortcutGuideIconVisibility(false);
                settingNewDot.setVisibility(View.GONE);
                markNewShortcutGuideShown();
            }
        }
    }

    public void setHostOverlay(boolean overlay) {
        if (host != null) {
            if (overlay) {
                host.setTransparentShown(false);
            } else {
                host.hideTransparentView();
            }
        }
    }

    /**
     * Opens or closes with animation in the direction the caller gives. Unlike
     * switchShortcutCenter, it neither stops the shortcut plugin nor dismisses guides.
     */
    public void toggleShortcutCenter(boolean expand) {
        if (expand) {
            animateExpand(null);
        } else {
            animateCollapse(null);
        }
    }

    public void postToHost(Runnable runnable) {
        host.postToStatusBar(runnable);
    }

    public void startHostActivity(Intent intent) {
        host.dispatchIntent(intent);
    }

    public ViewGroup getRootView() {
        return rootContainer;
    }

    /**
     * Reapplies the whole arrangement for a rotation. Any running animation is cancelled first.
     * AnimatorSet.cancel also fires onAnimationEnd, so an interrupted expand still commits its
     * open state before the snapshot methods below read it. ROTATION_270 uses the left-side
     * arrangement when shouldPreventAccident() is true and the reversed one otherwise.
     */
    public void onRotationChanged(int newRotation) {
        UpSlideLog.logInfo(TAG, "onRotationChanged: " + rotation + " -> " + newRotation);
        rotation = newRotation;

        if (isAnimating()) {
            runningAnimator.cancel();
        }

        // These two params objects belong to views that only exist when expanded, so they are
        // created only then. They must exist before the apply methods mutate them.
        if (expanded) {
            ensureZeroHeightParams();
            ensureMatchWrapParams();
        }
        // commonContent always exists, so its params are ensured in every state.
        ensureWrapParams();
        switch (newRotation) {
            case Surface.ROTATION_0:
                applyPortraitOrientation();
                break;
            case Surface.ROTATION_90:
                applyLandscapeOrientation();
                break;
            case Surface.ROTATION_180:
                applyPortraitOrientation();
                break;
            case Surface.ROTATION_270:
                if (navigationHelper.shouldPreventAccident()) {
                    applyLandscapeOrientation();
                } else {
                    applyReverseOrientation();
                }
                break;
        }
        updateBackgroundVisibility();
        // The handle arrow and the guide flag are updated only when those views are built.
        if (expanded) {
            handleLayout.updateArrowIcon(rotation);
            guideController.setShortcutFlag(rotation, navigationHelper.shouldPreventAccident());
        }
        commonContent.updatePadding(rotation);
    }

    private void ensureZeroHeightParams() {
        if (zeroHeightParams == null) {
            zeroHeightParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
        }
    }

    private void ensureMatchWrapParams() {
        if (matchWrapParams == null) {
            matchWrapParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private void ensureWrapParams() {
        if (wrapParams == null) {
            wrapParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Writes both dimensions into the params and reassigns them to the view, which makes the view
     * lay out again with the new size.
     */
    private static void setSize(View v, ViewGroup.LayoutParams params, int width, int height) {
        params.width = width;
        params.height = height;
        v.setLayoutParams(params);
    }

    private static void setViewPadding(View v, int l, int t, int r, int b) {
        v.setPadding(l, t, r, b);
    }

    private static void setMarginsOf(LinearLayout.MarginLayoutParams params, int l, int t, int r, int b) {
        params.setMargins(l, t, r, b);
    }

    /**
     * When isHoleScreen() is true the extra gap is added to the portrait top gap. For example, 40
     * + 30 = 70 is stored in contentOffset and used as the header's top padding here and as its
     * upward travel when collapsed.
     */
    private void applyPortraitLayout() {
        int textSize = DimenUtils.shortcutTitleSize;
        int contentOffset = DimenUtils.shortcutGapTopV;
        if (IrregularScreenUtils.isHoleScreen()) {
            contentOffset += DimenUtils.holeShortcutGapTopExtra;
        }
        this.contentOffset = contentOffset;

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        updateTitleMargins();

        setViewPadding(shortcutsContainer, DimenUtils.shortcutGapLeftV, 0,
                DimenUtils.shortcutGapRightV, DimenUtils.shortcutGapBottomV);
        setViewPadding(header, DimenUtils.shortcutGapLeftV, contentOffset,
                DimenUtils.shortcutGapRightV, 0);

        // In a vertical root, the dock height becomes the shortcut center's height.
        setSize(shortcutCenter, zeroHeightParams, LinearLayout.LayoutParams.MATCH_PARENT, settings.getDockHeight());
    }

    /**
     * Same steps as portrait, but with the horizontal gaps. On hole screens the left gap is
     * replaced rather than increased. The dock height becomes the width because the root is
     * horizontal. contentOffset keeps its last portrait value.
     */
    private void applyLandscapeLayout() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.shortcutTitleSize);

        int leftFullGap = DimenUtils.shortcutGapLeftH;
        if (IrregularScreenUtils.isHoleScreen()) {
            leftFullGap = DimenUtils.holeShortcutGapLeftH;
        }

        updateTitleMargins();

        setViewPadding(shortcutsContainer, leftFullGap, 0,
                DimenUtils.shortcutGapRightH, DimenUtils.shortcutGapBottomH);
        setViewPadding(header, leftFullGap, DimenUtils.shortcutGapTopH,
                DimenUtils.shortcutGapRightH, 0);
        setSize(shortcutCenter, zeroHeightParams, settings.getDockHeight(),
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Mirrors applyLandscapeLayout. The left padding takes the right-gap constant, and the right
     * padding takes the left-gap constant or the hole right gap.
     */
    private void applyReverseLandscapeLayout() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.shortcutTitleSize);

        int leftFullGap = DimenUtils.shortcutGapRightH;
        int rightFullGap = DimenUtils.shortcutGapLeftH;
        if (IrregularScreenUtils.isHoleScreen()) {
            rightFullGap = DimenUtils.holeShortcutGapRightH;
        }

        updateTitleMargins();

        setViewPadding(shortcutsContainer, leftFullGap, 0,
                rightFullGap, DimenUtils.shortcutGapBottomH);
        setViewPadding(header, leftFullGap, DimenUtils.shortcutGapTopH,
                rightFullGap, 0);
        setSize(shortcutCenter, zeroHeightParams, settings.getDockHeight(),
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Vertical margins are 11dp with gesture navigation in portrait and 4dp otherwise, scaled by
     * density. At density 3.0 that gives 33px or 12px; at 2.75 the cast truncates 30.25 to 30px.
     * Params that are still null are left alone.
     */
    private void updateTitleMargins() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        final float density = context.getResources().getDisplayMetrics().density;
        if (p != null) {
            if (SideSlideController.getInstance(context).isGestureNavigation() && isPortraitOrientation()) {
                p.setMargins(0, (int) (11 * density), 0, (int) (11 * density));
            } else {
                p.setMargins(0, (int) (4 * density), 0, (int) (4 * density));
            }
            titleView.setLayoutParams(p);
        }
    }

    /**
     * Portrait gives the handle the full width and handleHeight as its height. The two horizontal
     * variants below swap these, so handleHeight becomes the width.
     */
    private void layoutHandlePortrait() {
        setSize(handleLayout, matchWrapParams, LinearLayout.LayoutParams.MATCH_PARENT,
                DimenUtils.handleHeight);
    }

    private void layoutHandleLandscape() {
        setSize(handleLayout, matchWrapParams, DimenUtils.handleHeight,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void layoutHandleReverse() {
        setSize(handleLayout, matchWrapParams, DimenUtils.handleHeight,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * The panel height sets the content height, and the bottom margin reserves the bottom bar
     * below it. relayoutIfNeeded later compares that margin with the current bar height.
     */
    private void layoutContentPortrait() {
        setViewPadding(commonContent, 0, 0, 0, 0);
        setMarginsOf(wrapParams, 0, 0, 0, settings.getBottomBarHeight());
        setSize(commonContent, wrapParams, LinearLayout.LayoutParams.MATCH_PARENT, settings.getPanelHeight());
    }

    /**
     * In the horizontal root the panel height is used as the width and the bar margin moves to the
     * right. The top padding keeps the content below getContentOffset().
     */
    private void layoutContentLandscape() {
        // Reached at ROTATION_270 only when shouldPreventAccident() routes that rotation here. On
        // irregular screens the right padding is the ear height minus the bar height, for example
        // 80 − 48 = 32.
        if (IrregularScreenUtils.isIrregularScreen() && rotation == Surface.ROTATION_270) {
            setViewPadding(commonContent, 0, settings.getContentOffset(),
                    IrregularScreenUtils.getEarHeightIfEar() - settings.getBottomBarHeight(), 0);
        } else {
            setViewPadding(commonContent, 0, settings.getContentOffset(), 0, 0);
        }

        setMarginsOf(wrapParams, 0, 0, settings.getBottomBarHeight(), 0);
        setSize(commonContent, wrapParams, settings.getPanelHeight(), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Same as the landscape content layout, except that the bar margin is on the left.
     */
    private void layoutContentReverse() {
        setViewPadding(commonContent, 0, settings.getContentOffset(), 0, 0);
        setMarginsOf(wrapParams, settings.getBottomBarHeight(), 0, 0, 0);
        setSize(commonContent, wrapParams, settings.getPanelHeight(), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets the portrait views straight to the end look of an expand or collapse without animating,
     * with values that match the animation end points. The collapse button sits at 0 or 180
     * degrees depending on navigation mode, and the title scale is 0.6 when collapsed.
     */
    private void showPortraitState() {
        if (expanded) {
            // This local shadows the field. The outer check asks whether the views exist; this one
            // asks whether the center is open.
            boolean expanded = shortcutSwitch.isExpanded();
            header.setAlpha(1f);
            header.setClipBounds(null);
            handleLayout.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            handleLayout.setAlpha(expanded ? 1f : 0f);
            divider.setVisibility(expanded ? View.GONE : View.VISIBLE);
            divider.setAlpha(expanded ? 0f : 1f);
            collapsedHeader.setVisibility(View.GONE);
            shortcutsContainer.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            shortcutsContainer.setAlpha(expanded ? 1f : 0f);
            if (SideSlideController.getInstance(context).isGestureNavigation()) {
                collapseButton.setRotation(expanded ? 180 : 0);
            } else {
                collapseButton.setRotation(expanded ? 0 : 180);
            }

            scaleTitle(expanded ? 1 : 0.6f);
            setDividerTranslationY(SideSlideController.getInstance(context).isGestureNavigation()
                    ? IrregularScreenUtils.getEarHeightIfEar() + settings.getDp14() : 0);
            // When collapsed this equals the -contentTravel that the collapse animation reaches at
            // progress 1. For example, contentOffset 70 and ear height 30 under gesture navigation
            // give -40.
            float translationY = expanded ? 0 : -contentOffset + (SideSlideController.getInstance(context).isGestureNavigation() ? IrregularScreenUtils.getEarHeightIfEar() : 0);
            translateHeaderY(translationY);
            setHorizontalOffset(0, false);
            setVerticalOffset(expanded ? 0 : settings.getSideSlideOffset(), false);
            if (backgroundImage != null) {
                backgroundImage.setAlpha(expanded ? 1f : 0f);
            }
        }
    }

    /**
     * Left-side arrangement. When collapsed, the header is hidden by alpha and the collapsed
     * header shows at translationX 0 with its right divider and the arrow at 90 degrees, matching
     * where the collapse animation ends.
     */
    private void showLandscapeState() {
        if (expanded) {
            boolean expanded = shortcutSwitch.isExpanded();
            scaleTitle(expanded ? 1 : 0.6f);
            header.setAlpha(expanded ? 1f : 0f);
            handleLayout.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            handleLayout.setAlpha(expanded ? 1f : 0f);
            divider.setVisibility(View.GONE);
            collapsedHeader.setVisibility(expanded ? View.GONE : View.VISIBLE);
            shortcutsContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
            shortcutsContainer.setAlpha(expanded ? 1f : 0f);
            if (!expanded) {
                collapsedHeader.setAlpha(1f);
                dividerLeft.setVisibility(View.GONE);
                dividerRight.setVisibility(View.VISIBLE);
                collapseArrow.setRotation(90f);
                setCollapsedTranslationX(0f);
            }
            translateHeaderY(0);
            setVerticalOffset(0, false);
            setHorizontalOffset(expanded ? 0 : settings.getSideSlideOffset(), false);
            setCollapseRotation(-90);
        }
    }

    /**
     * Reversed arrangement. When collapsed, the collapsed header sits at the right edge with its
     * left divider and the arrow at -90 degrees, and the side offset is negated.
     */
    private void showReverseState() {
        if (expanded) {
            boolean expanded = shortcutSwitch.isExpanded();
            scaleTitle(expanded ? 1 : 0.6f);
            header.setAlpha(expanded ? 1f : 0f);
            handleLayout.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            handleLayout.setAlpha(expanded ? 1f : 0f);
            divider.setVisibility(View.GONE);
            collapsedHeader.setVisibility(expanded ? View.GONE : View.VISIBLE);
            collapsedHeader.setAlpha(expanded ? 0f : 1f);
            shortcutsContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
            shortcutsContainer.setAlpha(expanded ? 1f : 0f);
            if (!expanded) {
                dividerLeft.setVisibility(View.VISIBLE);
                dividerRight.setVisibility(View.GONE);
                collapseArrow.setRotation(-90);
                // Places the collapsed header flush with the right edge, for example 2340 − 120 =
                // 2220.
                setCollapsedTranslationX(settings.getDisplayWidth() - settings.getCollapsedHeadSize());
            }
            translateHeaderY(0);
            setVerticalOffset(0, false);
            setHorizontalOffset(expanded ? 0 : -settings.getSideSlideOffset(), false);
            setCollapseRotation(90f);
        }
    }

    /**
     * Re-runs only the shortcut-center sizing for the current rotation. The handle and content are
     * left alone, and nothing happens when the views are not built.
     */
    public void refreshLayout() {
        if (expanded) {
            ensureZeroHeightParams();
            switch (rotation) {
                case Surface.ROTATION_0:
                    applyPortraitLayout();
                    break;
                case Surface.ROTATION_90:
                    applyLandscapeLayout();
                    break;
                case Surface.ROTATION_180:
                    applyPortraitLayout();
                    break;
                case Surface.ROTATION_270:
                    if (navigationHelper.shouldPreventAccident()) {
                        applyLandscapeLayout();
                    } else {
                        applyReverseLandscapeLayout();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike refreshLayout and layoutContent, this sends ROTATION_270 to the reversed handle
     * layout regardless of shouldPreventAccident(); its sizes equal the landscape ones.
     */
    private void layoutHandle() {
        if (expanded) {
            ensureMatchWrapParams();
            switch (rotation) {
                case Surface.ROTATION_0:
                    layoutHandlePortrait();
                    break;
                case Surface.ROTATION_90:
                    layoutHandleLandscape();
                    break;
                case Surface.ROTATION_180:
                    layoutHandlePortrait();
                    break;
                case Surface.ROTATION_270:
                    layoutHandleReverse();
                    break;
            }
            handleLayout.updateArrowIcon(rotation);
        }
    }

    /**
     * Runs whether or not the shortcut-center views exist, because commonContent is always
     * present. It finishes by updating the content padding for the rotation.
     */
    private void layoutContent() {
        ensureWrapParams();
        switch (rotation) {
            case Surface.ROTATION_0:
                layoutContentPortrait();
                break;
            case Surface.ROTATION_90:
                layoutContentLandscape();
                break;
            case Surface.ROTATION_180:
                layoutContentPortrait();
                break;
            case Surface.ROTATION_270:
                if (navigationHelper.shouldPreventAccident()) {
                    layoutContentLandscape();
                } else {
                    layoutContentReverse();
                }
                break;
            default:
                break;
        }
        commonContent.updatePadding(rotation);
    }

    /**
     * Orientation and direction are set first, so the sizes applied next fall along the right
     * axis. The center and handle are sized only when they exist, the content always is, and the
     * snapshot of visibility and offsets comes last.
     */
    private void applyPortraitOrientation() {
        contentRoot.setOrientation(LinearLayout.VERTICAL);
        contentRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if (expanded) {
            applyPortraitLayout();
            layoutHandlePortrait();
        }
        layoutContentPortrait();
        showPortraitState();
    }

    private void applyLandscapeOrientation() {
        contentRoot.setOrientation(LinearLayout.HORIZONTAL);
        contentRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if (expanded) {
            applyLandscapeLayout();
            layoutHandleLandscape();
        }
        layoutContentLandscape();
        showLandscapeState();
    }

    private void applyReverseOrientation() {
        contentRoot.setOrientation(LinearLayout.HORIZONTAL);
        // RTL makes the horizontal LinearLayout place its children from the right, so the spacer,
        // shortcut center, handle and content run right to left.
        contentRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (expanded) {
            applyReverseLandscapeLayout();
            layoutHandleReverse();
        }
        layoutContentReverse();
        showReverseState();
    }

    public boolean isShortcutOn() {
        return shortcutSwitch.isExpanded();
    }

    /**
     * A value equal to the current one is ignored. While the host's view state is anything other
     * than 4, the change is stored in pendingRunnable, replacing any earlier one, and runs in
     * onHostResumed. Otherwise it applies at once.
     */
    private void setExpandedWhenReady(final boolean expanded) {
        if (this.expanded != expanded) {
            if (host.getViewState() != 4) {
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        applyExpanded(expanded);
                    }
                };
            } else {
                applyExpanded(expanded);
            }
        }
    }

    /**
     * Builds or tears down the shortcut-center views to match, then reapplies the content layout
     * for the current rotation.
     */
    private void applyExpanded(boolean expanded) {
        this.expanded = expanded;
        settings.setHorizontal(expanded);
        rebuildShortcutCenter();
        layoutContent();
    }

    public void setSwitchersLeft(boolean switchersLeft) {
        if (this.switchersOnLeft != switchersLeft) {
            this.switchersOnLeft = switchersLeft;
            commonContent.setSwitchersPositionLeft(this.switchersOnLeft);
        }
    }

    /**
     * When expanded is true, inflates and wires the shortcut center, handle, divider and collapsed
     * header. When false, detaches them and nulls every reference so later null checks see them
     * gone. The fixed indexes 1 and 2 keep the center and handle between the spacer and
     * commonContent, whether or not commonContent is already a child.
     */
    private void rebuildShortcutCenter() {
        if (expanded) {
            shortcutCenter = (ShortcutCenterLayout) inflater.inflate(R.layout.vivo_upslide_content_shortcut_center, null);
            shortcutCenter.setHost(this);
            titleView = (TextView) shortcutCenter.findViewById(R.id.shortcut_center_title);
            settingButton = shortcutCenter.findViewById(R.id.btn_shortcut_setting);
            contentRoot.addView(shortcutCenter, 1);
            shortcutCenter.setNewShortcutGuideIconVisibility(!newShortcutGuideShown);
            shortcutCenter.setTranslationZ(1f);
            shortcutsContainer = shortcutCenter.getShortcutsContainer();
            // The guide controller follows the container. It receives this container here and null
            // on teardown.
            guideController.setContainer(shortcutsContainer);
            guideController.onShortcutCenterToggled(true);
            header = shortcutCenter.getHeaderView();
            header.setBackgroundColor(SideSlideController.getInstance(context).isGestureNavigation()
                    ? ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background))
                    : Color.TRANSPARENT);
            collapseButton = shortcutCenter.getCollapseButton();
            collapseButton.setOnClickListener(v -> onCollapseArrowClick());

            handleLayout = (HandleLayout) inflater.inflate(R.layout.vivo_upslide_handle_layout, null);
            handleLayout.setBackgroundColor(ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background)));
            handleLayout.setHost(this);
            layoutHandle();
            contentRoot.addView(handleLayout, 2);

            divider = new View(context);
            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_divider_size));
            dividerParams.topMargin = settings.getCollapsedHeadSize();
            dividerParams.leftMargin = DimenUtils.shortcutGapRightV;
            dividerParams.rightMargin = DimenUtils.shortcutGapRightV;
            rootContainer.addView(divider, dividerParams);
            // Starts hidden. showPortraitState and the animations decide when the divider appears.
            divider.setVisibility(View.GONE);
            divider.setBackgroundColor(context.getColor(R.color.vivo_upslide_shortcut_center_divider_color));

            // Passing rootContainer with attachToRoot false gives the header layout params from
            // that parent without attaching it. It is added a few lines below.
            collapsedHeader = LayoutInflater.from(context).inflate(R.layout.vivo_upslide_collapsed_header, rootContainer, false);
            collapsedHeader.setVisibility(View.GONE);
            collapsedTitle = (VerticalTextView)collapsedHeader.findViewById(R.id.shortcut_center_collapsed_title);
            dividerRight = collapsedHeader.findViewById(R.id.divider_right);
            dividerLeft = collapsedHeader.findViewById(R.id.divider_left);
            collapseArrow = (ImageButton)collapsedHeader.findViewById(R.id.btn_shortcut_collapse);
            collapseArrow.setOnClickListener(v -> onCollapseArrowClick());
            collapsedSettingButton = (ImageButton)collapsedHeader.findViewById(R.id.btn_shortcut_center_collapsed_setting);
            collapsedSettingButton.setOnClickListener(v -> onSettingsClick());
            settingNewDot = collapsedHeader.findViewById(R.id.shortcut_setting_new);
            settingNewDot.setVisibility((newShortcutGuideShown ? View.GONE : View.VISIBLE));
            rootContainer.addView(collapsedHeader);
            // Runs last, because the layout pass touches titleView, header and shortcutsContainer,
            // which must all be assigned first.
            refreshLayout();
        } else {
            guideController.setContainer(null);
            guideController.onShortcutCenterToggled(false);

            if (shortcutCenter != null) {
                shortcutCenter.setHost(null);
                contentRoot.removeView(shortcutCenter);
            }

            shortcutCenter = null;
            shortcutsContainer = null;
            header = null;
            collapseButton = null;
            titleView = null;
            if (collapsedHeader != null) { rootContainer.removeView(collapsedHeader); }
            collapsedHeader = null;
            if (divider != null) { rootContainer.removeView(divider); }
            divider = null;
            collapsedTitle = null;
            dividerRight = null;
            dividerLeft = null;
            collapseArrow = null;
            collapsedSettingButton = null;
            settingNewDot = null;

            if (handleLayout != null) {
                contentRoot.removeView(handleLayout);
                handleLayout = null;
            }
        }
    }

    /**
     * Forwards a dragged recent icon's distance to the handle's trash state. This happens only
     * when the center is open, the handle and icon exist, and rotation is ROTATION_0; ROTATION_180
     * is excluded.
     */
    @Override
    public void onIconMoving(IconRecentsDummyView iconView, float distance, boolean forTrash) {
        if (!shortcutSwitch.isExpanded()) {
            return;
        }

        if (handleLayout == null) {
            UpSlideLog.logError(TAG, "handle layout is null");
            return;
        }
        if (iconView == null) {
            UpSlideLog.logError(TAG, "iconView is null");
            return;
        }

        if (rotation == Surface.ROTATION_0) {
            handleLayout.updateTrashState(iconView, distance, forTrash);
        }
    }

    /**
     * Closes the transparent view and queues the more-shortcut work on the host instead of running
     * it now. The queued runnable sends analytics and a MoreShortcutEvent. The first click is also
     * recorded for the guide manager.
     */
    @Override
    public void onSettingsClick() {
        host.collapseTransparentViewPost();
        host.setPendingRunnable(new Runnable() {
            @Override
            public void run() {
                onMoreShortcutClicked(context);
            }
        });
        shortcutGuideManager.recordMoreFirstClick();
    }

    @Override
    public void onDragClick(View v) {
        host.collapseTransparentViewPost();
        host.setNavbarColor(1, false);
    }

    /**
     * Cheap check for a changed bottom bar height. It acts only at ROTATION_0 with the views
     * built, and only when the stored margin differs; a margin of 48 against a new height of 0,
     * for example, triggers a relayout.
     */
    public void relayoutIfNeeded() {
        if (!expanded) {
            return;
        }
        if (rotation != Surface.ROTATION_0) {
            return;
        }

        if (wrapParams.bottomMargin != settings.getBottomBarHeight()) {
            layoutContent();
        }
    }

    /**
     * Moves whichever of guides 0 and 2 exists, preferring 0, to follow the panel's current
     * translationY.
     */
    public void updateGuidePosition(int alpha) {
        if (shortcutGuideManager.hasGuide(0)) {
            shortcutGuideManager.updateGuidePosition(0, Integer.MAX_VALUE, host.getPanelView().getTranslationY());
        } else if (shortcutGuideManager.hasGuide(2)) {
            shortcutGuideManager.updateGuidePosition(2, Integer.MAX_VALUE, host.getPanelView().getTranslationY());
        }
    }

    /**
     * Portrait only. With the center closed, guide 0 takes priority over guide 2; with it open,
     * guide 1 is shown. Guide 0 first expands the center, collapses it again 300 ms later, and
     * then shows its tip at the collapse button. setShortcutActive runs in every orientation once
     * the views exist.
     */
    public void showShortcutGuide() {
        if (!expanded) {
            return;
        }
        boolean portrait = isPortraitOrientation();
        if (portrait) {
            if (!shortcutSwitch.isExpanded()) {
                if (shortcutGuideManager.shouldShowGuide(0)) {
                    expandShortcutCenterDelayed(() -> {
                    	int[] location = new int[2];
                        collapseButton.getLocationOnScreen(location);
                        // getMeasuredWidth() / 2 is integer division, done before widening to
                        // float. For example, width 45 at screen x 300 gives 322.0.
                        float x = location[0] + collapseButton.getMeasuredWidth() / 2;
                    	shortcutGuideManager.createGuide(0)
                                .setMessage(context.getString(R.string.vivo_shortcut_guide_expand_tip))
                                .setArrowDown().setAnchor(host.getTransparentView(), x, host.getPanelView().getTranslationY())
                                .setCloseListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                guideController.setShortcutState(0);
                            }
                        }).show();
                    });
                    guideController.setShortcutMode(0);
                } else if (shortcutGuideManager.shouldShowGuide(2)) {
                    int[] location = new int[2];
                    settingButton.getLocationOnScreen(location);
                    float x = location[0] + settingButton.getMeasuredWidth() / 2;
                    shortcutGuideManager.createGuide(2)
                            .setMessage(context.getString(R.string.vivo_shortcut_guide_more_tip))
                            .setArrowDown().setAnchor(host.getTransparentView(), x, host.getPanelView().getTranslationY())
                            .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guideController.setShortcutState(2);
                        }
                    }).show();

                    guideController.setShortcutMode(2);
                }
            } else {
                if (shortcutGuideManager.shouldShowGuide(1)) {
                    int[] location = new int[2];
                    settingButton.getLocationOnScreen(location);
                    float x = location[0] + settingButton.getMeasuredWidth() / 2;
                    // The anchor y is the button's bottom edge on screen. For example, top 150
                    // plus height 60 gives 210.
                    float y = location[1] + settingButton.getMeasuredHeight();

                    shortcutGuideManager.createGuide(1)
                            .setMessage(context.getString(R.string.vivo_shortcut_guide_more_tip))
                            .setBlockTouch(true).setAnchor(rootContainer, x, y)
                            .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guideController.setShortcutState(1);
                        }
                    }).show();

                    guideController.setShortcutMode(1);
                }
            }
        }

        if (guideController != null) {
            guideController.setShortcutActive(shortcutSwitch.isExpanded());
        }
    }

    /**
     * Runs any deferred change first, so the rotation pass at the end lays out the final set of
     * views. The runnable is cleared after running so it fires only once.
     */
    public void onHostResumed() {
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
        shortcutGuideManager.dismissAll();
        if (guideController != null) {
            guideController.startShortcutPlugin();
        }

        onRotationChanged(rotation);
    }

    /**
     * Dimension values are recomputed for the rotation before onRotationChanged reads them.
     * handleLayout and header are used directly, so this expects the shortcut-center views to be
     * built. The header color is picked again from the current navigation mode.
     */
    public void onConfigChanged() {
        settings.onRotationChanged(rotation);
        onRotationChanged(rotation);
        handleLayout.updateRotation();
        header.setBackgroundColor(SideSlideController.getInstance(context).isGestureNavigation()
                ? ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background))
                : Color.TRANSPARENT);
        updateBackgroundVisibility();
    }

    /**
     * Reports the click with set_click 1 and path sh under event 106391, then posts
     * MoreShortcutEvent(false) on the bus.
     */
    private void onMoreShortcutClicked(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("set_click", "1");
        map.put("path", "sh");
        CollectDataHelper.getInstance(this.context).collect("1063",
                "106391", map);

        EventBus.getDefault().send(new MoreShortcutEvent(false));
    }

    /**
     * Snapshots screen positions for the later hit tests. The shortcut-center positions are taken
     * only when those views exist.
     */
    public void onHostPaused() {
        commonContent.updateLocationOnScreen();
        if (expanded) {
            cacheLocations();
        }
    }

    private void cacheLocations() {
        spacerView.getLocationOnScreen(spacerLocation);
        handleLayout.getLocationOnScreen(handleLocation);
        shortcutCenter.getLocationOnScreen(shortcutCenterLocation);
        commonContent.getLocationOnScreen(commonLocation);
        shortcutsContainer.getLocationOnScreen(containerLocation);
    }

    public boolean isPointInCommonContent(float x, float y) {
        return commonContent.isInIconRecents(x, y);
    }

    public boolean isPointInCommonHeader(float x, float y) {
        return commonContent.isInSwitchers(x, y);
    }

    public boolean isCommonContentDragging() {
        return commonContent.hasTouchedSwitcher();
    }

    public boolean isCommonContentAnimating() {
        return commonContent.hasReleasedSwitcher();
    }

    /**
     * Full-screen mode counts every point as inside. Otherwise the point must fall in one of the
     * rectangles cached at the last pause, so views that moved since then are tested at their old
     * positions.
     */
    public boolean isTouchInsideUpSlide(float x, float y) {
        return settings.isFullScreen() || ViewHitTester.isPointInView(commonContent, commonLocation, x, y) ||
                isPointInHandleArea(x, y) || isPointInSpacer(x, y) || isPointInShortcutCenter(x, y);
    }

    public boolean isPointInSpacer(float x, float y) {
        return ViewHitTester.isPointInView(spacerView, spacerLocation, x, y);
    }

    public boolean isPointInHandleArea(float x, float y) {
        return ViewHitTester.isPointInView(handleLayout, handleLocation, x, y);
    }

    public boolean isPointInShortcutCenter(float x, float y) {
        return ViewHitTester.isPointInView(shortcutCenter, shortcutCenterLocation, x, y);
    }

    /**
     * Counts only while the center is open. animateExpand sets that flag only when it ends, so
     * this returns false throughout an expand. animateCollapse clears the flag at its start.
     */
    public boolean isPointInShortcutsContainer(float x, float y) {
        return shortcutsContainer != null && isShortcutOn() && ViewHitTester.isPointInView(shortcutsContainer, containerLocation, x, y);
    }

    public boolean isGuideTipShown(int id) {
        return (guideController != null) && guideController.isShortcutAvailable(id);
    }

    /**
     * With on, titles and switcher texts are re-read through onLocaleChanged. Otherwise colors and
     * drawables are re-applied and the handle arrow is refreshed. Both paths then refresh the
     * background.
     */
    public void onShortcutCenterToggled(boolean on) {
        if (!expanded) {
            return;
        }
        if (shortcutCenter == null) {
            UpSlideLog.logError(TAG, "shortcut center layout is null!");
        } else {
            if (on) {
                onLocaleChanged();
            } else {
                applyThemeColors();
                handleLayout.updateArrowIcon(rotation);
            }
            updateBackgroundVisibility();
        }
    }

    /**
     * Re-reads the background color resource and applies it, made opaque, to the handle and
     * content. The header gets it only under gesture navigation and is transparent otherwise,
     * matching how it was built.
     */
    private void applyThemeColors() {
        refreshIconDrawables();
        shortcutCenter.refreshIcons();
        header.setBackgroundColor(SideSlideController.getInstance(context).isGestureNavigation()
                ? ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background))
                : Color.TRANSPARENT);
        handleLayout.setBackgroundColor(ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background)));
        commonContent.setBackgroundColor(ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background)));
    }

    /**
     * Reloads both collapsed-header drawables from resources and redraws the dividers, so the
     * current resource values take effect.
     */
    private void refreshIconDrawables() {
        divider.invalidate();
        dividerRight.invalidate();
        dividerLeft.invalidate();
        collapsedSettingButton.setImageDrawable(context.getDrawable(R.drawable.vivo_upslide_shortcut_setting_icon));
        collapseArrow.setImageDrawable(context.getDrawable(R.drawable.vivo_upslide_arrow_down_collapse));
    }

    /**
     * Re-reads the shortcut center's title, the collapsed title string and the switchers.
     * shortcutCenter and collapsedTitle are dereferenced directly, so the views must be built.
     */
    public void onLocaleChanged() {
        UpSlideLog.logDebug(TAG, "onLocaleChanged - isShortcutCenterExpanded = " + expanded);
        shortcutCenter.resetTitle();
        collapsedTitle.setTextStr(context.getString(R.string.vivo_upslide_shortcut_controller));
        commonContent.resetSwitchers();
    }

    public void onShortcutChanged() {
        UpSlideLog.logInfo(TAG, "onShortcutChanged - isShortcutCenterExpanded = " + expanded);
        if (!expanded) {
            return;
        }

        if (shortcutCenter == null) {
            UpSlideLog.logError(TAG, "shortcut center layout is null!");
        }
    }

    /**
     * Both flags are stored, but only the primary one is passed to the guide controller.
     */
    public void setGuideFlags(boolean primary, boolean secondary) {
        primaryFlag = primary;
        secondaryFlag = secondary;
        if (guideController != null) {
            guideController.setShortcutSwitch(primary);
        }
    }

    public void onAppTransitionStarting(String pkgName,String activityName ) {
        currentPackage = pkgName;
        currentActivity = activityName;
        UpSlideLog.logDebug(TAG, "appTransitionStarting, mCurrentPackage = " + currentPackage + " mCurrentActivity = " + currentActivity);
    }

    /**
     * The shortcut lock follows the event's visible flag; onMoreShortcutClicked posts this event
     * with false.
     */
    public final void onBusEvent(MoreShortcutEvent event) {
        if (guideController != null) {
            guideController.setShortcutLock(event.visible);
        }
    }

    /**
     * settingId 1 calls onShortcutChanged, 2 moves the switchers, and 3 changes whether the
     * shortcut-center views exist, applied now or deferred. Every event then goes to
     * handleSettingChanged for analytics.
     */
    public final void onBusEvent(ShortCutSettingChangedEvent event) {
        UpSlideLog.logDebug(TAG, "onBusEvent >> " + event);
        switch (event.settingId) {
        case 1:
            onShortcutChanged();
            break;
        case 2:
            setSwitchersLeft(event.enabled);
            break;
        case 3:
            setExpandedWhenReady(event.expanded);
            break;
        default:
            break;
        }
        handleSettingChanged(event);
    }

    /**
     * For id 3, sw_click is 1 when expanded. For id 2, it is 0 when the switchers are on the left
     * and 1 otherwise, the same encoding as the position state reported below.
     */
    private void handleSettingChanged(ShortCutSettingChangedEvent event) {
        if (3 == event.settingId) {
            reportSwitchState(event.expanded);
        } else if (2 == event.settingId) {
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("sw_click", event.enabled ? "0" : "1");
            CollectDataHelper.getInstance(context).collect("1063",
                    "1063103", map1);
        }
    }

    private void reportSwitchState(boolean isOn) {
        final String sw_click = isOn ? "1" : "0";

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sw_click", sw_click);
        CollectDataHelper.getInstance(context).collect("1063",
                "1063101", map);
    }

    /**
     * Reports the current state under two event ids: sw_st 1 when the center is open, and the
     * switcher side as 0 for left or 1 for right.
     */
    public final void onBusEvent(CollectDataEvent event) {
        final String sw_st = shortcutSwitch.isExpanded() ? "1" : "0";
        HashMap<String, String> map2 = new HashMap<String, String>();
        map2.put("sw_st", sw_st);
        CollectDataHelper.getInstance(context).collect("1063",
                "1063100", map2);

        HashMap<String, String> map3 = new HashMap<String, String>();
        final String sw_position_st = switchersOnLeft ? "0" : "1";
        map3.put("sw_st", sw_position_st);
        CollectDataHelper.getInstance(context).collect("1063",
                "1063102", map3);
    }

    /**
     * Writes the preference only while the field is still false, so later calls just log.
     * SharedPreferences.apply() commits the write asynchronously.
     */
    public void markNewShortcutGuideShown() {
        if (!newShortcutGuideShown) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("new_shortcut_guide_icon_showed", true);
            editor.apply();
        }
        newShortcutGuideShown = true;
        UpSlideLog.logDebug(TAG, "setNewShortcutIconShowed, isNewShortcutIconShowed = " + newShortcutGuideShown);
    }

    /**
     * Portrait means rotation 0 or 180.
     */
    private boolean isPortraitOrientation() {
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Together with isPortraitOrientation and isReverseNoNav, this splits the four rotations the
     * way onRotationChanged does. Rotation 90, or 270 with shouldPreventAccident(), is the
     * left-side arrangement.
     */
    private boolean isLeftSideLayout() {
        return (rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270 && navigationHelper.shouldPreventAccident());
    }

    /**
     * Rotation 270 without shouldPreventAccident() is the reversed arrangement, which uses RTL and
     * mirrored offsets.
     */
    private boolean isReverseNoNav() {
        return (rotation == Surface.ROTATION_270 && !navigationHelper.shouldPreventAccident());
    }

    // ------------------------------------------------------------ animations

    public boolean isAnimating() {
        // True only while the set started most recently is running; it becomes false after that
        // set ends or is cancelled.
        return runningAnimator != null && runningAnimator.isRunning();
    }

    /**
     * Both collapse controls, the one in the header and the arrow in the collapsed header, use
     * this handler.
     */
    private void onCollapseArrowClick() {
        switchShortcutCenter(null);
    }

    /**
     * The direction is the opposite of the current open flag. While either animation runs the flag
     * reads false, so a tap during an animation starts an expand. Guides and the shortcut plugin
     * are stopped before animating.
     */
    private void switchShortcutCenter(Runnable callback) {
        final boolean expand = !shortcutSwitch.isExpanded();
        guideController.stopShortcut();
        shortcutGuideManager.dismissAll();

        if (expand) {
            shortcutGuideManager.recordShortcutFirstExpand();
            animateExpand(callback);
        } else {
            animateCollapse(callback);
        }
    }

    // Expands first; 300 ms after the expansion it runs again, which then collapses and runs the callback.
    private void expandShortcutCenterDelayed(Runnable callback) {
        // The re-run collapses only because animateExpand sets the open flag when it ends. new
        // Handler() binds to the calling thread's looper.
        if (!shortcutSwitch.isExpanded()) {
            animateExpand(
                    () -> new Handler().postDelayed(
                            () -> {
                                expandShortcutCenterDelayed(callback);
                            }, 300));
        } else {
            animateCollapse(callback);
        }
    }

    /**
     * Plays all parts together over 300 ms. Each delayed part also ends at 300 ms (70+230, 200+100
     * or 150+150). The open flag and full-screen state are committed only in onAnimationEnd, which
     * also restores commonContent's Z and runs the callback.
     */
    private void animateExpand(Runnable callback) {
        commonContent.setTranslationZ(2f);

        final List<Animator> animList = new ArrayList<>();

        // common stuff
        final int sideSlideOffset = settings.getSideSlideOffset();
        // How far the header rises when closed: contentOffset minus the ear height under gesture
        // navigation, for example 70 − 30 = 40.
        final int contentTravel = contentOffset - (SideSlideController.getInstance(context).isGestureNavigation() ? IrregularScreenUtils.getEarHeightIfEar() : 0);
        // Runs from 1 (closed) to 0 (open). animateCollapse reuses the same frame math from 0 to
        // 1, so progress always measures how closed the center is. With sideSlideOffset 120 at
        // progress 0.5: offset 60, header at -20 for a travel of 40, and title scale 1 − 0.4·0.5 =
        // 0.8.
        ValueAnimator expandCollapse = ValueAnimator.ofFloat(1f, 0f);
        expandCollapse.setInterpolator(AnimInterpolators.DECELERATE_QUART);
        expandCollapse.addUpdateListener(animation -> {
            final float progress = (float) animation.getAnimatedValue();
            final int offset = (int) (sideSlideOffset * progress);

            if (isPortraitOrientation()) {
                setContentTranslationY(offset);
                translateHeaderY(-contentTravel * progress);
                if (SideSlideController.getInstance(context).isGestureNavigation()) {
                    setCollapseRotation(180 - (180 * progress));
                } else {
                    setCollapseRotation(180 * progress);
                }
                // The divider moves from sideSlideOffset when open to 0 when closed, plus the
                // gesture extra, ending where showPortraitState places it. The int offset
                // truncates, for example 120 × 0.33 = 39.6 becomes 39.
                setDividerTranslationY((float)(sideSlideOffset - offset
                        + (SideSlideController.getInstance(context).isGestureNavigation()
                        ? IrregularScreenUtils.getEarHeightIfEar() + settings.getDp14() : 0)));
            } else if (isLeftSideLayout()) {
                translateHorizontally(+offset);
                setCollapsedTranslationX(sideSlideOffset - offset);
                // Reveals the header from the left. With a width of 400 at progress 0.25, the span
                // from 0 to 300 is visible.
                setClipRange(0, (int) (header.getMeasuredWidth() * (1f - progress)));
            } else {
                translateHorizontally(-offset);
                setCollapsedTranslationX(settings.getDisplayWidth() - settings.getCollapsedHeadSize() - sideSlideOffset + offset);
                // Reveals the header from the right. With a width of 400 at progress 0.25, the
                // span from 100 to 400 is visible.
                setClipRange((int) (header.getMeasuredWidth() * progress), header.getMeasuredWidth());
            }

            scaleTitle(1f - progress + 0.6f * progress);
        });
        expandCollapse.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Drops the clip once open, so later size changes of the header aren't cut to the
                // last frame's rectangle.
                header.setClipBounds(null);
            }
        });
        expandCollapse.setDuration(300);
        animList.add(expandCollapse);
        // This slide runs with the same interpolator and duration but outside the AnimatorSet, so
        // cancelling runningAnimator does not stop it.
        if (SideSlideController.getInstance(context).isGestureNavigation()) {
            SideSlideController.getInstance(context).animateSlide(true, AnimInterpolators.DECELERATE_QUART, 300);
        }

        // header alpha animation
        if (isLeftSideLayout() || isReverseNoNav()) {
            // Only the horizontal arrangements fade the header; in portrait it stays opaque and
            // moves instead.
            ObjectAnimator headerAlphaAnimation = ObjectAnimator.ofFloat(header, "alpha", 0f, 1f);
            headerAlphaAnimation.setInterpolator(AnimInterpolators.DECELERATE_QUART);
            headerAlphaAnimation.setDuration(230);
            headerAlphaAnimation.setStartDelay(70);
            animList.add(headerAlphaAnimation);
        }

        // shortcut items alpha animation
        ValueAnimator itemsAlphaAnimation = ValueAnimator.ofFloat(0f, 1f);
        // Portrait fades the items in linearly. The other arrangements shape the fade with
        // DECELERATE_SOFT.
        itemsAlphaAnimation.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            if (isPortraitOrientation()) {
                setShortcutsAlpha(progress);
            } else {
                setShortcutsAlpha(AnimInterpolators.DECELERATE_SOFT.getInterpolation(progress));
            }
        });
        itemsAlphaAnimation.setDuration(230);
        itemsAlphaAnimation.setStartDelay(70);
        itemsAlphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                shortcutsContainer.setVisibility(View.VISIBLE);
            }
        });
        animList.add(itemsAlphaAnimation);

        // handle bar alpha animation
        ObjectAnimator handleBarAlphaAnimation = ObjectAnimator.ofFloat(handleLayout, "alpha", 0f, 1f);
        handleBarAlphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                handleLayout.setVisibility(View.VISIBLE);
            }
        });
        // The timings differ by arrangement, but both finish at 300 ms together with the main
        // animation.
        if (isPortraitOrientation()) {
            handleBarAlphaAnimation.setDuration(100);
            handleBarAlphaAnimation.setStartDelay(200);
        } else {
            handleBarAlphaAnimation.setDuration(150);
            handleBarAlphaAnimation.setStartDelay(150);
        }
        animList.add(handleBarAlphaAnimation);

        // divider visibility
        if (isPortraitOrientation()) {
            // The divider fades out in the first 50 ms and is then removed from layout with GONE.
            ObjectAnimator dividerVisibilityAnimation = ObjectAnimator.ofFloat(divider, "alpha", 1f, 0f);
            dividerVisibilityAnimation.setDuration(50);
            dividerVisibilityAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    divider.setVisibility(View.GONE);
                }
            });
            animList.add(dividerVisibilityAnimation);
        }

        // collapsed header alpha animation
        if (isLeftSideLayout() || isReverseNoNav()) {
            // The collapsed header fades out in the first 100 ms and is then removed from layout,
            // while the header fades in.
            ObjectAnimator handleAlphaAnimation = ObjectAnimator.ofFloat(collapsedHeader, "alpha", 1f, 0f);
            handleAlphaAnimation.setDuration(100);
            handleAlphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapsedHeader.setVisibility(View.GONE);
                }
            });
            animList.add(handleAlphaAnimation);
        }

        // Runs only when a background image was created, and only in portrait.
        if (isPortraitOrientation() && backgroundImage != null) {
            ValueAnimator backgroundAlphaAnimation = ValueAnimator.ofFloat(0f, 1f);
            backgroundAlphaAnimation.setDuration(150);
            backgroundAlphaAnimation.setInterpolator(new LinearInterpolator());
            backgroundAlphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = (float)animation.getAnimatedValue();
                    backgroundImage.setAlpha(f);
                }
            });
            animList.add(backgroundAlphaAnimation);
        }

        runningAnimator = new AnimatorSet();
        runningAnimator.playTogether(animList);
        runningAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This listener runs on a normal end and on cancel, so the open state is committed
                // either way.
                host.getTransparentView().onContentAnimationEnd();
                animating = false;

                // state changes
                shortcutSwitch.setExpanded(true);
                // Set only here, not at the start, so isShortcutOn and the full-screen touch check
                // keep their closed values for the whole expand.
                settings.setFullScreen(true);
                commonContent.setTranslationZ(0);

                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }
        });
        runningAnimator.start();
    }

    /**
     * Mirror of animateExpand. The closed flag and full-screen false are committed before any
     * frame runs, so the state reads closed for the whole animation. The end listener resets Z and
     * runs the callback.
     */
    protected void animateCollapse(Runnable callback) {
        commonContent.setTranslationZ(2f);

        // state changes
        shortcutSwitch.setExpanded(false);
        settings.setFullScreen(false);
        final List<Animator> animList = new ArrayList<Animator>();
        // common stuff
        final int sideSlideOffset = settings.getSideSlideOffset();
        final int contentTravel = contentOffset - (SideSlideController.getInstance(context).isGestureNavigation() ? IrregularScreenUtils.getEarHeightIfEar() : 0);
        // The same frame math as in animateExpand, driven from 0 to 1, so the end state matches
        // what the show*State methods set for a closed center.
        ValueAnimator expandCollapse = ValueAnimator.ofFloat(0f, 1f);
        expandCollapse.setInterpolator(AnimInterpolators.DECELERATE_QUART);
        expandCollapse.addUpdateListener(animation -> {
            final float progress = (float) animation.getAnimatedValue();
            final int offset = (int) (sideSlideOffset * progress);

            if (isPortraitOrientation()) {
                setContentTranslationY(offset);
                translateHeaderY(-contentTravel * progress);
                if (SideSlideController.getInstance(context).isGestureNavigation()) {
                    setCollapseRotation(180 - (180 * progress));
                } else {
                    setCollapseRotation(180 * progress);
                }
                setDividerTranslationY((float)(sideSlideOffset - offset
                        + (SideSlideController.getInstance(context).isGestureNavigation()
                        ? IrregularScreenUtils.getEarHeightIfEar() + settings.getDp14() : 0)));
            } else if (isLeftSideLayout()) {
                translateHorizontally(+offset);
                setCollapsedTranslationX(sideSlideOffset - offset);
                setClipRange(0, (int) (header.getMeasuredWidth() * (1f - progress)));
            } else {
                translateHorizontally(-offset);
                setCollapsedTranslationX(settings.getDisplayWidth() - settings.getCollapsedHeadSize() - sideSlideOffset + offset);
                setClipRange((int) (header.getMeasuredWidth() * progress), header.getMeasuredWidth());
            }

            scaleTitle(1f - progress + 0.6f * progress);
        });
        expandCollapse.setDuration(300);
        animList.add(expandCollapse);
        if (SideSlideController.getInstance(context).isGestureNavigation()) {
            SideSlideController.getInstance(context).animateSlide(false, AnimInterpolators.DECELERATE_QUART, 300);
        }

        // header alpha animation
        if (isLeftSideLayout() || isReverseNoNav()) {
            ObjectAnimator headerAlphaAnimation = ObjectAnimator.ofFloat(header, "alpha", 1f, 0f);
            headerAlphaAnimation.setInterpolator(AnimInterpolators.DECELERATE_QUART);
            // The header fades out over 200 ms with no delay, faster than it fades in on expand.
            headerAlphaAnimation.setDuration(200);
            animList.add(headerAlphaAnimation);
        }

        // shortcut items alpha animation
        ValueAnimator itemsAlphaAnimation = ValueAnimator.ofFloat(0f, 1f);
        itemsAlphaAnimation.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // Fades as 1 minus the softened progress in every arrangement. The container is then
            // made INVISIBLE, so it keeps its space in the layout.
            setShortcutsAlpha(1f - AnimInterpolators.DECELERATE_SOFT.getInterpolation(progress));
        });
        itemsAlphaAnimation.setDuration(200);
        itemsAlphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shortcutsContainer.setVisibility(View.INVISIBLE);
            }
        });
        animList.add(itemsAlphaAnimation);

        // handle bar alpha animation
        ObjectAnimator handleBarAlphaAnimation = ObjectAnimator.ofFloat(handleLayout, "alpha", 1f, 0f);
        // The handle fades in the first 100 ms and is then made INVISIBLE, so it keeps its space.
        handleBarAlphaAnimation.setDuration(100);
        handleBarAlphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                handleLayout.setVisibility(View.INVISIBLE);
            }
        });
        animList.add(handleBarAlphaAnimation);

        // divider visibility
        if (isPortraitOrientation()) {
            ObjectAnimator dividerVisibilityAnimation = ObjectAnimator.ofFloat(divider, "alpha", 0f, 1f);
            dividerVisibilityAnimation.setDuration(50);
            // The divider appears in the last 50 ms, from 250 to 300.
            dividerVisibilityAnimation.setStartDelay(250);
            dividerVisibilityAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    divider.setVisibility(View.VISIBLE);
                }
            });
            animList.add(dividerVisibilityAnimation);
        }

        // collapsed header alpha animation
        if (isLeftSideLayout() || isReverseNoNav()) {
            ObjectAnimator handleAlphaAnimation = ObjectAnimator.ofFloat(collapsedHeader, "alpha", 0f, 1f);
            handleAlphaAnimation.setDuration(150);
            handleAlphaAnimation.setStartDelay(150);
            handleAlphaAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Picks the divider side and arrow angle when the header appears, using the
                    // same values as showLandscapeState and showReverseState.
                    collapsedHeader.setVisibility(View.VISIBLE);
                    if (isLeftSideLayout()) {
                        dividerLeft.setVisibility(View.GONE);
                        dividerRight.setVisibility(View.VISIBLE);
                        collapseArrow.setRotation(90);
                    } else {
                        dividerLeft.setVisibility(View.VISIBLE);
                        dividerRight.setVisibility(View.GONE);
                        collapseArrow.setRotation(-90);
                    }
                }
            });
            animList.add(handleAlphaAnimation);
        }

        if (isPortraitOrientation() && backgroundImage != null) {
            ValueAnimator backgroundAlphaAnimation = ValueAnimator.ofFloat(1f, 0f);
            backgroundAlphaAnimation.setDuration(150);
            backgroundAlphaAnimation.setInterpolator(new LinearInterpolator());
            backgroundAlphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = (float)animation.getAnimatedValue();
                    backgroundImage.setAlpha(f);
                }
            });
            animList.add(backgroundAlphaAnimation);
        }

        runningAnimator = new AnimatorSet();
        runningAnimator.playTogether(animList);
        runningAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                host.getTransparentView().onContentAnimationEnd();
                commonContent.setTranslationZ(0f);
                if (callback != null) {
                    callback.run();
                }
            }
        });
        runningAnimator.start();
    }

    /**
     * Without gesture navigation, the host panel moves down by the offset and the shortcuts
     * container moves up by the same amount. With gesture navigation, only the container is reset
     * to 0. The content and handle move up by the offset in both modes.
     */
    private void setContentTranslationY(int offsetY) {
        if (!SideSlideController.getInstance(context).isGestureNavigation()) {
            host.getPanelView().setTranslationY(offsetY);
            shortcutsContainer.setTranslationY(-offsetY);
        } else {
            shortcutsContainer.setTranslationY(0);
        }
        commonContent.setTranslationY(-offsetY);
        handleLayout.setTranslationY(-offsetY);
    }

    /**
     * With animate false the host panel is left alone, and only the three views move by the
     * negated offset.
     */
    private void setVerticalOffset(int offset, boolean animate) {
        if (animate) {
            host.getPanelView().translateY(offset, animate);
        }
        commonContent.setTranslationY(-offset);
        shortcutsContainer.setTranslationY(-offset);
        handleLayout.setTranslationY(-offset);
    }

    /**
     * The panel moves by offsetX, and the content, container and handle move by the opposite
     * amount.
     */
    private void translateHorizontally(int offsetX) {
        host.getPanelView().setTranslationX(offsetX);
        commonContent.setTranslationX(-offsetX);
        shortcutsContainer.setTranslationX(-offsetX);
        handleLayout.setTranslationX(-offsetX);
    }

    private void setHorizontalOffset(int offsetX, boolean animate) {
        if (animate) {
            host.getPanelView().translateX(offsetX, animate);
        }
        commonContent.setTranslationX(-offsetX);
        shortcutsContainer.setTranslationX(-offsetX);
        handleLayout.setTranslationX(-offsetX);
    }

    /**
     * Forwards the factor to the shortcut center's title scale. For example, 0.6 is the collapsed
     * size and 1 is full size.
     */
    private void scaleTitle(float scaleX) {
        shortcutCenter.setTitleScale(scaleX);
    }

    private void translateHeaderY(float translationY) {
        header.setTranslationY(translationY);
    }

    private void setCollapseRotation(float rotation) {
        collapseButton.setRotation(rotation);
    }

    private void setShortcutsAlpha(float alpha) {
        shortcutsContainer.setAlpha(alpha);
    }

    private void setDividerTranslationY(float y) {
        divider.setTranslationY(y);
    }

    private void setCollapsedTranslationX(float translationX) {
        collapsedHeader.setTranslationX(translationX);
    }

    /**
     * Always uses the header's full measured height, and only the horizontal span changes between
     * frames.
     */
    private void setClipRange(int left, int right) {
        clipRect.left = left;
        clipRect.right = right;
        clipRect.top = 0;
        clipRect.bottom = header.getMeasuredHeight();
        header.setClipBounds(clipRect);
    }

    /**
     * Acts only when the views are built. It refreshes the handle arrow, pauses the shortcut
     * plugin and refreshes the guides.
     */
    public void onStop() {
        if (!expanded) {
            return;
        }

        handleLayout.updateArrowIcon(rotation);
        guideController.pauseShortcut();
        shortcutGuideManager.refreshGuides();
    }

    public View getCommonContent() {
        return commonContent;
    }

    /**
     * Returns null when the shortcut-center views are not built.
     */
    public View getShortcutsContainer2() {
        return shortcutsContainer;
    }

    public View getHandleLayout() {
        return handleLayout;
    }

    public View getHeader() { return header; }

    /**
     * The header's layout bottom plus its current translation, for example 200 + (−40) = 160 when
     * collapsed in portrait.
     */
    public float getHeaderBottom() {
        return header.getBottom() + header.getTranslationY();
    }

    public void setGuideHidden(boolean hidden) {
        guideHidden = hidden;
        updateBackgroundVisibility();
    }

    /**
     * Shows the background only in portrait (rotation 0 or 180), without gesture navigation, and
     * while the guide is not hidden. Nothing happens when no background image was created.
     */
    private void updateBackgroundVisibility() {
        if (backgroundImage != null) {
            if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                    && !SideSlideController.getInstance(context).isGestureNavigation()
                    && !guideHidden) {
                backgroundImage.setVisibility(View.VISIBLE);
            } else {
                backgroundImage.setVisibility(View.GONE);
            }
        }
    }
}
