/*
 * Shows a horizontal strip of recent-app items and lets the user drag one item vertically: a
 * sideways drag scrolls and snaps, an upward drag throws the item away to remove it, and a
 * downward drag parks it to reveal its add button and a pinning button. Once a vertical drag is
 * recognised, the item's content is copied into a dummy view that does the moving while the real
 * item is hidden. On release handleMotionEvent picks one of three animations: throw up followed by
 * dismiss, throw down, or go home followed by reset. setIconRecentsManager must run before touches
 * arrive, since it supplies the dummy view and the pinning button.
 */
package com.vivo.upslide.recents.icon_recents;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.ScrollSnapHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.Random;

public class IconRecentsScrollView extends HorizontalScrollView {

    private static final String TAG = "IconRecentsScrollView";
    /**
     * Each gesture is classified once in onInterceptTouchEvent: NONE until the touch slop is
     * passed, then HORIZONTAL for scrolling or ICON_UP/ICON_DOWN for a vertical drag of one item.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_HORIZONTAL = 1;
    private static final int STATE_ICON_UP = 2;
    private static final int STATE_ICON_DOWN = 3;

    private IconRecentsManager recentsManager;
    private IconRecentsContainer container;
    private IconRecentsItemView currentItem;
    private int itemWidth;
    private int iconMargin;
    private float downX;
    private float downY;
    /**
     * The local down point is used with getScrollX to find the touched item; downX/downY are raw
     * screen coordinates that drag offsets are measured from.
     */
    private float localDownX;
    private float localDownY;
    private int scrollState = STATE_NONE;
    private IconRecentsDummyView dummyView;
    private ImageView screenPinningBtn;
    /**
     * The pinning button's window Y when it is shown; during a drag the button follows the dummy
     * at a fraction of the drag offset from this base.
     */
    private float screenPinningBtnBaseY;
    private int touchSlop;
    private float maxTranslationUpDefault;
    private float maxTranslationUpFull;
    private float maxTranslationUpTop;
    private float minTranslationUp;
    private int minFlingVelocity;
    private float translationDownDefault;
    private float translationDownFull;
    private float minTranslationDown;
    /**
     * Set in the start action and cleared in the end action of each dummy animation; both touch
     * handlers return early while it is set.
     */
    private boolean animating = false;

    private DimenUtils config;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private ScrollSnapHelper touchTracker;
    private OnIconMovingListener onIconMovingListener;

    public IconRecentsScrollView(Context context) {
        this(context, null);
    }

