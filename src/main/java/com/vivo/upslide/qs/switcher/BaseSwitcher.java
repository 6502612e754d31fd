/*
 * Base for the control-centre switcher tiles. The constructor inflates the tile layout and finds
 * the label, badge and Lottie view, then runs the subclass hooks initViews and initData before it
 * wires the click listeners, sizes the label and finally calls initListeners. Subclasses draw
 * their state through bindState and refreshState, and several paths end in refreshState: the end
 * of an animation, refresh, setPending and setDarkMode. A SwitcherHelper must be attached with
 * attachController before playAnimation, runOnController or updateDialogSetting run, because they
 * use it without a null check. Specs are strings of the form system(name) or custom(name), and the
 * static helpers check and build them.
 */
package com.vivo.upslide.qs.switcher;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.k;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.CreateDrawableUtils;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.FlagHolder;

import java.util.HashMap;

/**
 * 控制中心开关的基类，包含了开关的基本属性和操作，子类可自行添加额外的行为和显示内容
 */
public abstract class BaseSwitcher {
    /**
     * String resource shown as the label whenever overrideTitle is empty.
     */
    protected int titleRes;
    /**
     * Both context fields point at the same Context, assigned once in the constructor.
     */
    protected Context context;
    protected Context mContext;
    protected Drawable normalIcon;
    /**
     * Returned by getIcon; the base class never assigns it, so it stays null unless a subclass
     * sets it.
     */
    protected Drawable icon;
    protected Drawable selectedIcon;
    protected Drawable disabledIcon;
    /**
     * Root of the inflated tile; its tag is set to this switcher, so code that holds only the view
     * can get the switcher back through getTag.
     */
    private FrameLayout container;
    protected ImageView newBadge;
    protected TextView textView;
    /**
     * Kept INVISIBLE except while playAnimation runs a composition; the end listener and
     * hideAnimation hide it again.
     */
    protected LottieAnimationView animationView;
    /**
     * When this is still null after initData, the constructor makes the label non-clickable and
     * removes its background.
     */
    protected View.OnClickListener clickListener;
    protected View.OnLongClickListener longClickListener;
    /**
     * Null until attachController runs.
     */
    protected SwitcherHelper controller;
    /**
     * Comes from SwitcherHelper.getMainHandler; setPending and lockTouchTemporarily post their
     * work to it.
     */
    protected Handler handler;
    /**
     * The constructor and updateLabel reload both colours from resources, but only the constructor
     * applies textColor to the label.
     */
    protected int activeColor;
    protected int textColor;
    /**
     * Validated by the public constructor and assigned only after every init hook has run, so it
     * is still null inside initViews, initData and initListeners.
     */
    protected String spec;
    /**
     * Last style given to applyStyle; applyTheme applies it again.
     */
    protected SwitcherStyle style;
    protected LottieComposition enterComposition;
    protected LottieComposition exitComposition;
    protected LottieComposition enableComposition;
    protected LottieComposition disableComposition;

    protected k enterAnimator;
    protected k exitAnimator;
    protected k enableAnimator;
    protected k disableAnimator;
    /** Loads a Lottie asset through the animation view; the tiles call it under these names. */
    protected final AnimationLoader animationLoader = new AnimationLoader();
    protected final AnimationLoader compositionFactory = animationLoader;

    protected String tabName;
    protected String opName;
    protected String statusName;
    protected String extraName;
    protected String specArgument;
    protected String fallbackSpec;

    /**
     * Matches the label's enabled state; only setDisabled changes it.
     */
    private boolean disabled = false;
    /**
     * One-shot label text: updateLabel shows it once and then clears it, so it has to be set again
     * before each updateLabel call that should use it.
     */
    protected String overrideTitle = null;
    protected OnStyleChangedListener styleListener;
    protected boolean pending = false;
    /**
     * Set by performClick; while it is false, playAnimation does nothing.
     */
    protected boolean visible = true;

