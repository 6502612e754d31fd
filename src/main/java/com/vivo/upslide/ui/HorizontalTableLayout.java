/*
 * A vertically scrolling three-column grid: each child occupies a cell one third of the view's
 * width and height, and its target position is stored in a ViewState record inside childrenState.
 * Adding or removing a child, or a layout pass, recomputes contentHeight and the targets;
 * applyLayout then places the children directly, or animates them when animateLayout is set. When
 * a listener is set, this view takes every touch itself. A drag scrolls the grid, with damping
 * past either edge, and lifting the finger flings or snaps to a row. A 300 ms handler message
 * turns a still press into a long press, and a short tap that lands on a child's icon area is
 * reported as a click.
 */
package com.vivo.upslide.ui;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.OverScroller;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.DimenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持下拉显示全部快捷开关项的快开布局
 */
public class HorizontalTableLayout extends ViewGroup {
    private VelocityTracker velocityTracker;
    private OverScroller scroller;
    /**
     * Number of rows times cellHeight, with a partial last row counted as a full row; the scroll
     * limits are measured against it.
     */
    private int contentHeight;
    /**
     * Set in onLayout to one third of the view width, or to defaultCellSize when the view has no
     * width yet; it is 0 before the first layout.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Maximum overscroll, in pixels, that flingScroll allows past the top or bottom edge.
     */
    private int overscrollDistance = 50;
    private boolean animateLayout;
    private float touchDownX;
    private float touchDownY;
    private int touchSlop;
    private float lastTouchX;
    private float lastTouchY;
    private int defaultCellSize;
    /**
     * -1 means no edge drag is in progress. When a drag first reaches the top or bottom edge, this
     * holds the touch Y at that moment, and the damped overscroll is measured from it.
     */
    private float dragStartY = -1;
    /**
     * Set when the finger lifts while the scroller is still running, so that computeScroll snaps
     * to a row once the fling ends.
     */
    private boolean snapPending;

    private List<View> invisibleViews = new ArrayList<View>();

    private OnChildClickedListener childClickListener;
    /**
     * True from ACTION_DOWN until the finger moves beyond touchSlop or a long-press listener
     * accepts the press; it gates the click test on ACTION_UP.
     */
    private boolean clickPending;
    /**
     * Once set by the long-press timeout, it stops vertical scrolling and sends move events to
     * onLongPressDrag until the gesture ends.
     */
    private boolean longPressTriggered = false;
    private OnLongPressChildListener longPressListener;
    private OnActionUpListener onActionUpListener;

    /**
     * Keeps scheduleLayoutUpdate from registering preDrawListener more than once before it runs.
     */
    private boolean preDrawPending;
    private ChildrenState childrenState = new ChildrenState(this);

    // 放置快捷开关icon的空间大小
    private int iconSize;
    // 快捷开关icon向下margin
    private int iconMarginTop;
    // 边距额外扩展区域
    private int touchAreaExpandY;