    public IconRecentsScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRecentsScrollView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconRecentsScrollView(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        config = DimenUtils.getInstance (context);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        maxTranslationUpDefault = getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_view_anim_distance_up);
        maxTranslationUpFull = getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_view_anim_distance_up_full);
        maxTranslationUpTop = getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_view_anim_distance_up_top);
        minTranslationUp = getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_view_anim_min_distance_up);
        translationDownDefault = getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_view_anim_distance_down);
        // Launchable items get a rest position 30% deeper, so a 100px default gives 130px.
        translationDownFull = translationDownDefault * 1.3f;
        minTranslationDown = getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_recent_view_anim_min_distance_down);
        // Ten times the system minimum, so only a brisk release counts as a fling.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 10;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchTracker = new ScrollSnapHelper(this);
        iconMargin = getResources().
                getDimensionPixelSize(R.dimen.vivo_upslide_recent_icon_margin);
    }

    public void setOnIconMovingListener(OnIconMovingListener onIconMovingListener) {
        this.onIconMovingListener = onIconMovingListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = findViewById(R.id.icon_recents_container);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Snapping applies only to horizontal scrolling; a vertical item drag leaves the scroll
        // position alone.
        if (STATE_HORIZONTAL == scrollState) {
            touchTracker.snapIfIdle();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        float actionX = ev.getRawX();
        float actionY = ev.getRawY();
        // While an item is parked down, touches outside it are intercepted and onTouchEvent
        // consumes them without moving anything, while touches inside the item go on to its
        // children.
        if (dummyView.isDownEnough()) {
            result = !isTouchInsideItem(actionX, actionY);
            return result;
        } else if (animating) {
            return false;
        } else if (RecentsManager.getSpeedUpHelper().isInProgress()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = actionX;
                downY = actionY;
                localDownX = ev.getX();
                localDownY = ev.getY();
                scrollState = STATE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = actionX - downX;
                float moveY = actionY - downY;
                if (scrollState == STATE_NONE && (Math.abs(moveX) > touchSlop
                        || Math.abs(moveY) > touchSlop)) {
                    // A ratio of 1 or less means the move is at least as horizontal as vertical.
                    // For example, a move of (12, -9) gives 0.75 and counts as horizontal, while
                    // (5, -20) gives 4 and counts as ICON_UP. A zero moveX gives an infinite
                    // ratio, so the move counts as vertical.
                    if (Math.abs(moveY / moveX) <= 1) {
                        scrollState = STATE_HORIZONTAL;
                    } else if (moveY > 0) {
                        scrollState = STATE_ICON_DOWN;
                    } else if (moveY <= 0) {
                        scrollState = STATE_ICON_UP;
                    }
                    // Returning true takes the gesture from the children, so the rest of the drag
                    // arrives at onTouchEvent.
                    if ((STATE_ICON_DOWN == scrollState ||
                            STATE_ICON_UP == scrollState)) {
                        selectItemUnderTouch();
                        if (STATE_ICON_DOWN == scrollState && currentItem != null) {
                            if (currentItem.isLaunchable()) {
                                showScreenPinningBtn();
                            }
                        }
                        return result;
                    }
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (animating) {
            return result;
        } else if (RecentsManager.getSpeedUpHelper().isInProgress()) {
            return result;
        }
        switch (scrollState) {
            case STATE_HORIZONTAL:
            case STATE_NONE:
                // Any exception from the framework scroll or the snap helper is logged, and the
                // event is reported as unhandled.
                try {
                    result = super.onTouchEvent(ev);
                    touchTracker.handleTouch(ev);
                } catch (Exception e) {
                    result = false;
                    UpSlideLog.logWarn(TAG, "onTouchEvent: arithmetic error occurred ");
                }
                break;
            case STATE_ICON_DOWN:
            case STATE_ICON_UP:
                // Once the item is parked, further moves no longer drag the dummy.
                if (dummyView.isDownEnough()) {
                    break;
                }
                handleMotionEvent(ev);
                break;
            default:
                break;
        }
        return result;
    }

    private void selectItemUnderTouch() {
        int scrollX = getScrollX();
        // Treats the visible width as four equal slots. For example, with a width of 1080 each
        // slot is 270px, and scrollX 540 plus localDownX 300 gives 840/270, so index 3. An index
        // outside the children leaves currentItem unchanged.
        int index = (int) ((scrollX + localDownX) / (getWidth() / 4.0f));
        if (index < 0 || index >= container.getChildCount()) return;
        currentItem = (IconRecentsItemView) container.getChildAt(index);
        // The width is saved so that reset and ItemWidthRunnable can restore or scale it later.
        itemWidth = currentItem.getWidth();
        recentsManager.transparentView.setIconDragging(true);
        prepareDummyView();
        hideItemContent();
    }

    private void showScreenPinningBtn() {
        if (screenPinningBtn == null || currentItem == null ||
                screenPinningBtn.getVisibility() == View.VISIBLE) return;
        UpSlideLog.logDebug(TAG, "showScreenPinningBtn");
        View addToWhitelistView =
                currentItem.findViewById(R.id.add_to_white_list);
        int[] location = new int[2];
        // The button is placed at the window position of the item's add_to_white_list view. The
        // base Y is kept so handleMotionEvent can offset the button as the drag goes on.
        addToWhitelistView.getLocationInWindow(location);
        screenPinningBtn.setVisibility(View.VISIBLE);
        screenPinningBtn.setTranslationX(location[0]);

        screenPinningBtn.setTranslationY(location[1]);
        screenPinningBtnBaseY = location[1];
        //Click the pin button, then reset the item view
        final IconRecentsItemView item = currentItem;
        screenPinningBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != item) {
                    item.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            item.reset();
                        }
                    }, 180);
                }
            }
        });
    }

    private void hideScreenPinningBtn() {
        if (screenPinningBtn == null || screenPinningBtn.getVisibility() == View.GONE) return;
        UpSlideLog.logDebug(TAG, "hideScreenPinningBtn");
        screenPinningBtn.setVisibility(View.GONE);
        screenPinningBtn.setTranslationX(0);
        screenPinningBtn.setTranslationY(0);
        screenPinningBtnBaseY = 0;
        screenPinningBtn.setOnClickListener(null);
    }

    /**
     * Returns to the no-drag state: hides the button, clears the dummy's transforms and hides it,
     * restores the item's saved width and content, and drops currentItem. The go-home and dismiss
     * animations call it at their end.
     */
    public void reset() {
        hideScreenPinningBtn();
        if (dummyView != null) {
            dummyView.setTranslationX(0);
            dummyView.setTranslationY(0);
            dummyView.setBitmapScale(1);
            dummyView.setBitmapRotation(0);
            dummyView.setAlpha(1f);
            dummyView.setVisibility(View.GONE);
            dummyView.setDownEnoughState(false);
            dummyView.setClip(false);
        }
        if (currentItem != null) {
            // Undoes the width collapse that ItemWidthRunnable applies during dismiss.
            currentItem.getLayoutParams().width = itemWidth;
            currentItem.requestLayout();
            currentItem.findViewById(R.id.recent_item_container).setVisibility(View.VISIBLE);
            currentItem = null;
        }
    }

    private boolean isTouchInsideItem(float x, float y) {
        boolean result = false;
        if (currentItem != null) {
            int[] location = new int[2];
            currentItem.getLocationInWindow(location);
            // The bounds are exclusive on every edge, so a touch exactly on the border counts as
            // outside.
            boolean xJudgement = (x > location[0] && x < location[0] + currentItem.getWidth());
            boolean yJudgement = (y > location[1] && y < location[1] + currentItem.getHeight());
            result = xJudgement && yJudgement;
        }
        return result;
    }

    private void hideItemContent() {
        if (currentItem != null) {
            currentItem.findViewById(R.id.recent_item_container).setVisibility(View.INVISIBLE);
            currentItem.findViewById(R.id.recent_item_label).animate().alpha(0f).setDuration(100).start();
        }
    }

    private void showItemContent() {
        if (currentItem != null) {
            currentItem.findViewById(R.id.recent_item_container).setVisibility(View.VISIBLE);
            currentItem.findViewById(R.id.recent_item_label).animate().alpha(1f).setDuration(150).start();
        }
    }

    private float getMaxTranslationUp() {
        // Full screen takes priority over gesture navigation when choosing the upward limit.
        if (config.isFullScreen()) {
            return maxTranslationUpFull;
        } else if (SideSlideController.getInstance(getContext()).isGestureNavigation()){
            return maxTranslationUpTop;
        } else {
            return maxTranslationUpDefault;
        }
    }

    void handleMotionEvent(MotionEvent ev) {
        obtainVelocityTracker();
        velocityTracker.addMovement(ev);
        String packageName = null;
        if (currentItem != null) {
            Task task = currentItem.getBoundTask();
            if (task != null) {
                packageName = task.key.getComponent().getPackageName();
            }
        }
        float actionX = ev.getRawX();
        float actionY = ev.getRawY();
        // Read before the switch, so on ACTION_UP this is the position set by the last move.
        float translationY = dummyView.getTranslationY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float translationDown;
                if (currentItem != null && currentItem.isLaunchable()) {
                    translationDown = translationDownFull;
                } else {
                    translationDown = translationDownDefault;
                }
                // The offset is measured from the down point. Upward it is clamped at the maximum
                // up distance. Past the down limit the excess grows only as its square root: with
                // a limit of 130 and an offset of 230, the result is 130 + sqrt(100) = 140.
                actionY -= downY;
                if (actionY < -getMaxTranslationUp()) {
                    actionY = -getMaxTranslationUp();
                } else if (actionY >= translationDown) {
                    actionY = (float) (translationDown + Math.sqrt(actionY - translationDown));
                }
                dummyView.setTranslationY(actionY);
                // The button follows at 1/2.25 of the offset, so an offset of 90 moves it 40px
                // from its base.
                screenPinningBtn.setTranslationY((float) (screenPinningBtnBaseY + actionY / (3f * 0.75f)));
                updateItemExpansion();
                updatePinningBtnVisibility();
                if (null != onIconMovingListener) {
                    onIconMovingListener.onIconMoving(dummyView, dummyView.getTranslationY(), false);
                }
                break;
            // Position decides first: up past minTranslationUp throws up, and down past
            // minTranslationDown throws down. Otherwise the Y velocity in px/s decides in the same
            // directions, and anything slower goes home. On a demo device the
            // com.android.demovideo item is never thrown up.
            case MotionEvent.ACTION_UP:
                if (translationY <= 0 && Math.abs(translationY) >= minTranslationUp &&
                        (!DeviceUtils.isDemoDevice() || !"com.android.demovideo".equals(packageName))) {
                    startThrowUpAnimation();
                } else if (translationY > minTranslationDown) {
                    startThrowDownAnimation();
                } else {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    if (velocity < 0 && Math.abs(velocity) > minFlingVelocity &&
                            (!DeviceUtils.isDemoDevice() || !"com.android.demovideo".equals(packageName))) {
                        startThrowUpAnimation();
                    } else if (velocity > minFlingVelocity) {
                        startThrowDownAnimation();
                    } else {
                        startGoHomeAnimation();
                    }
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag always returns the dummy to rest.
                startGoHomeAnimation();
                recycleVelocityTracker();
                break;
            default:
                break;
        }

    }

    private void updateItemExpansion() {
        if (dummyView != null && currentItem != null) {
            float drawY = dummyView.getTranslationY();
            // A translation of exactly zero leaves the add button as it is.
            if (drawY > 0) {
                currentItem.showAddButton();
            } else if (drawY < 0) {
                currentItem.hideAddButton();
            }
        }
    }

    private void updatePinningBtnVisibility() {
        if (dummyView != null && currentItem != null && currentItem.isLaunchable()) {
            float translationY = dummyView.getTranslationY();
            if (translationY > 0) {
                showScreenPinningBtn();
            } else if (translationY < 0) {
                hideScreenPinningBtn();
            }
        }
    }

    private void startThrowUpAnimation() {
        UpSlideLog.logDebug(TAG, "startThrowUpAnimation");
        if (dummyView == null || animating) return;

        float deltaTranslationY = dummyView.getTranslationY();
        // Scales 200ms by the distance still to travel. For example, a max of 300 and a current
        // value of -150 give 150/300*200 = 100ms.
        long duration = (long) (Math.abs(getMaxTranslationUp() - -deltaTranslationY) /
                getMaxTranslationUp() * 200);
        dummyView.animate()
                .translationY(-getMaxTranslationUp())
                .setDuration(duration)
                .withLayer()
                .setInterpolator(new DecelerateInterpolator())
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (null != onIconMovingListener) {
                            onIconMovingListener.onIconMoving(dummyView, dummyView.getTranslationY(), false);
                        }
                    }
                })
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = true;
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        Configuration configuration = getContext().getResources().getConfiguration();
                        // In landscape, or with gesture navigation when not full screen, the dummy
                        // is hidden before the dismiss runs.
                        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT ||
                                (SideSlideController.getInstance(getContext()).isGestureNavigation() &&
                                        !config.isFullScreen())) {
                            dummyView.setVisibility(View.INVISIBLE);
                        }
                        // Called after animating is cleared, because startDismissAnimation returns
                        // early while that flag is set.
                        startDismissAnimation();
                    }
                }).start();
    }

    private void startThrowDownAnimation() {
        UpSlideLog.logDebug(TAG, "startThrowDownAnimation");
        if (dummyView == null || animating || currentItem == null) return;

        float translationDown;
        if (currentItem != null && currentItem.isLaunchable()) {
            translationDown = translationDownFull;
        } else {
            translationDown = translationDownDefault;
        }

        float startY = dummyView.getTranslationY();
        // For example, a rest of 130 and a start of 30 give 100/130*200 ≈ 153ms. A start of 120
        // gives 15ms, which the next line raises to the 150ms minimum.
        long duration = (long) (Math.abs(translationDown - startY) / translationDown * 200);

        duration = (duration) >= 150 ? duration : 150;
        final long finalDuration = duration;
        final float deltaY = translationDown - startY;
        final float screenPinningBtnStartY = screenPinningBtn.getTranslationY();
        dummyView.animate()
                .translationY(translationDown)
                .setDuration(finalDuration)
                .withLayer()
                .setInterpolator(new DecelerateInterpolator())
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Moves the button by the same 1/2.25 share of the dummy's travel, so it
                        // ends at its start plus deltaY/2.25.
                        float value = (float) (screenPinningBtnStartY + deltaY * animation.getAnimatedFraction() / (3f * 0.75f));
                        screenPinningBtn.setTranslationY(value);
                    }
                })
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = true;
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        // Marks the item as parked, which changes how onInterceptTouchEvent and
                        // onTouchEvent treat later touches.
                        dummyView.setDownEnoughState(true);
                        if (currentItem != null) {
                            currentItem.showAddButton();
                        }
                    }
                }).start();
    }

    void startGoHomeAnimation() {
        UpSlideLog.logDebug(TAG, "startGoHomeAnimation");
        if (null == dummyView || animating) {
            return;
        }
        final float dummyTranslation = dummyView.getTranslationY();
        final float pinningStartY = (float)screenPinningBtn.getTranslationY();
        dummyView.animate()
                .translationY(0)
                .setDuration(180)
                .withLayer()
                .setInterpolator(new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F))
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Brings the button back by the same 1/2.25 share of the dummy's starting
                        // offset, in step with the dummy's return.
                        float value = (float) (pinningStartY - dummyTranslation * animation.getAnimatedFraction() / (3f * 0.75f));
                        screenPinningBtn.setTranslationY(value);
                        if (null != onIconMovingListener) {
                            onIconMovingListener.onIconMoving(dummyView, dummyView.getTranslationY(), false);
                        }
                    }
                })
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = true;
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        if (currentItem != null) {
                            currentItem.hideAddButton();
                        }
                        showItemContent();
                        // Runs after showItemContent, so the item's content is visible again
                        // before currentItem is cleared.
                        reset();
                    }
                })
                .start();
    }

    private void startDismissAnimation() {
        if (dummyView == null || animating) return;
        // Runs alongside the dummy fade. The value falls from 1 to 0, and each frame posts an
        // ItemWidthRunnable, so the real item's width shrinks from itemWidth to 0 and its
        // neighbours close the gap.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                post(new ItemWidthRunnable((float) animation.getAnimatedValue()));
            }
        });
        animator.start();
        // Picked once per dismiss, so the rotation grows steadily in one direction.
        final int rotation = getRandomAngle();
        dummyView.animate()
                .alpha(0)
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .withLayer()
                .setDuration(300)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (null != onIconMovingListener) {
                            onIconMovingListener.onIconMoving(dummyView, dummyView.getTranslationY(), true);
                        }
                        float value = (float) animation.getAnimatedValue();
                        // The dummy animator's fraction goes from 0 to 1, so the rotation reaches
                        // the full random angle. When not full screen, the scale shrinks to 0.8.
                        dummyView.setBitmapRotation(rotation * value);
                        if (!config.isFullScreen()) {
                            dummyView.setBitmapScale(1 - value * 0.2f);
                        }
                    }
                })
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = true;
                        dummyView.setClip(true);
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        // Runs before reset, because reset clears currentItem.
                        removeCurrentItem();
                        reset();
                    }
                }).start();
    }

    private void removeCurrentItem() {
        if (currentItem != null) {
            recentsManager.removeItem(currentItem, false);
        }
    }

    private static int getRandomAngle() {
        Random random = new Random();
        // nextInt(60) + 60 gives 60 to 119 degrees, and a coin toss then picks the sign.
        int angle = random.nextInt(60) + 60;
        angle = !random.nextBoolean() ? -angle : angle;
        return angle;
    }

    public interface OnIconMovingListener {
        /**
         * y is the dummy's current translationY; dismissed is true only for frames of the dismiss
         * animation.
         */
        void onIconMoving(IconRecentsDummyView view, float y, boolean dismissed);
    }


    /**
     * The tracker is obtained once per drag and recycled on up or cancel.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Must be called before any touch arrives, because the touch path uses the dummy view and the
     * pinning button without null checks.
     */
    void setIconRecentsManager(IconRecentsManager iconRecentsManager) {
        this.recentsManager = iconRecentsManager;
        dummyView = this.recentsManager.transparentView.getRecentDummyView();
        dummyView.setIconRecentsScrollView(this);
        screenPinningBtn = this.recentsManager.transparentView.getScreenPinningBtn();
    }

    /**
     * Copies the item content's drawing cache into a new bitmap before caching is turned off. It
     * then sizes the dummy to that bitmap and places it over the item in the window: the start
     * margin is the item's window X plus iconMargin, and the top is the item's window Y plus the
     * content view's top. If no cache is available, the dummy is left unchanged.
     */
    public void prepareDummyView() {
        if (null == currentItem) {
            return;
        }
        View currentItemView = currentItem.findViewById(R.id.recent_item_container);
        currentItemView.setDrawingCacheEnabled(true);
        Bitmap bitmapCache = currentItemView.getDrawingCache();
        if (null == bitmapCache) {
            UpSlideLog.logDebug(TAG, "setDummyViewParams: bitmapCache is null, return!");
            return;
        }
        Bitmap drawBitmap = Bitmap.createBitmap(bitmapCache);
        currentItemView.setDrawingCacheEnabled(false);
        if (null != drawBitmap) {
            dummyView.setImageBitmap(drawBitmap);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dummyView.getLayoutParams();
            lp.width = drawBitmap.getWidth();
            lp.height = drawBitmap.getHeight();
            int[] location = new int[2];
            currentItem.getLocationInWindow(location);
            lp.setMarginStart(location[0] + iconMargin);
            int top = location[1] + currentItemView.getTop();
            lp.topMargin = top;
            dummyView.setLayoutParams(lp);
            dummyView.setVisibility(View.VISIBLE);

        } else {
            UpSlideLog.logWarn(TAG, "An error occured! Can not get the bitmap from the original icon's view!");
        }
    }


    /**
     * Posted for each frame of the dismiss animator. For example, scale 0.5 with an itemWidth of
     * 270 sets the width to 135, and a null currentItem skips the update.
     */
    class ItemWidthRunnable implements Runnable {

        float scale;

        public ItemWidthRunnable(float scale) {
            this.scale = scale;
        }

        @Override
        public void run() {
            if (currentItem != null) {
                currentItem.getLayoutParams().width = (int) (itemWidth * scale);
                currentItem.requestLayout();
            }
        }
    }
}