    /** 新建一个 Switcher
     *
     * @param context 用于加载各种资源
     * @param titleRes Switcher 的名字
     */
    private BaseSwitcher(Context context, int titleRes) {
        this.context = mContext = context;
        this.titleRes = titleRes;
        handler = SwitcherHelper.getMainHandler();
        // Inflated with a null parent, so the root carries no layout params until it is added to a
        // parent.
        container = (FrameLayout) LayoutInflater.from(context).inflate(
                R.layout.vivo_upslide_switcher, null);
        textView = (TextView) container.findViewById(R.id.switcher);
        newBadge = (ImageView) container.findViewById(R.id.switcher_new);
        animationView = (LottieAnimationView) container
                .findViewById(R.id.animation_view);
        // Hidden until playAnimation makes it visible.
        animationView.setVisibility(View.INVISIBLE);
        textView.setForceDarkAllowed(false);
        animationView.setForceDarkAllowed(false);
        // These hooks run before the listener checks below, so a clickListener or
        // longClickListener assigned here gets attached to the label; one assigned only in
        // initListeners does not.
        initViews();
        initData();
        if (clickListener == null) {
            textView.setClickable(false);
            textView.setBackgroundResource(0);
        } else {
            textView.setOnClickListener(clickListener);
        }
        if (longClickListener != null) {
            textView.setOnLongClickListener(longClickListener);
        }
        // The paragraph is laid out right-to-left if it contains any strong RTL character; the
        // two-line limit set here is overridden by applyTextLayout below for a Chinese locale.
        textView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(2);
        // The dimensions are truncated to whole pixels and written into the label's layout params
        // from the inflated layout.
        int switcherContentWidth = (int) context.getResources()
                .getDimension(R.dimen.vivo_upslide_switcher_content_width);
        int switcherContentHeight = (int) context.getResources()
                .getDimension(R.dimen.vivo_upslide_switcher_content_height);
        android.view.ViewGroup.LayoutParams LayoutParams = textView
                .getLayoutParams();
        LayoutParams.height = switcherContentHeight;
        LayoutParams.width = switcherContentWidth;
        textView.setLayoutParams(LayoutParams);
        activeColor = context.getResources().getColor(
                R.color.color_internet_center_light);
        textColor = context.getResources().getColor(
                R.color.vivo_upslide_switcher_text_color_dark);
        textView.setTextColor(textColor);
        textView.setText(titleRes);
        // Runs after the defaults above, so its locale-dependent gravity, line count and text size
        // win over them.
        applyTextLayout();
        newBadge.setVisibility(View.GONE);

        container.setTag(this);
        // Last step, so listeners set up here see a fully configured label.
        initListeners();
    }

    /**
     * The private constructor builds the views and runs every hook before the spec is checked. A
     * null spec throws NullPointerException from isValidSpec rather than IllegalArgumentException.
     */
    public BaseSwitcher(Context context, int titleRes, String spec) {
        this(context, titleRes);
        if (!isValidSpec(spec)) {
            throw new IllegalArgumentException("The switcher's spec is invalid");
        }
        this.spec = spec;
    }

    /**
     * False when there is no animation view; otherwise the animation view decides.
     */
    protected boolean isAnimating() {
        return animationView != null && animationView.d();
    }