    /**
     * Runs updateChildStates once on the next pre-draw pass and then removes itself; returning
     * true lets that frame draw.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    updateChildStates();
                    preDrawPending = false;
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            };

    /**
     * Message 1000 is the long-press timeout posted 300 ms after ACTION_DOWN; it is removed on
     * movement beyond slop, on up and on cancel.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    onLongPressTimeout();
                    break;
            }
        }
    };

    public HorizontalTableLayout(Context context) {
        this(context, null);
    }

    public HorizontalTableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalTableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context, new PathInterpolator(.159f, .004f, .101f, .988f));
        animateLayout = false;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        iconSize = getResources().getDimensionPixelSize(R.dimen.vivo_upslide_switcher_icon_size);
        iconMarginTop = getResources().getDimensionPixelSize(R.dimen.vivo_upslide_switcher_margin_top);
        touchAreaExpandY = getResources().getDimensionPixelSize(R.dimen.vivo_upslide_switcher_touch_area_expand_Y);
        // Fallback cell size of 70 density units, used when the view measures 0 in either
        // dimension.
        defaultCellSize = (int) (70 * DimenUtils.getInstance(context).getDensity());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured against the parent's own specs rather than against a cell, while
        // layout always sizes children to exactly one cell.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cell size changes only when the bounds change. Example: 900×600 gives 300×200 cells. All
        // targets are then zeroed and rebuilt by updateChildStates below.
        if (changed) {
            cellWidth = getWidth() / 3;
            cellHeight = getHeight() / 3;
            if (cellWidth <= 0) {
                cellWidth = defaultCellSize;
            }
            if (cellHeight <= 0) {
                cellHeight = defaultCellSize;
            }
            childrenState.resetStates();
        }
        updateContentHeight();
        updateChildStates();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With either listener set, every event, including ACTION_DOWN, is intercepted, so
        // children never receive touches and clicks are hit-tested here.
        return childClickListener != null || longPressListener != null;
    }

    /**
     * Rounds the scroll to the nearest row, relying on the non-zero cellHeight set by onLayout.
     * Example with cellHeight 200: scrollY 450 leaves 50, giving a scroll of -50 to 400. scrollY
     * 570 leaves 170, which is more than 100, so 170-200=-30 gives a scroll of +30 to 600. scrollY
     * -60 leaves -60 (Java keeps the sign), so it scrolls back to 0.
     */
    private void snapToRow() {
        int scrollY = getScrollY() % cellHeight;
        if (scrollY > cellHeight / 2) {
            scrollY -= cellHeight;
        }
        scroller.startScroll(0, getScrollY(), 0, -scrollY, 200);
        invalidate();
        // The invisible list is taken at the scroll position before the snap animation runs, not
        // at the snapped position.
        updateInvisibleViews();
        if (onActionUpListener != null) {
            onActionUpListener.onActionUp(invisibleViews);
        }
    }

