/*
 * Hosts the recents screen as a FrameLayout holding the task stack, an empty-state label, a
 * one-time whitelist tip, a clear-all (speed-up) panel and split-screen buttons, and measures and
 * places them itself. showStack stores the stack and hides every overlay. updateStack or a
 * StackLayoutModeEnteredEvent then reveals either the speed-up panel and tip or, when a docked
 * task existed at launch, the split-screen buttons. Launch events fade them out again. The
 * rotation held in mode decides portrait checks, the speed-up position and the nav-bar offset of
 * the buttons, while the stored stack keeps the tip and speed-up panel hidden when it has no
 * tasks.
 */
package com.vivo.upslide.recents.card_recents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.ConfigurationChangedEvent;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.recents.RecentsLaunchState;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EmptyRecentEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.GoHomeEvent;
import com.vivo.upslide.recents.events.LaunchLastTaskEvent;
import com.vivo.upslide.recents.events.LaunchSplitScreenEvent;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.events.SpeedUpAnimationFinishedEvent;
import com.vivo.upslide.recents.events.SpeedUpClickedEvent;
import com.vivo.upslide.recents.events.StackLayoutModeEnteredEvent;
import com.vivo.upslide.recents.events.TaskMoveDownEnoughEvent;
import com.vivo.upslide.recents.misc.BitmapUtils;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.StackSnapshot;
import com.vivo.upslide.ui.AlphaOptimizeLinearLayout;
import com.vivo.upslide.ui.AlphaOptimizeTextView;
import com.vivo.upslide.utils.WallpaperBlurManager;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.IrregularScreenUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

/**
 * A container for a task stack view and the default no-recent-task view.
 */
public class RecentsView extends FrameLayout {
    /**
     * Kept for resource lookups, inflation and preferences after construction.
     */
    private Context context;
    private TaskStackView taskStackView;
    private TextView emptyView;
    /**
     * Holds only the fade-in animator so resetBackgroundAlpha can cancel it; hideBackground uses
     * its own local animator.
     */
    private ValueAnimator backgroundAnimator;
    /**
     * Stays null when the preference says the tip was already shown at construction, so every use
     * checks for null first.
     */
    private AlphaOptimizeTextView whitelistTip;
    private AlphaOptimizeLinearLayout speedUpView;
    private AlphaOptimizeLinearLayout multiWindowButtons;
    private TextView clearTipsView;
    private TextView enterMiniLauncherButton;
    private TextView exitSplitScreenButton;

    /**
     * Y position of the whitelist tip, recomputed by computeTipsMargin in the constructor,
     * showStack and updateStack.
     */
    private int tipsTopMargin;
    /**
     * Fixed Y position of the split-screen buttons, read once in the constructor.
     */
    private int buttonsTopMargin;
    /**
     * Set by StackLayoutModeEnteredEvent and cleared by showStack or either launch event; exposed
     * through isStackLayoutMode.
     */
    private boolean stackLayoutMode;
    /**
     * Mirrors the "showed_whitelist_tip" preference and is cleared for good after the first
     * completed drag-down of a task.
     */
    private boolean showWhitelistTip;
    /**
     * Last stack given to showStack; while it is null or empty, the tip and speed-up panel stay
     * hidden.
     */
    private StackSnapshot taskStackModel;
    private SharedPreferences preferences;

    /**
     * Cached so updateLocale can tell when the texts must be reloaded.
     */
    private Locale locale;
    /**
     * Holds a Surface.ROTATION_* value, not a layout mode; isPortraitMode, needsNavOffset and
     * layoutSpeedUp depend on it.
     */
    private int mode = Surface.ROTATION_0;

    public RecentsView(Context context) {
        this(context, null);
    }