    /**
     * Plays only when the controller reports a theme as available, the composition is non-null and
     * visible is true. A call made while an animation is still running is dropped, not queued.
     */
    protected void playAnimation(boolean forceStop, LottieComposition composition) {
        if (controller.isThemeAvailable() && composition != null && visible) {
            if (!isAnimating()) {
                animationView.setVisibility(View.VISIBLE);
                animationView.c(false);
                // Lottie looks for the composition's images under the images/ folder of the app
                // assets.
                animationView.setImageAssetsFolder("images/");
                animationView.b();
                animationView.setComposition(composition);
                animationView.c();
                animationView.a(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The tile is redrawn first and the animation view hidden afterwards, so
                        // the new state is already on screen when the animation disappears.
                        refreshState();
                        animationView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        }
    }

    // 初始化 view
    public abstract void initViews();

    /** 初始化开关的数据 */
    public abstract void initData();

    /** 初始化 View 的点击等行为 */
    public abstract void initListeners();

    /** 刷新 View 的显示 */
    public abstract void bindState();

    /** 刷新开关的状态 */
    public abstract void refreshState();

    public int getTitleRes() {
        return titleRes;
    }

    public Drawable getIcon() {
        return icon;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * visible is stored before the listener runs, so any playAnimation call made during this click
     * sees the new value. Without a click listener nothing happens and visible keeps its old
     * value.
     */
    public void performClick(boolean visible) {
        if (clickListener != null) {
            this.visible = visible;
            clickListener.onClick(textView);
        }
    }

    /**
     * Returns false when no long-click listener is set.
     */
    public boolean performLongClick() {
        return longClickListener != null ? longClickListener.onLongClick(textView) : false;
    }

    /**
     * A disabled label ignores taps, but performClick does not check this flag and still calls the
     * listener.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        textView.setEnabled(!disabled);
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Does nothing before attachController; afterwards it calls the controller's onPanelResume.
     */
    protected void notifyStateChanged() {
        if (controller != null) {
            controller.onPanelResume();
        }
    }

    /**
     * Also registers this switcher on the default EventBus; detachFromBus removes that
     * registration.
     */
    public void attachController(SwitcherHelper controller) {
        this.controller = controller;
        EventBus.getDefault().register(this);
    }

    /**
     * 清空开关的标题
     */
    protected void clearOverrideTitle() {
        overrideTitle = null;
    }

    /**
     * Reloads both colours and shows overrideTitle if it is non-empty, otherwise titleRes, then
     * clears the override. Pass true for language when the text layout should be rebuilt for the
     * current locale. bindState runs last, so the subclass draws on top of the new text.
     */
    protected void updateLabel(boolean language) {
        activeColor = context.getResources().getColor(
                R.color.color_internet_center_light);
        textColor = context.getResources().getColor(
                R.color.vivo_upslide_switcher_text_color_dark);
        if (!TextUtils.isEmpty(overrideTitle)) {
            textView.setText(overrideTitle);
        } else {
            textView.setText(titleRes);
        }
        clearOverrideTitle();
        if (language) {
            applyTextLayout();
        }
        bindState();
    }

    /**
     * 设置开关文字的排版、间距和字号
    */
    private void applyTextLayout() {
        // Chinese locale: one line, top-anchored text and a gap below the top icon. Other locales:
        // no gap, centred text and up to two lines, so longer labels can wrap.
        if (DeviceUtils.isChineseLocale()) {
            textView.setCompoundDrawablePadding(context.getResources()
                    .getDimensionPixelOffset(R.dimen.vivo_upslide_padding_between_icon_and_name));
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            textView.setMaxLines(1);
        } else {
            textView.setCompoundDrawablePadding(0);
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(2);
        }
        int padding = context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_switcher_content_padding);
        textView.setPadding(padding, 0, padding, 0);
        // The size is a pixel dimension, so it is passed as COMPLEX_UNIT_PX to keep it from being
        // scaled again as sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_switch_text_size));
    }

    /**
     * 上报开关的操作事件，包括开关名称，执行的操作和开关状态
     */
    protected void reportEvent(String tabName, String opName, String statusName) {
        // The keys tab, op and status go to CollectDataHelper together with fixed event ids; a
        // null argument is stored as a null value, which HashMap accepts.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tab", tabName);
        params.put("op", opName);
        params.put("status", statusName);
        CollectDataHelper.getInstance(context).collect("1063",
                "10638", params);
    }

    /**
     * 判断该 spec 是否为系统开关
     * @param spec 开关的标签
     * @return 系统开关返回 true，否则返回 false
     */
    public static boolean isSystemSpec(String spec) {
        // system(wifi) gives true and custom(wifi) gives false; a null spec throws
        // NullPointerException.
        return spec.startsWith("system(") && spec.endsWith(")");
    }

    /**
     * 获取 spec 中的关键字
     * @return spec 标签中括号内的内容
     */
    public String getSpecArgument() {
        // Uses the first '(' and the first ')', so system(wifi) gives wifi. The constructor's
        // isValidSpec check guarantees that both characters are present.
        int start = spec.indexOf('(');
        int end = spec.indexOf(')');
        return spec.substring(start + 1, end);
    }

    /** 获取开关的标签 */
    public String getSpec() {
        return spec;
    }

    public static boolean isValidSpec(String spec) {
        // custom(notes) and system(wifi) pass; a bare wifi fails because it has neither prefix.
        return (spec.startsWith("custom(") || spec.startsWith("system("))
                && spec.endsWith(")");
    }

    /**
     * 构造开关的标签
     * @param value spec 中的关键字
     * @param flag 系统开关为 true，应用开关为 false
     * @return 返回开关的标签
     */
    public static String buildSpec(String value, boolean flag) {
        // buildSpec("wifi", true) gives system(wifi), which isSystemSpec accepts and
        // getSpecArgument turns back into wifi.
        return (flag ? "system(" : "custom(") + value + ")";
    }

    /**
     * Sets the FlagHolder flag at once and clears it 5000 ms later on the handler. Each call posts
     * its own reset, so with calls at 0 s and 2 s the flag is already cleared at 5 s.
     */
    public void lockTouchTemporarily() {
        FlagHolder.setEnabled(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FlagHolder.setEnabled(false);
            }
        }, 5000L);
    }