    public void updateInvisibleViews() {
        List<View> views = new ArrayList<View>();
        int scrollY = getScrollY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child counts as invisible when its top lies more than one cell beyond either edge.
            // Example with height 600, cell 200, scroll 0: children with Y below -200 or above
            // 800. A new list replaces the old one, so a list returned earlier is not changed.
            if (child.getY() < scrollY - this.cellHeight
                    || child.getY() > getMeasuredHeight() + scrollY + this.cellHeight) {
                views.add(child);
            }
        }
        this.invisibleViews = views;
    }

    /**
     * Consumes every event of a gesture it accepted. dx/dy measure movement since the previous
     * event, using lastTouchX/Y stored at the end; xDiff/yDiff measure movement since ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = x;
            touchDownY = y;
            dragStartY = -1;
            // Returning false on ACTION_DOWN means the rest of the gesture is not delivered here.
            if (childClickListener == null && longPressListener == null) {
                return false;
            }
            // Stops a running fling or snap so the content stays under the finger.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
            snapPending = false;
            if (longPressListener != null) {
                longPressHandler.sendEmptyMessageDelayed(1000, 300);
            }
            clickPending = true;
            break;
        case MotionEvent.ACTION_MOVE:
            int dx = (int) (x - lastTouchX);
            int dy = (int) (y - lastTouchY);
            int xDiff = (int) Math.abs(x - touchDownX);
            int yDiff = (int) Math.abs(y - touchDownY);
            // Vertical scrolling begins only once the finger has travelled more than touchSlop
            // from the down point, and never after a long press has fired.
            if (longPressTriggered || yDiff <= touchSlop) {
                if (longPressTriggered && longPressListener != null) {
                    longPressListener.onLongPressDrag(ev, dx, dy);
                }
            } else {
                // Asks ancestors not to intercept the rest of this gesture once it is a vertical
                // scroll.
                requestDisallowInterceptTouchEvent(true);
                int scrollY = getScrollY();
                // Between the edges the content follows the finger; leaving this branch at an edge
                // anchors dragStartY at that point.
                if (isInMiddle(scrollY)) {
                    dragStartY = -1;
                    scrollBy(0, -dy);
                } else {
                    if (dragStartY == -1) {
                        dragStartY = y;
                    }
                    if (isAtTop(scrollY)) {
                        // Pulling down at the top gives a negative scrollY from the damped
                        // distance; 100 px gives -70. Pushing up passes undamped, so the position
                        // leaves the top and the next move takes the middle branch.
                        scrollTo(0, -dampScrollDelta((int) (y - dragStartY)));
                    } else {
                        // At the bottom the offset is added past maxY, which is 0 when the content
                        // is shorter than the view, so the same damping applies upward.
                        scrollTo(0, Math.max(0, contentHeight - getHeight()) + dampScrollDelta((int) (-y + dragStartY)));
                    }
                }
            }
            // Movement beyond slop on either axis cancels both the pending click and the
            // long-press timer.
            if (xDiff > touchSlop || yDiff > touchSlop) {
                clickPending = false;
                longPressHandler.removeMessages(1000);
            }
            break;
        case MotionEvent.ACTION_UP:
            // A fling starts only after real vertical travel without a long press. The velocity is
            // in pixels per second and is negated because the scroll offset moves opposite to the
            // finger.
            if (!longPressTriggered && (int) Math.abs(y - touchDownY) > touchSlop) {
                velocityTracker.computeCurrentVelocity(1000);
                flingScroll(-velocityTracker.getYVelocity());
            }
            // A finished scroller means no fling is running, so the snap happens now; otherwise
            // computeScroll snaps after the fling.
            if (scroller.isFinished()) {
                snapPending = false;
                snapToRow();
            } else {
                snapPending = true;
            }
            if (longPressListener != null && longPressTriggered) {
                longPressListener.onLongPressRelease();
                // Moves children back to their grid targets on the next pre-draw after a
                // long-press release.
                scheduleLayoutUpdate();
            }
            if (clickPending && childClickListener != null) {
                int index = getInitialTouchedChildIndex();
                View child = getChildAt(index);
                if (child != null) {
                    float relativeX = touchDownX;
                    // The down point is converted into content coordinates by adding scrollY,
                    // because child Y values are not scrolled.
                    float relativeY = touchDownY + getScrollY();
                    // The tap counts only inside the icon box: vertically from iconMarginTop to
                    // iconMarginTop+iconSize+touchAreaExpandY below the child's top, and
                    // horizontally within the centred iconSize band. Example: child width 300 and
                    // iconSize 120 accept 90–210 px from the child's left.
                    if (relativeY > child.getY() + iconMarginTop
                            && relativeY < child.getY() + iconSize + iconMarginTop + touchAreaExpandY) {
                        if (relativeX - child.getX() > (child.getWidth() - iconSize) / 2
                                && relativeX - child.getX() < (child.getWidth() - iconSize) / 2 + iconSize) {
                            childClickListener.onChildClicked(child);
                        }
                    }
                }
            }
            releaseVelocityTracker();
            longPressHandler.removeMessages(1000);
            longPressTriggered = false;
            break;
        // A cancelled gesture releases state without snapping, flinging or clicking.
        case MotionEvent.ACTION_CANCEL:
            releaseVelocityTracker();
            longPressHandler.removeMessages(1000);
            longPressTriggered = false;
            break;
        }
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    /**
     * Negative deltas and deltas under 50 pass through unchanged; larger ones grow as 7·√delta.
     * Examples: 49 gives 49, 50 gives 49, 100 gives 70 and 400 gives 140, so long overscroll pulls
     * grow slowly.
     */
    private int dampScrollDelta(int delta) {
        if (delta < 0.0D) {
            return delta;
        }
        if (delta < 50) {
            return delta;
        }
        return (int) (7 * Math.sqrt(delta));
    }

    /**
     * Advances the scroller each frame. When a fling deferred a snap, it runs snapToRow once,
     * whose new scroll animation keeps this method active.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
        if (scroller.isFinished() && snapPending) {
            snapPending = false;
            snapToRow();
        }
    }

    /**
     * Places the new child in the cell for its index right away. Example: index 4 goes to row 1,
     * column 1. The top is not yet centred vertically; the pre-draw update recomputes every target
     * with centring.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int index = indexOfChild(child);
        int row = index / 3;
        int col = index % 3;
        ViewState state = new ViewState();
        state.left = col * cellWidth;
        state.top = row * cellHeight;
        childrenState.putState(child, state);
        child.layout(state.left, state.top, state.left + cellWidth, state.top + cellHeight);
        updateContentHeight();
        scheduleLayoutUpdate();
    }

    /**
     * Drops the removed child's target; the remaining children move to the cells of their new
     * indices at the next pre-draw.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        childrenState.removeState(child);
        updateContentHeight();
        scheduleLayoutUpdate();
    }

    /**
     * A 10 ms scroll to offset 0, which is close to a jump but still runs through computeScroll.
     */
    public void scrollToTop() {
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        scroller.startScroll(0, getScrollY(), 0, -getScrollY(), 10);
        invalidate();
    }

    public void setChildListeners(OnChildClickedListener clickListener,
                                  OnLongPressChildListener longPressListener) {
        this.childClickListener = clickListener;
        this.longPressListener = longPressListener;
    }

    /**
     * Scrolls to contentHeight minus view height from the current position, clamped to 0 when the
     * content is shorter than the view.
     */
    public void scrollToBottom() {
        int bottom = contentHeight - getHeight();
        if (bottom < 0) {
            bottom = 0;
        }
        scroller.startScroll(0, getScrollY(), 0, bottom - getScrollY(), 320);
        invalidate();
    }

    /**
     * Maps the ACTION_DOWN point to a grid index, with a negative index turned into 0.
     */
    public int getInitialTouchedChildIndex() {
        int index = getChildIndexAt((int) touchDownX, (int) touchDownY);
        if (index < 0) {
            index = 0;
        } else if (index > getChildCount()) {
            index = getChildCount() - 1;
        }
        return index;
    }

    /**
     * Column comes from x and row from y plus scrollY. Example with 300×200 cells: x=450, y=150,
     * scrollY=300 gives column 1, row 2, index 7. The result can equal getChildCount(), for which
     * getChildAt returns null, so callers check for null.
     */
    public int getChildIndexAt(int x, int y) {
        int scrollY = getScrollY();
        int col = x / cellWidth;
        int row = (scrollY + y) / cellHeight;
        int index = row * 3 + col;
        if (index < 0) {
            index = -1;
        } else if (index > getChildCount()) {
            index = getChildCount();
        }
        return index;
    }

    /**
     * Registers the one-shot pre-draw listener. invalidate makes sure a frame, and so the pre-draw
     * pass, follows.
     */
    private void scheduleLayoutUpdate() {
        if (!preDrawPending) {
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            preDrawPending = true;
            invalidate();
        }
    }

    /**
     * Computes each child's target from its current index; children without a stored state are
     * skipped.
     */
    public void updateChildStates() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            int row = i / 3;
            int col = i % 3;
            View child = getChildAt(i);
            ViewState state = childrenState.getState(child);
            if (state != null) {
                state.left = col * cellWidth;
                // The child is centred vertically in its cell by its measured height. Example:
                // cell 200 and height 160 give an offset of 20.
                state.top = row * cellHeight + (cellHeight - child.getMeasuredHeight()) / 2;
            }
        }
        applyLayout();
    }

    private void applyLayout() {
        if (animateLayout) {
            animateChildrenToStates();
        } else {
            childrenState.layoutChildren();
        }
    }

    /**
     * Animates each child from its current left/top to its target over 150 ms by calling layout
     * every frame at the full cell size.
     */
    private void animateChildrenToStates() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            ViewState state = childrenState.getState(child);
            if (state != null) {
                int left = child.getLeft();
                int top = child.getTop();
                int x = state.left;
                int y = state.top;
                // The first child is animated even when it has not moved.
                if (x != left || y != top || i == 0) {
                    PropertyValuesHolder pvhLeft = PropertyValuesHolder.ofInt("left_value_holder", left, x);
                    PropertyValuesHolder pvhTop = PropertyValuesHolder.ofInt("top_value_holder", top, y);
                    ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhLeft, pvhTop);
                    animator.setDuration(150);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Frames stop moving a child that has been removed while its animation
                            // runs.
                            if (indexOfChild(child) != -1) {
                                int left = (Integer) animation.getAnimatedValue("left_value_holder");
                                int top = (Integer) animation.getAnimatedValue("top_value_holder");
                                child.layout(left, top, left + cellWidth, top + cellHeight);
                            }
                        }
                    });

                    animator.start();
                }
            }
        }
    }

    /**
     * If an edge drag left the scroll outside [0, maxY], the content springs back over 320 ms
     * instead of flinging. Otherwise the fling is bounded to that range, with overscrollDistance
     * of overscroll.
     */
    private void flingScroll(float velocityY) {
        int maxY = Math.max(0, contentHeight - getHeight());
        if (getScrollY() < 0) {
            scroller.startScroll(0, getScrollY(), 0, -getScrollY(), 320);
        } else if (getScrollY() > maxY) {
            scroller.startScroll(0, getScrollY(), 0, maxY - getScrollY(), 320);
        } else {
            scroller.fling(0, getScrollY(), 0, (int) velocityY, 0, 0, 0, maxY, 0, overscrollDistance);
        }
        invalidate();
    }

    private void updateContentHeight() {
        int childCount = getChildCount();
        // Example: 7 children with 200 px cells give 2×200 plus one partial row, so 600.
        contentHeight = (childCount / 3 * cellHeight);
        if (childCount % 3 != 0) {
            contentHeight += cellHeight;
        }
    }

    /**
     * Runs 300 ms after ACTION_DOWN. longPressTriggered is set even when no child is hit, which
     * blocks scrolling for the rest of the gesture.
     */
    private void onLongPressTimeout() {
        longPressTriggered = true;
        if (longPressListener != null) {
            int index = getInitialTouchedChildIndex();
            View child = getChildAt(index);
            // The click is suppressed only when the listener returns true for the child.
            if (child != null && longPressListener.onLongPressChild(child)) {
                clickPending = false;
            }
        }
    }

    private boolean isInMiddle(int scrollY) {
        return (!isAtTop(scrollY)) && (!isAtBottom(scrollY));
    }

    private boolean isAtTop(int scrollY) {
        return scrollY <= 0;
    }

    /**
     * When the content is shorter than the view the limit is negative, so scrollY 0 counts as both
     * top and bottom and never as middle.
     */
    public boolean isAtBottom(int scrollY) {
        return scrollY >= contentHeight - getHeight();
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * The recycled tracker goes back to the pool; nulling it makes the next event obtain a fresh
     * one.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public List<View> getInvisibleViewList() {
        return invisibleViews;
    }

    public void setOnActionUpListener(OnActionUpListener listener) {
        onActionUpListener = listener;
    }

    /**
     * Target top-left corner of a child; width and height always come from the current cell size.
     */
    private static class ViewState {
        public int left;
        public int top;

        private ViewState() {
        }
    }

    /**
     * Keeps one ViewState per child view, keyed by the view itself.
     */
    private class ChildrenState {
        private ViewGroup parentGroup;
        private Map<View, ViewState> stateMap = new HashMap<View, ViewState>();

        public ChildrenState(ViewGroup parentGroup) {
            this.parentGroup = parentGroup;
        }

        public ViewState getState(View child) {
            ViewState state = stateMap.get(child);
            return state;
        }

        /**
         * Creates missing entries for all current children and zeroes every target before they are
         * recomputed.
         */
        public void resetStates() {
            int childCount = parentGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parentGroup.getChildAt(i);
                ViewState state = stateMap.get(child);
                if (state == null) {
                    state = new ViewState();
                    stateMap.put(child, state);
                }
                state.left = 0;
                state.top = 0;
            }
        }

        /**
         * An existing entry is updated in place rather than replaced.
         */
        public void putState(View child, ViewState state) {
            ViewState currentState = stateMap.get(child);
            if (currentState == null) {
                stateMap.put(child, state);
            } else {
                currentState.left = state.left;
                currentState.top = state.top;
            }
        }

        public void removeState(View child) {
            stateMap.remove(child);
        }

        /**
         * Lays out only children whose target differs from their current position, or that
         * needsForceLayout selects.
         */
        public void layoutChildren() {
            int childCount = parentGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parentGroup.getChildAt(i);
                ViewState state = stateMap.get(child);
                if (state != null) {
                    int left = child.getLeft();
                    int top = child.getTop();
                    int x = state.left;
                    int y = state.top;
                    if (x != left || y != top || needsForceLayout(child)) {
                        child.layout(x, y, x + cellWidth, y + cellHeight);
                    }
                }
            }
        }

        private boolean needsForceLayout(View child) {
            if (child.getWidth() != cellWidth) {
                return true;
            }
            // 开关视图宽度为0时也需要重新布局
            View switcher = child.findViewById(R.id.switcher);
            return switcher != null && switcher.getWidth() == 0;
        }
    }

    public interface OnChildClickedListener {
        void onChildClicked(View child);
    }

    public interface OnLongPressChildListener {
        /**
         * Returning true marks the long press as handled and cancels the click on release.
         */
        boolean onLongPressChild(View child);

        void onLongPressDrag(MotionEvent ev, int distanceX, int distanceY);

        void onLongPressRelease();
    }

    /**
     * 滚动对齐后回调当前不可见的子视图
     */
    public interface OnActionUpListener {
        void onActionUp(List<View> views);
    }
}
