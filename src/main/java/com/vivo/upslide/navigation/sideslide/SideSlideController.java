/*
 * Drives a panel that follows a vertical drag, keeping how far it is pulled open as an integer
 * offset and animating it open or shut when the finger lifts. One shared instance comes from
 * getInstance. It must be given its views through bindTransparentView before onTouchEvent,
 * resetClipBounds or the animation methods run, because all of them use those views. onTouchEvent
 * reads the view state on each down event and routes the gesture to one of two handlers. Each
 * handler starts the expand or collapse on the first qualifying vertical move, then feeds finger
 * deltas through moveToOffset into setOffset. On release, onTouchUp picks a target, and the
 * animators replay offsets through the same setOffset path.
 */
package com.vivo.upslide.navigation.sideslide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.UpSlideContentHelper;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.ui.UpSlidePanelView;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class SideSlideController {

    private final static String TAG = "StatusBarEventConsumer";

    private UpSlideTransparentView transparentView;

    private UpSlidePanelView panelView;

    /**
     * Current pulled-open distance in pixels; setOffset never stores a negative value, and both
     * animators start from it.
     */
    private int offset;

    /**
     * View state captured at each down event: 2 routes the gesture to handleExpandedEvent, 4 to
     * handleNotExpandedEvent, and any other value collapses at once.
     */
    private int mode;

    private Rect clipRect = new Rect();

    private UpSlideHelper upSlideHelper;

    private UpSlideContentHelper layoutInfo;

    private DimenUtils displayConfig;

    private float touchSlop;

    private View topView;

    private View middleView;

    private View bottomView;

    private View footerView;

    /**
     * Start point of the gesture, used for the slop test and for the outside-touch test in
     * onTouchUp.
     */
    private float downX, downY;

    /**
     * Position of the previous event; each applied move uses the difference from it, not from the
     * start point.
     */
    private float lastX, lastY;

    /**
     * Set on the first move past slop that is at least as vertical as it is horizontal; onTouchUp
     * chooses collapse or fling from it.
     */
    private boolean moved;

    /**
     * Set by each down event unless an animation is running, and cleared when a collapse animation
     * starts, so the rest of that gesture is ignored.
     */
    private boolean consuming;

    private VelocityTracker velocityTracker;

    /**
     * Holds the animator started by animateToCollapsed until it ends.
     */
    private ValueAnimator expandAnimator;

    /**
     * Holds the animator started by animateToExpanded; isAnimating checks both fields.
     */
    private ValueAnimator collapseAnimator;

    private Context appContext;

    /**
     * Created lazily and keeps the application context, not the context passed to getInstance.
     */
    private static SideSlideController instance;

    private SideSlideController(Context context) {
        this.appContext = context.getApplicationContext();
        this.touchSlop =
                ViewConfiguration.get(appContext).getScaledTouchSlop();
        this.displayConfig = DimenUtils.getInstance(appContext);
    }

    /**
     * Once the instance exists, later calls ignore their context argument.
     */
    public static SideSlideController getInstance(Context context) {
        if (instance == null) {
            synchronized (SideSlideController.class) {
                if (instance == null) {
                    instance = new SideSlideController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Every view reference is replaced at once; topView, middleView and bottomView are later
     * shifted together by setOffset.
     */
    public void bindTransparentView(UpSlideTransparentView transparentView) {
        this.transparentView = transparentView;
        this.panelView = transparentView.getUpSlidePanelView();
        this.upSlideHelper = transparentView.getUpSlideHelper();
        this.layoutInfo = upSlideHelper.getNavigationHelper();
        this.topView = layoutInfo.getCommonContent();
        this.middleView = layoutInfo.getShortcutsContainer2();
        this.bottomView = layoutInfo.getHandleLayout();
        this.footerView = layoutInfo.getHeader();
    }

    public boolean isGestureNavigation() {
        return NavigationConfiguration.getInstance(appContext).isGestureNavigationEnabled();
    }




    /**
     * Clears the clip only when gesture navigation is off; with it on, the last clip from
     * setOffset stays.
     */
    public void resetClipBounds() {
        if (!isGestureNavigation()) {
            panelView.setClipBounds(null);
        }
    }

    /**
     * 执行动画
     */
    public void animateSlide(boolean up, TimeInterpolator interpolator, long duration) {
        // Toggles between the panel height and the full display height. With a panel of 800 and a
        // display of 2400, offset 800 animates to 2400, and offset 300 animates to 800. Passing
        // true to setOffset skips the panel-height cap, so the offset can go past it. Landscape
        // does nothing, and this animator is not stored in a field.
        if (isPortraitRotation()) {
            int startValue = offset;
            int endValue = offset == displayConfig.getPanelTotalHeight()
                    ? displayConfig.getDisplayHeight() : displayConfig.getPanelTotalHeight();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(animation ->
                    setOffset((int) (startValue + (Float) animation.getAnimatedValue() * (endValue - startValue)), true));
            animator.setDuration(duration);
            animator.start();
        }
    }


    public void onTouchEvent(MotionEvent event) {
        // If any animator or layout animation is running at the down event, the whole gesture is
        // dropped.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mode = upSlideHelper.getViewState();
            consuming = true;
            if (isAnimating()) {
                UpSlideLog.logInfo(TAG, "An animator is running.");
                consuming = false;
            }
        }
        if (consuming) {
            if (mode == 2) {
                handleExpandedEvent(event);
            } else if (mode == 4) {
                if (transparentView.isExpandDisabled3(true)) {
                    UpSlideLog.logDebug(TAG, "Expand disabled.");
                } else {
                    handleNotExpandedEvent(event);
                }
            } else {
                // Any other state collapses at once; animateToCollapsed clears consuming, so the
                // rest of the gesture is skipped.
                animateToCollapsed(0f);
            }
        }
    }

    /**
     * Mirrors handleExpandedEvent, except that the first move calls onExpandStart, which zeroes
     * the offset, and the down event does not call resetSideSlide.
     */
    private void handleNotExpandedEvent(MotionEvent event) {
        UpSlideLog.logDebug(TAG,  "consumeEventIfNotExpandFinish event = " + event.getActionMasked());
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.downX = x;
                this.downY = y;
                this.moved = false;
                obtainVelocityTracker();
                addMovementToTracker(event);
                break;
            case MotionEvent.ACTION_MOVE:
                addMovementToTracker(event);
                float deltaX = x - this.downX;
                float deltaY = y - this.downY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                // The move must reach touchSlop on either axis and be no more horizontal than
                // vertical. With slop 8, dx 5 and dy 10 qualifies; dx 12 and dy 10 does not, and
                // that event only updates lastX and lastY.
                if ((absDeltaX >= this.touchSlop || absDeltaY >= this.touchSlop)
                        && absDeltaX <= absDeltaY) {
                    if (!this.moved) {
                        onExpandStart();
                        this.moved = true;
                        // The first qualifying move only starts the expand; its distance is not
                        // applied, so the panel moves from the next event on.
                        break;
                    }
                    // Adds the change since the previous event, truncated to int, so the offset
                    // builds up from per-event steps.
                    moveToOffset(offset + (int) (y - this.lastY));
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
        }
        // Updated for every action, including moves under slop, so the first applied delta is
        // measured from the previous event.
        this.lastX = x;
        this.lastY = y;
    }

    private void handleExpandedEvent(MotionEvent event) {
        UpSlideLog.logDebug(TAG,  "consumeEventIfExpandFinish event = " + event.getActionMasked());
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.downX = x;
                this.downY = y;
                this.moved = false;
                // Clears side-slide state on the helper before a drag on the expanded panel
                // begins.
                upSlideHelper.resetSideSlide();
                obtainVelocityTracker();
                addMovementToTracker(event);
                break;
            case MotionEvent.ACTION_MOVE:
                addMovementToTracker(event);
                float deltaX = x - this.downX;
                float deltaY = y - this.downY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                if ((absDeltaX >= this.touchSlop || absDeltaY >= this.touchSlop)
                        && absDeltaX <= absDeltaY) {
                    if (!this.moved) {
                        // Unlike onExpandStart, this keeps the current offset, so the drag
                        // continues from the fully open position.
                        onCollapseStart();
                        this.moved = true;
                        break;
                    }
                    moveToOffset(offset + (int) (y - this.lastY));
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
        }
        this.lastX = x;
        this.lastY = y;
    }

    //竖屏旋转
    private boolean isPortraitRotation() {
        int rotation = transparentView.getCurrentRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    private void onExpandStart() {
        UpSlideLog.logDebug(TAG, "onExpandStart");
        // Zeroes the offset before notifying, so the expand always grows from a closed panel.
        setOffset(0, false);
        transparentView.onExpandStarted();
    }


    private void moveToOffset(int offset) {
        // Reports view state 1 on every step, including each animation frame.
        upSlideHelper.onViewStateChanged(1);
        setOffset(offset, false);
    }

    private void onExpandEnd() {
        UpSlideLog.logDebug(TAG, "onExpandEnd");
        transparentView.onExpandFinished2();
    }

    private void onCollapseStart() {
        UpSlideLog.logDebug(TAG, "onCollapseStart");
        transparentView.onCollapseStarted2();
    }

    private void onCollapseEnd() {
        UpSlideLog.logDebug(TAG, "onCollapseEnd");
        // Zeroes the offset and hides the view without animation once the collapse animator has
        // finished.
        setOffset(0, false);
        transparentView.collapseWithoutAnim();
    }

    private void onTouchUp() {
        // A tap that started outside the touch area collapses without recycling the tracker; the
        // next down event recycles it in obtainVelocityTracker.
        if (isOutsideTouchArea() && !moved) {
            animateToCollapsed(0f);
        } else {
            if (moved) {
                if (velocityTracker != null) {
                    // Unit 1 gives pixels per millisecond, and upward is negative. A speed of -1.5
                    // collapses, while -0.5 or any downward speed expands.
                    velocityTracker.computeCurrentVelocity(1);
                    float yVel = velocityTracker.getYVelocity();
                    if (yVel < -1.0F) {
                        animateToCollapsed(yVel);
                    } else {
                        animateToExpanded();
                    }
                } else {
                    // A drag with no tracker, or a release with no qualifying move, always falls
                    // back to collapsing.
                    animateToCollapsed(0f);
                }
            } else {
                animateToCollapsed(0f);
            }
            recycleVelocityTracker();
        }
    }

    private boolean isOutsideTouchArea() {
        return !layoutInfo.isTouchInsideUpSlide(downX, downY);
    }


    /**
     * Does nothing while another animation runs. Duration is the remaining share of panelHeight
     * times 400 ms for full screen or 250 ms otherwise; offset 400 of 800 at 250 ms gives 125 ms.
     */
    public void animateToCollapsed(float yVel) {
        if (!isAnimating()) {
            consuming = false;
            int panelHeight = isPortraitRotation() ? displayConfig.getPanelTotalHeight()
                    : displayConfig.getDisplayHeight();
            ValueAnimator animator = ValueAnimator.ofInt(offset, 0);
            long duration = displayConfig.isFullScreen() ? 400 : 250;
            animator.setDuration(Math.max(0, (long) (((float) offset / panelHeight * duration))));
            animator.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.18f, 1f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int offset = (int) animation.getAnimatedValue();
                    // Goes through moveToOffset with isAnimate false, so each frame is capped like
                    // a drag.
                    moveToOffset(offset);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onCollapseEnd();
                    expandAnimator = null;
                }
            });
            animator.start();
            expandAnimator = animator;
        }
    }

    public void animateToExpanded() {
        if (!isAnimating()) {
            int panelHeight = isPortraitRotation() ? displayConfig.getPanelTotalHeight()
                    : displayConfig.getDisplayHeight();
            // Runs from the current offset up to the panel height in portrait, or the display
            // height in landscape.
            ValueAnimator animator = ValueAnimator.ofInt(offset, panelHeight);
            long duration = displayConfig.isFullScreen() ? 400 : 250;
            // Scales by the distance still to cover: panel 800, offset 200 and a 250 ms base give
            // 600/800*250 = 187 ms after truncation.
            animator.setDuration(Math.max(0, (long) (((float) (panelHeight - offset) / panelHeight * duration))));
            animator.setInterpolator(displayConfig.isFullScreen() ?
                    new PathInterpolator(0.25f, 0.1f, 0.18f, 1f)
                    : new PathInterpolator(0.26f, 0.32f, 0.1f, 1f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int offset = (int) animation.getAnimatedValue();
                    moveToOffset(offset);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onExpandEnd();
                    collapseAnimator = animator;
                }
            });
            animator.start();
            collapseAnimator = animator;
        }
    }

    /**
     * Also counts animations reported by the layout helper, not only this class's two animators.
     */
    private boolean isAnimating() {
        return (expandAnimator != null && expandAnimator.isRunning())
                || (collapseAnimator != null && collapseAnimator.isRunning())
                || layoutInfo.isAnimating();
    }

    /**
     * Negative input clamps to 0. In portrait, up to the header bottom the panel slides with the
     * offset while the three content views stay put. Past it, the panel stays and the content
     * views follow. With header bottom 200 and display 2400, offset 100 gives panel -100 and
     * content -2200; offset 500 gives panel 0 and content -1900.
     */
    private void setOffset(int offset, boolean isAnimate) {
        if (offset < 0) {
            offset = 0;
        }
        if (isPortraitRotation()) {
            if (isAnimate) {
                this.offset = offset;
            } else {
                this.offset = Math.min(offset, displayConfig.getPanelTotalHeight());
            }
            panelView.setTranslationX(0f);
            float baseCoordinate = layoutInfo.getHeaderBottom();
            if (this.offset <= baseCoordinate) {
                panelView.setTranslationY(this.offset - layoutInfo.getHeaderBottom());
                middleView.setTranslationY(baseCoordinate - displayConfig.getDisplayHeight());
                bottomView.setTranslationY(baseCoordinate - displayConfig.getDisplayHeight());
                topView.setTranslationY(baseCoordinate - displayConfig.getDisplayHeight());
            } else {
                panelView.setTranslationY(baseCoordinate - layoutInfo.getHeaderBottom());
                middleView.setTranslationY(this.offset - displayConfig.getDisplayHeight());
                bottomView.setTranslationY(this.offset - displayConfig.getDisplayHeight());
                topView.setTranslationY(this.offset - displayConfig.getDisplayHeight());
            }
            // Clip height is the larger of offset and header bottom, so the header area always
            // stays visible.
            clipRect.set(0, 0, displayConfig.getDisplayWidth(), (int) Math.max(this.offset, baseCoordinate));
            panelView.setClipBounds(clipRect);
            // 处理背景缩减
            float backgroundReductionValue = offset / (float)displayConfig.getPanelTotalHeight() * 0.25f;
            transparentView.setBackgroundAlpha(backgroundReductionValue);
        } else {
            // In landscape the panel is pushed right by display width minus panel height and
            // slides down from -displayHeight to 0. The content views stay at 0, and the whole
            // display is clipped.
            this.offset = Math.min(offset, displayConfig.getDisplayHeight());
            panelView.setTranslationX(displayConfig.getDisplayWidth() - displayConfig.getPanelTotalHeight());
            panelView.setTranslationY(this.offset - displayConfig.getDisplayHeight());
            middleView.setTranslationY(0f);
            bottomView.setTranslationY(0f);
            topView.setTranslationY(0f);
            clipRect.set(0, 0, displayConfig.getDisplayWidth(), displayConfig.getDisplayHeight());
            panelView.setClipBounds(clipRect);
            // 处理背景缩减
            float backgroundReductionValue = offset / (float)displayConfig.getDisplayHeight() * 0.25f;
            transparentView.setBackgroundAlpha(backgroundReductionValue);
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Recycles any leftover tracker first, such as one kept after an outside tap, before obtaining
     * a fresh one.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
    }

    private void addMovementToTracker(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

}