    protected void runOnController(Runnable runnable) {
        // Passes the runnable to the controller's postToHost; attachController must have run
        // first.
        controller.postToHost(runnable);
    }

    public void attachMonitor(OnStyleChangedListener listener) {
        styleListener = listener;
    }

    /**
     * Does nothing before the first applyStyle call.
     */
    public void applyTheme() {
        if (style != null) {
            applyStyle(style);
        }
    }

    public void applyStyle(SwitcherStyle newStyle) {
        // Null styles are ignored. Otherwise the style is kept for applyTheme, its colour, text
        // and top icon replace the label's, and the listener receives this switcher's spec.
        // setCompoundDrawables uses the drawable's existing bounds, so the icon needs bounds set
        // before it will show.
        if (newStyle != null) {
            style = newStyle;
            textView.setTextColor(newStyle.color);
            textView.setCompoundDrawables(null, newStyle.icon, null, null);
            textView.setText(newStyle.text);
            if (styleListener != null) {
                styleListener.onStyleChanged(spec, newStyle);
            }
        }
    }

    public void refresh() {
        refreshState();
    }

    public void setPending(boolean pending) {
        // The flag is set at once, but refreshState is posted to the handler, so the redraw
        // happens in a later message and never inside this call.
        this.pending = pending;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * applyStyle calls it with the switcher's spec as tile and the style that was just applied.
     */
    public interface OnStyleChangedListener {
        void onStyleChanged(String tile, SwitcherStyle style);
    }

    public void detachFromBus() {
        EventBus.getDefault().unregister(this);
    }

    public void showUpslideDialog() {
        // Writing to Settings.Global needs the WRITE_SECURE_SETTINGS permission; without it the
        // platform throws SecurityException.
        Settings.Global.putInt(context.getContentResolver(), "upslide_dialog_show", 1);
    }

    public void updateDialogSetting() {
        // Resets the flag to 0 only when the controller reports that no switcher is active.
        if (!controller.hasActiveSwitcher()) {
            Settings.Global.putInt(context.getContentResolver(), "upslide_dialog_show",
                    0);
        }
    }

    public void hideAnimation() {
        if (animationView != null) {
            animationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 获取开关的图标
     * @param iconName 图标的名称
     * @param iconId 图标的资源 id
     * @param defaultIcon 默认图标
     * @return 返回相应的 drawable
     */
    protected Drawable loadIcon(String iconName, int iconId, Drawable defaultIcon) {
        // Passes the name, resource id and default straight to
        // CreateDrawableUtils.createDrawableIfNeeded.
        return CreateDrawableUtils.createDrawableIfNeeded(context, iconName, iconId, defaultIcon);
    }

    /** Follows the panel's dark mode: reloads colours and icons, then redraws. */
    public void setDarkMode(boolean darkMode) {
        // updateLabel(false) keeps the current text layout, reloads the colours, resets the label
        // text and calls bindState; refreshState then runs after it.
        updateLabel(false);
        refreshState();
    }

    /**
     * All four methods end in the same call on animationView with the asset name, so the names are
     * interchangeable; animationView must already exist.
     */
    protected class AnimationLoader {
        public k load(String assetName) {
            return animationView.a(assetName);
        }

        public k loadAnimation(String assetName) {
            return load(assetName);
        }

        public k loadFromAsset(String assetName) {
            return load(assetName);
        }

        public k fromAsset(String assetName) {
            return load(assetName);
        }
    }

    /** 开关的样式，包含文字的颜色、图标和文字 */
    public class SwitcherStyle {
        /**
         * SwitcherStyle is an inner class, so each instance belongs to a BaseSwitcher instance;
         * applyStyle copies color, icon and text into the label, with icon becoming the top
         * compound drawable.
         */
        public int color;
        public Drawable icon;
        public CharSequence text;
    }
}