    public RecentsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Order matters here: preferences must be set before initWhitelistTip reads them, and children
     * are added as empty view, tip, stack, speed-up panel and buttons, so under FrameLayout's
     * default order the later ones draw over the stack.
     */
    public RecentsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        // Seeds the rotation from the launch helper when one exists; otherwise it stays ROTATION_0
        // and the view starts in portrait.
        SystemServicesProxy launchHelper = RecentsManager.getLaunchStateHelper();
        if (launchHelper != null) {
            mode = launchHelper.getDisplayRotation();
        }

        computeTipsMargin();

        buttonsTopMargin =
                getContext().getResources().getDimensionPixelSize(R.dimen.tips_multi_window_margin_top_v);

        preferences = context.getSharedPreferences("recent_operation_tips", Context.MODE_PRIVATE);
        locale = context.getResources().getConfiguration().getLocales().get(0);

        // Tapping the empty-state label sends GoHomeEvent(true), the same event vibrateAndGoHome
        // sends after its delay.
        emptyView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_empty_task_view, null);
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().send(new GoHomeEvent(true));
            }
        });
        addView(emptyView);

        initWhitelistTip();

        taskStackView = new TaskStackView(context);
        addView(taskStackView);

        speedUpView = (AlphaOptimizeLinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_speed_up, null);
        Button speedUpButton = (Button) speedUpView.findViewById(R.id.clear_all);
        clearTipsView = (TextView) speedUpView.findViewById(R.id.tips_clear);
        // The inner button is made non-clickable so taps fall through to the speedUpView
        // container, whose listener does the clear-all work.
        speedUpButton.setForceDarkAllowed(false);
        speedUpButton.setClickable(false);

        speedUpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the panel at once and re-enables it after 500 ms so quick repeat taps
                // send only one SpeedUpClickedEvent; SpeedUpAnimationFinishedEvent can re-enable
                // it sooner.
                speedUpView.setClickable(false);
                com.vivo.upslide.recents.events.EventBus.getDefault().send(new SpeedUpClickedEvent());

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speedUpView.setClickable(true);
                    }
                }, 500);

                // Reports the clear-all tap to the data collection helper with an "option"
                // parameter.
                HashMap<String, String> params = new HashMap<>();
                params.put("option", "clearAll");
                CollectDataHelper.getInstance(getContext()).collect("1063", "106347", params);
            }
        });

        // Relies on mode already being set above, since the margin chosen depends on
        // isPortraitMode.
        updateClearTipsMargin();
        addView(speedUpView);

        multiWindowButtons =
                (AlphaOptimizeLinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_multi_window_buttons, null);
        enterMiniLauncherButton = (TextView) multiWindowButtons.findViewById(R.id.enter_minilauncher);
        enterMiniLauncherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().send(new GoHomeEvent());
            }
        });
        exitSplitScreenButton = (TextView) multiWindowButtons.findViewById(R.id.exit_split_screen);
        exitSplitScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().send(new LaunchSplitScreenEvent("reas_rct"));
            }
        });
        addView(multiWindowButtons);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Measure the stack view with the full width and height of the window.
        if (taskStackView.getVisibility() != GONE) {
            taskStackView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (speedUpView.getVisibility() != GONE) {
            final int atMostWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
            final int atMostHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            speedUpView.measure(atMostWidthSpec, atMostHeightSpec);
        }

        if (whitelistTip != null && whitelistTip.getVisibility() != GONE) {
            final int atMostWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
            final int atMostHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            whitelistTip.measure(atMostWidthSpec, atMostHeightSpec);
        }

        if (emptyView.getVisibility() != GONE) {
            final int specWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
            final int specHeight = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            emptyView.measure(specWidth, specHeight);
        }

        if (multiWindowButtons.getVisibility() != GONE) {
            final int atMostWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
            final int atMostHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            multiWindowButtons.measure(atMostWidthSpec, atMostHeightSpec);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * 主要用来在容器中布局控件的位置
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        /* 清理全部按钮 */
        if (speedUpView.getVisibility() != GONE) {
            layoutSpeedUp();
        }

        /* 白名单提示语 */
        if (whitelistTip != null && whitelistTip.getVisibility() != GONE) {
            layoutWhitelistTip();
        }

        /* 任务栈列表 */
        if (taskStackView.getVisibility() != GONE) {
            taskStackView.layout(left, top, left + getMeasuredWidth(), top + getMeasuredHeight());
        }

        /* 无任务界面emptyView */
        if (emptyView.getVisibility() != GONE) {
            emptyView.layout(left, top, left + emptyView.getMeasuredWidth(),
                    top + emptyView.getMeasuredHeight());
        }

        /* 多窗口相关按键 */
        if (multiWindowButtons.getVisibility() != GONE) {
            layoutMultiWindowButtons();
        }
    }

    /**
     * Returns the task stack view.
     */
    public TaskStackView getTaskStackView() {
        return taskStackView;
    }

    /* Computes the top margin of the whitelist tip. */
    private void computeTipsMargin() {
        // On irregular screens the value from getEarHeight is added to the irregular-screen margin
        // so the tip sits below that area; other screens use the plain margin.
        if (IrregularScreenUtils.isIrregularScreen()) {
            tipsTopMargin = IrregularScreenUtils.getEarHeight() + context.getResources().getDimensionPixelSize(R.dimen.tips_move_irregular_margin_top);
        } else {
            tipsTopMargin = context.getResources().getDimensionPixelSize(R.dimen.tips_move_margin_top);
        }
    }

    private void initWhitelistTip() {
        // Defaults to true, so the tip shows until the preference is written as false; after that
        // the view is never inflated and whitelistTip stays null.
        showWhitelistTip = preferences.getBoolean("showed_whitelist_tip", true);
        if (showWhitelistTip) {
            whitelistTip = (AlphaOptimizeTextView) LayoutInflater.from(context).inflate(R.layout.layout_swipe_tips, null);
            addView(whitelistTip);
            whitelistTip.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns true only when the tip was actually made visible: it exists, the screen is portrait,
     * the stack has tasks and showWhitelistTip is still set. Otherwise the tip is set GONE.
     */
    private boolean updateWhitelistTip() {
        boolean result = false;
        if (whitelistTip != null) {
            if (isPortraitMode() && taskStackModel != null && taskStackModel.getTaskCount() != 0) {
                if (showWhitelistTip) {
                    whitelistTip.setText(getResources().getText(R.string.vivo_click_to_lock_or_unlock));
                    // Alpha is reset to 1 here; animated callers rely on animateViewAlpha setting
                    // it back to 0 before fading in.
                    whitelistTip.setAlpha(1f);
                    whitelistTip.setVisibility(VISIBLE);
                    result = true;
                } else {
                    whitelistTip.setVisibility(GONE);
                }
            } else {
                whitelistTip.setVisibility(GONE);
            }
        }
        return result;
    }

    private void layoutSpeedUp() {
        // Centres the panel horizontally and vertically inside the bottom band, whose height is (1
        // - 0.6519) / 2 of the view height. For example, with a height of 2000 the band is 348.1
        // tall and starts at 1651.9; a 100-tall panel in landscape gets top (348.1 - 100) / 2 +
        // 1651.9, which truncates to 1775.
        int left = (getMeasuredWidth() - speedUpView.getMeasuredWidth()) / 2;
        int top;
        int basePosition = getMeasuredHeight();
        if (isPortraitMode()) {
            // In portrait the nav-bar inset is taken from the band first, so with an inset of 100
            // the same example gives top 1725.
            top = (int) ((((1f - 0.6519f) * basePosition / 2.0f) -
                    DimenUtils.getInstance(context).getNavBarInset() - speedUpView.getMeasuredHeight()) / 2f
                    + (basePosition * 0.6519f + (basePosition * (1f - 0.6519f) / 2.0f)));
        } else {
            top = (int) ((((1f - 0.6519f) * basePosition / 2.0f) -
                    speedUpView.getMeasuredHeight()) / 2f
                    + (basePosition * 0.6519f + (basePosition * (1f - 0.6519f) / 2.0f)));
        }
        speedUpView.layout(left, top, left + speedUpView.getMeasuredWidth(),
                top + speedUpView.getMeasuredHeight());
    }

    private void layoutWhitelistTip() {
        int left = (getMeasuredWidth() - whitelistTip.getMeasuredWidth()) / 2;
        int top = tipsTopMargin;
        whitelistTip.layout(left, top, left + whitelistTip.getMeasuredWidth(),
                top + whitelistTip.getMeasuredHeight());
    }

    private void layoutMultiWindowButtons() {
        // Does nothing until the buttons have a measured size, because setMode also calls this
        // from a posted runnable that can run before any measure pass.
        if (multiWindowButtons.getMeasuredWidth() > 0 && multiWindowButtons.getMeasuredHeight() > 0) {
            // Right-aligned, and shifted left by the nav-bar size when needsNavOffset is true.
            int left = getMeasuredWidth() - multiWindowButtons.getMeasuredWidth();
            if (needsNavOffset()) {
                left -= DimenUtils.getInstance(context).getNavBarSize();
            }

            int top = buttonsTopMargin;
            multiWindowButtons.layout(left, top, left + multiWindowButtons.getMeasuredWidth(),
                    top + multiWindowButtons.getMeasuredHeight());
        }
    }

    boolean needsNavOffset() {
        NavigationConfiguration config = NavigationConfiguration.getInstance(context.getApplicationContext());
        // True only in standard navigation mode, when the rotation is 90, or when it is 270 and
        // shouldPreventAccident is set.
        return config.isStandardMode() &&
                (mode == Surface.ROTATION_90 ||
                        (mode == Surface.ROTATION_270 && config.shouldPreventAccident()));
    }

    private boolean isPortraitMode() {
        // Rotations 0 and 180 count as portrait; 90 and 270 count as landscape.
        return mode ==  Surface.ROTATION_0 || mode == Surface.ROTATION_180;
    }

    /**
     * 初始化呈现任务列表
     */
    public void showStack(RecentsLaunchState launchState, Rect triggerRect,
                          StackSnapshot stack, Task task) {
        // 保存任务堆栈model
        taskStackModel = stack;

        // 取消堆栈列表
        stackLayoutMode = false;

        // 重置顶部提示栏偏移量
        computeTipsMargin();

        // Every overlay starts hidden; they are revealed later by updateStack or
        // StackLayoutModeEnteredEvent.
        speedUpView.setVisibility(GONE);
        if (whitelistTip != null) {
            whitelistTip.setVisibility(GONE);
        }
        multiWindowButtons.setVisibility(GONE);
        // An empty stack shows the empty label, vibrates and returns home after 500 ms, yet
        // setupStack below still runs with the empty stack.
        if (stack.getTaskCount() == 0) {
            setContentVisible(true);
            vibrateAndGoHome();
        } else {
            setContentVisible(false);
        }
        taskStackView.setupStack(launchState, triggerRect, stack, task);
    }

    public void setContentVisible(boolean visible) {
        // Passing true shows the empty label and hides the stack; passing false does the reverse.
        taskStackView.setVisibility(visible ? GONE : VISIBLE);
        emptyView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void updateStack(RecentsLaunchState launchState, Rect triggerRect) {
        computeTipsMargin();
        taskStackView.updateStack(launchState, triggerRect);
        // With no docked task at launch, the tip and speed-up panel appear without animation and
        // the buttons are hidden. With a docked task only the buttons are shown, and the tip and
        // panel are left as they were.
        if (!RecentsManager.getLaunchStateHolder().getPrimaryState().vivoLaunchState.hasDockedTaskWhenLaunch) {
            setWhitelistTipVisible(true, false);
            setSpeedUpVisible(true, false);
            setMultiWindowButtonsVisible(false, false);
        } else {
            setMultiWindowButtonsVisible(true, false);
        }
    }

    public void clearTasks() {
        // Releases every task view held by the stack, leaving this view's overlays unchanged.
        taskStackView.releaseAllTaskViews();
    }

    /* 设置背景图片 */
    public void setBlurWallpaperBackground(int rotation) {
        // The rotation is stored before the early return, so it is kept even when no launch helper
        // exists.
        mode = rotation;
        SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
        if (ssp == null) {
            UpSlideLog.logWarn("RecentsView", "set blur wallpaper ssp is null!");
            return;
        }
        Rect cropInScreen = ssp.getCropInScreen();
        WallpaperBlurManager manager = WallpaperBlurManager.getInstance(context);
        final Bitmap bitmap = manager.getCachedBlurWallpaper();
        Bitmap cropedBmp = BitmapUtils.rotateAndCrop(context, bitmap, cropInScreen, rotation);
        // A null crop is only logged; a BitmapDrawable is still set as the background, so the fade
        // methods still find a non-null drawable.
        if (cropedBmp == null) {
            UpSlideLog.logWarn("RecentsView", "after crop and rotate bitmap is null! cropInScreen: " +
                    cropInScreen + ", currentRotation: " + rotation);
        }
        setBackground(new BitmapDrawable(getResources(), cropedBmp));
    }

    /* 淡出背景图片，淡出whitelistTip、speedUpView；immediate为true时直接移除背景 */
    public void hideBackground(boolean immediate) {
        if (immediate) {
            setBackground(null);
            return;
        }
        final BitmapDrawable bitmapDrawable = (BitmapDrawable) getBackground();
        if (bitmapDrawable == null) {
            return;
        }
        // The fade takes 150 ms when the nav-bar position is 0 and 450 ms otherwise; the tip and
        // speed-up panel fade with the same duration, started from onAnimationStart.
        boolean underBottomNavBar =
                HomeNavigationHelper.getInstance(context).getNavBarPosition() == 0;
        final int fadeDuration = underBottomNavBar ? 150 : 450;

        // Animates the drawable alpha from 255 down to 0, and the background is removed only when
        // the animation ends.
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.setDuration(fadeDuration);
        animator.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                bitmapDrawable.setAlpha(alpha);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (whitelistTip != null) {
                    whitelistTip.animate().alpha(0f).setDuration(fadeDuration).withLayer().start();
                }
                speedUpView.animate().alpha(0f).setDuration(fadeDuration).withLayer().start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setBackground(null);
            }
        });
        animator.start();
    }

    public void fadeInBackground() {
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) this.getBackground());
        if (bitmapDrawable == null) {
            return;
        }
        // Starts at alpha 0 so the full image does not flash before the first frame of the 300 ms
        // fade-in.
        bitmapDrawable.setAlpha(0);
        backgroundAnimator = ValueAnimator.ofInt(0, 255);
        backgroundAnimator.setDuration(300);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                bitmapDrawable.setAlpha(alpha);
            }
        });
        backgroundAnimator.start();
    }

    public void resetBackgroundAlpha() {
        if (backgroundAnimator != null) {
            // Cancels first, because a running fade-in would otherwise overwrite the full alpha
            // set below on its next frame.
            backgroundAnimator.cancel();
        }
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) this.getBackground());
        if (bitmapDrawable != null) {
            bitmapDrawable.setAlpha(255);
        }
    }

    public void resetStackScroll() {
        // Delegates to the stack's dismiss; this view's overlays are not touched.
        taskStackView.dismiss();
    }

    /**
     * Set mode
     */
    public void setMode(int mode) {
        // Also passes the rotation to the stack through setRotation.
        this.mode = mode;
        taskStackView.setRotation(mode);

        // Posted so the new margin and button position are applied after the current call
        // finishes; the button offset can change with rotation through needsNavOffset.
        post(new Runnable() {
            @Override
            public void run() {
                updateClearTipsMargin();
                layoutMultiWindowButtons();
            }
        });
    }

    /* 根据横竖屏切换 设置提示语顶部距离 */
    private void updateClearTipsMargin() {
        Resources resources = context.getResources();
        // Picks the portrait or landscape top margin for the clear-all label from mode.
        TextView clearTips = (TextView) speedUpView.findViewById(R.id.tips_clear);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) clearTips.getLayoutParams();
        layoutParams.topMargin = isPortraitMode() ? resources.getDimensionPixelSize(R.dimen.tips_clear_margin_top_portrait) :
                resources.getDimensionPixelSize(R.dimen.tips_clear_margin_top_horizontal);

        // Setting the params again is what requests a new layout with the changed margin.
        clearTips.setLayoutParams(layoutParams);
    }

    private void vibrateAndGoHome() {
        EventBus.getDefault().post(new VibrateEvent(1));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sent 500 ms after the vibration, so the empty state stays on screen briefly
                // before going home.
                EventBus.getDefault().send(new GoHomeEvent(true));
            }
        }, 500);
    }

    public boolean isStackLayoutMode() {
        return stackLayoutMode;
    }

    public void dumpState(String prefix, PrintWriter writer) {
        String innerPrefix = prefix + "  ";
        // Only the stack view dumps state; this view adds two spaces to the prefix.
        if (taskStackView != null)
            taskStackView.dump(innerPrefix, writer);
    }

    /*********************************************** 事件 ************************************************/
    public final void onBusEvent(StackLayoutModeEnteredEvent event) {
        // Entering stack layout mode fades in the buttons with a docked task, or the speed-up
        // panel and tip without one.
        stackLayoutMode = true;
        if (RecentsManager.getLaunchStateHolder().getPrimaryState().vivoLaunchState.hasDockedTaskWhenLaunch) {
            setMultiWindowButtonsVisible(true, true);
        } else {
            setSpeedUpVisible(true, true);
            setWhitelistTipVisible(true, true);
        }
    }

    public final void onBusEvent(TaskMoveDownEnoughEvent event) {
        boolean multiWindowMode = RecentsManager.getLaunchStateHolder().getPrimaryState().vivoLaunchState.hasDockedTaskWhenLaunch;
        if (multiWindowMode) {
            return;
        }
        // The first non-cancelled drag-down, outside split-screen mode, clears the flag and writes
        // it asynchronously. The following setWhitelistTipVisible call therefore hides the tip,
        // because updateWhitelistTip now sees showWhitelistTip as false.
        if (showWhitelistTip && !event.cancelled) {
            showWhitelistTip = false;
            setWhitelistTipVisible(true, false);
            preferences.edit().putBoolean("showed_whitelist_tip", false).apply();
        }
    }

    public final void onBusEvent(SpeedUpAnimationFinishedEvent event) {
        // Re-enables the panel once the clear-all animation reports completion, in case the 500 ms
        // timer has not yet done so.
        speedUpView.setClickable(true);
    }

    public final void onBusEvent(LaunchTaskEvent event) {
        // Launching a task leaves stack layout mode and fades all overlays out.
        stackLayoutMode = false;
        hideWithAnimation();
    }

    public final void onBusEvent(LaunchLastTaskEvent event) {
        stackLayoutMode = false;
        hideWithAnimation();
    }

    public final void onBusEvent(EmptyRecentEvent event) {
        // Applies the rotation carried by the event through setMode, including its posted
        // relayout.
        setMode(event.rotation);
    }

    // Refreshes the texts after the locale changes
    public final void onBusEvent(ConfigurationChangedEvent event) {
        // Uses only the first locale of the new configuration.
        updateLocale(event.configuration.getLocales().get(0));
    }

    private void updateLocale(Locale locale) {
        // Compares by reference, so any new Locale instance reloads the texts even when it equals
        // the cached one. The tip text is not reloaded here because updateWhitelistTip sets it
        // each time the tip is shown.
        if (this.locale != locale) {
            UpSlideLog.logInfo("RecentsView", "onBusEvent - ConfigurationChangedEvent: mLocale != newLocale");
            this.locale = locale;
            enterMiniLauncherButton.setText(context.getString(R.string.vivo_upslide_docked_app));
            exitSplitScreenButton.setText(context.getString(R.string.vivo_upslide_exit_recent));
            emptyView.setText(context.getString(R.string.vivo_up_slide_no_recent_apps));
            clearTipsView.setText(context.getString(R.string.vivo_upslide_close_all));
        }
    }

    /***************************************** 动画 *****************************************/
    private void hideWithAnimation() {
        // Each setter ignores a view that is not VISIBLE, so calling this while overlays are
        // already hidden does nothing.
        setSpeedUpVisible(false, true);
        setMultiWindowButtonsVisible(false, true);
        setWhitelistTipVisible(false, true);
    }

    private void setMultiWindowButtonsVisible(boolean visible, boolean animate) {
        if (multiWindowButtons != null) {
            // Showing sets VISIBLE right away; hiding acts only when the buttons are VISIBLE, and
            // an animated hide sets GONE only when the fade ends.
            if (visible) {
                multiWindowButtons.setVisibility(VISIBLE);
                if (animate) {
                    animateViewAlpha(multiWindowButtons, true, null);
                }
            } else if (multiWindowButtons.getVisibility() == VISIBLE) {
                if (animate) {
                    animateViewAlpha(multiWindowButtons, false, null);
                } else {
                    multiWindowButtons.setVisibility(GONE);
                }
            }
        }
    }

    private void setSpeedUpVisible(boolean visible, boolean animate) {
        if (speedUpView != null) {
            if (visible) {
                // Shows only when the stack has tasks and the panel is GONE or fully transparent,
                // so a panel already on screen is not restarted from alpha 0.
                boolean shouldShow = taskStackModel != null && taskStackModel.getTaskCount() != 0
                        && (speedUpView.getVisibility() == GONE || Float.compare(speedUpView.getAlpha(), 0f) == 0);
                if (shouldShow) {
                    speedUpView.setVisibility(VISIBLE);
                    if (animate) {
                        // Clicks are enabled only after the fade-in finishes; without animation
                        // they are enabled at once together with full alpha.
                        animateViewAlpha(speedUpView, true, new Runnable() {
                            @Override
                            public void run() {
                                speedUpView.setClickable(true);
                            }
                        });
                    } else {
                        speedUpView.setAlpha(1f);
                        speedUpView.setClickable(true);
                    }
                }
            } else if (speedUpView.getVisibility() == VISIBLE) {
                if (animate) {
                    animateViewAlpha(speedUpView, false, null);
                } else {
                    speedUpView.setVisibility(GONE);
                }
            }
        }
    }

    private void setWhitelistTipVisible(boolean visible, boolean aniamte) {
        if (whitelistTip != null) {
            if (visible) {
                // Whether the tip appears is decided by updateWhitelistTip, and the fade-in runs
                // only when it really showed the tip.
                boolean show = updateWhitelistTip();
                if (show && aniamte) {
                    animateViewAlpha(whitelistTip, true, null);
                }
            } else if (whitelistTip.getVisibility() == VISIBLE) {
                if (aniamte) {
                    animateViewAlpha(whitelistTip, false, null);
                } else {
                    whitelistTip.setVisibility(GONE);
                }
            }
        }
    }

    private void animateViewAlpha(final View view, boolean show, final Runnable callback) {
        if (show) {
            // Showing forces alpha to 0 and fades to 1 over 250 ms; hiding fades to 0 over 100 ms
            // and then sets GONE, so hidden views drop out of measure and layout. Any callback
            // runs after either fade ends.
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }).start();
        } else {
            view.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(GONE);
                    if (callback != null) {
                        callback.run();
                    }
                }
            }).start();
        }
    }
}
