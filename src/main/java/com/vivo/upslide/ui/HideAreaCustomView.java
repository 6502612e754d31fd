/*
 * Lays out card views in a two-column, vertically scrollable grid: an ordered list of system cards
 * comes first, then a horizontal divider line, then an ordered list of custom cards. Callers add
 * and remove cards through the public add/remove methods, which keep both lists and the child list
 * in step. Each child add or remove records a target-position entry and schedules a one-shot
 * pre-draw pass. That pass runs layoutItems to compute the targets, then either snaps the children
 * into place or animates them there. Vertical drags scroll the content with resistance past the
 * edges, and on release an OverScroller takes over through computeScroll; children left outside
 * the visible range are reported to a listener.
 */
package com.vivo.upslide.ui;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.MutableBoolean;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.OverScroller;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 这个View里面有两类卡片，系统卡片和自定义应用卡片，按两列排布，两类卡片之间以分割线隔开。
 * 由于支持自定义应用卡片的删除，添加和拖动，因此有相应的接口供外部调用。
 */
public class HideAreaCustomView extends ViewGroup {
    private static final String TAG = "HideAreaCustomView";
    /**
     * Overshoot in raw pixels that a fling may travel past either end before the scroller pulls it
     * back.
     */
    private int overscrollDistance = 50;

    private int columnWidth;        // 单元格的宽度
    /**
     * The 15 is only a starting value; the constructor always replaces it with a value derived
     * from resources.
     */
    private int itemSpacing = 15;        // 单元格上下间隔的最小间距

    private float strokeWidth;      //分割线的宽度
    private Paint paint;
    private int cornerRadius;

    private Context context;
    private OverScroller scroller;

    private float lastX, lastY, downX, downY;
    /**
     * -1 means no edge drag has started; it is anchored to the finger's y on the first move made
     * at an edge and reset on down and while scrolling in the middle.
     */
    private float dragStartY = -1;
    private int touchSlop;
    private VelocityTracker velocityTracker;

    /**
     * Also serves as the previous height when layoutItems checks whether the content shrank.
     */
    private int contentHeight;     // 内容高度，第一项的顶部到最后一项的底部

    private boolean animateOnChange;        // 是否需要动画
    /**
     * Incremented as each swap animator starts and decremented as it ends; animating is cleared
     * when it returns to zero.
     */
    private int animatingCount = 0;    // 正在做的动画的个数
    private boolean animating = false;      // 是否在做item交换移动的动画
    private boolean preDrawScheduled;       // 是否已经注册预绘制监听，防止短时间内重复注册
    /**
     * Starts true, so the first computeScroll that finds the scroller idle reports invisible views
     * once.
     */
    private boolean flinging = true;        // 是否正在自动滑动

    /**
     * Consumed by the next animated layout: that view jumps straight to its target and the field
     * is cleared.
     */
    private View noAnimationView;   //拖动中的view不参与交换动画

    /**
     * Target position computed by layoutItems, not the child's current position.
     */
    private static class ViewState {
        public int left;
        public int top;
    }

    private ChildrenState childrenState = new ChildrenState(this);
    private List<View> systemViews = new ArrayList<>();      // 系统卡片
    private List<View> customViews = new ArrayList<>();      // 自定义包卡片

    // 卡片发生改变时触发预绘制
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            layoutItems();
            preDrawScheduled = false;
            getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    };
    private InvisibleViewChangedListener invisibleViewListener;
    private int dividerY;

    public HideAreaCustomView(Context context) {
        this(context, null);
    }

    public HideAreaCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HideAreaCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HideAreaCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        scroller = new OverScroller(context, new PathInterpolator(0.159f, 0.004f, 0.101f, 0.988f));
        animateOnChange = false;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // One dp in pixels, used both as the divider stroke and as the gap that the divider
        // occupies between the two sections.
        strokeWidth =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        // Half of the leftover space when a card of the switcher unit height sits in a 75.5dp
        // slot, clamped at 0; for example, 151px minus 111px gives (40)/2 = 20px above and below
        // each card.
        itemSpacing = Math.max(0, ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.5f, getResources().getDisplayMetrics()) -
                getResources().getDimensionPixelSize(R.dimen.vivo_upslide_switcher_unit_height)) / 2);
        // ViewGroups skip onDraw by default, and the divider line is drawn there.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFEDE9E9);

        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.upslide_switcher_order_corner_radius);
        setupOutline();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureChildren gives every child the same specs, so their measured sizes are ready
        // before layoutItems reads them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 测量子View
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The column width is recomputed only when the bounds change, and targets are zeroed for
        // every child before layoutItems overwrites them.
        if (changed) {
            columnWidth = getWidth() / 2;
            childrenState.resetStates();
        }
        layoutItems();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (customViews.size() > 0 && systemViews.size() > 0) {
            // Drawn only when both sections have cards, in content coordinates so it scrolls with
            // them; the half-stroke offset centres the line in the gap that layoutItems leaves
            // after dividerY.
            float y = dividerY + strokeWidth / 2;
            int left = context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_start_X);
            int right = context.getResources().getDimensionPixelSize(R.dimen.switcher_order_show_area_divider_end_X);
            canvas.drawLine(left, y, getWidth() - right, y, paint);
        }
    }

    // 添加View时重新排布
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The state starts at 0,0 and receives its real target in the scheduled layout pass.
        ViewState viewState = new ViewState();
        childrenState.putState(child, viewState);
        scheduleLayout();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Without a state entry, layoutItems and both placement paths skip the child.
        childrenState.removeState(child);
        scheduleLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children always get the gesture first.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event, including down, goes into the tracker, so the velocity on release covers
        // the whole gesture.
        ensureVelocityTracker();
        velocityTracker.addMovement(event);

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragStartY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // dxj and dyj are per-event deltas measured from the previous event, while dx and
                // dy are measured from the down point and used only for the slop test.
                int dxj = (int) (x - lastX);
                int dyj = (int) (y - lastY);

                int dx = (int) Math.abs(x - downX);
                int dy = (int) Math.abs(y - downY);

                // 若滑动距离不超过系统定义的滑动距离，视为点击行为
                if (dx > touchSlop || dy > touchSlop) {
                    int scrollY = getScrollY();

                    // 如果是位于中间位置，可以进行滑动
                    if (isInMiddle(scrollY)) {
                        dragStartY = -1;
                        scrollBy(0, -dyj);
                        break;
                    }

                    // At an edge the scroll is set absolutely from the anchor: pulling 100px down
                    // at the top gives resistance 7*sqrt(100) = 70, so scrollTo(0, -70); at the
                    // bottom, the resisted upward distance is added to the maximum scroll.
                    if (contentHeight - getHeight() >= 0) {
                        if(dragStartY==-1){
                            dragStartY=y;
                        }
                        if (isAtTop(scrollY)) {
                            scrollTo(0, -applyOverscrollResistance((int)(y-dragStartY)));
                            break;
                        }
                        scrollTo(0, contentHeight - getHeight()+applyOverscrollResistance((int)(-y+dragStartY)));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                // Velocity is in pixels per second and is negated because moving the finger down
                // must decrease scrollY.
                float vy = -velocityTracker.getYVelocity();
                fling(vy);
                releaseVelocityTracker();
                // Reports invisible views at the release position; computeScroll reports again
                // once any fling settles.
                notifyInvisibleViews();
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                break;
        }
        lastX = x;
        lastY = y;
        return false;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            flinging = true;
            scrollTo(0, scroller.getCurrY());
            invalidate();
        } else if (flinging) {
            flinging = false;
            notifyInvisibleViews();
        }
    }

    private void fling(float velocity) {
        // Only when the content fills the view: an overscrolled position springs back to the
        // nearest edge over 320ms (scrollY -70 starts a +70 scroll), otherwise it flings within
        // 0..maxScroll.
        if (contentHeight - getHeight() >= 0) {
            int maxScroll = Math.max(0, contentHeight - getHeight());
            if(getScrollY() < 0) {
                scroller.startScroll(0, getScrollY(), 0, (-getScrollY()),320);
            }else if(getScrollY() > maxScroll) {
                scroller.startScroll(0, getScrollY(), 0, (maxScroll - getScrollY()),320);
            }else {
                scroller.fling(0, getScrollY(), 0, (int) velocity, 0, 0, 0, maxScroll, 0, overscrollDistance);
            }
            invalidate();
        }
    }

    public void scrollToTop() {
        // 主动滚动到顶部
        scroller.startScroll(0, getScrollY(), 0, -getScrollY(),300);
        invalidate();
    }

    /**
     * 是否需要动画(控制交换动画)
     *
     * @param needAnimation
     */
    public void setAnimated(boolean needAnimation) {
        // Read by performUpdate on each layout pass to choose between animating and snapping.
        this.animateOnChange = needAnimation;
    }

    public void addSystemView(View child, int index) {
        // -1 appends; any other index inserts into the list, and that list order, not child order,
        // decides the grid slot.
        int pos = index == -1 ? systemViews.size() : index;
        systemViews.add(pos, child);
        addView(child);
    }

    public void addCustomView(View child, int index) {
        int pos = index == -1 ? customViews.size() : index;
        customViews.add(pos, child);
        addView(child);
    }

    public void removeSystemView(View child) {
        // removeView then triggers onViewRemoved, which drops the state and schedules a layout.
        systemViews.remove(child);
        removeView(child);
    }

    public void removeCustomView(View child) {
        customViews.remove(child);
        removeView(child);
    }

    public int getSystemViewAmount() {
        return systemViews.size();
    }

    public int getCustomViewAmount() {
        return customViews.size();
    }

    public void removeSystemViewAt(int index) {
        // Throws for an out-of-range index, as ArrayList.get does.
        View child = systemViews.get(index);
        removeSystemView(child);
    }

    public void removeCustomViewAt(int index) {
        View child = customViews.get(index);
        removeCustomView(child);
    }

    /**
     * 寻找指定的子控件所在位置，先从系统卡片中找，再从自定义卡片里找，都没有则返回 -1
     * @param child
     * @param layout 找到时写入是否为系统卡片
     */
    public int findViewIndex(View child, MutableBoolean layout) {
        // The flag is written only when the view is found, so on -1 it keeps whatever it held.
        if (systemViews.contains(child)) {
            layout.value = true;
            return systemViews.indexOf(child);
        } else if (customViews.contains(child)) {
            layout.value = false;
            return customViews.indexOf(child);
        }
        return -1;
    }

    /**
     * 返回当前是否正在做卡片位置交换动画
     */
    public boolean isAnimating() {
        return animating;
    }

    /**
     * 返回指定坐标下的子控件位置
     */
    public int findViewAt(float x, float y, MutableBoolean isSystem) {
        // x is used unchanged, while y is moved into content coordinates by adding the scroll
        // offset; system cards are checked before custom ones.
        int X = (int) x;
        int Y = (int) (getScrollY() + y);

        // 先去查找系统卡片
        for (int i = 0; i < systemViews.size(); i++) {
            if (isPointInView(systemViews.get(i), X, Y)) {
                isSystem.value = true;
                return i;
            }
        }

        // 再去查找自定义包卡片
        for (int i = 0; i < customViews.size(); i++) {
            if (isPointInView(customViews.get(i), X, Y)) {
                isSystem.value = false;
                return i;
            }
        }
        return -1;
    }

    public View getViewAt(boolean isSystem, int position) {
        // Throws for an out-of-range position.
        return isSystem ? systemViews.get(position) : customViews.get(position);
    }

    private boolean isPointInView(View view, int x, int y) {
        // The hit rectangle starts at the card's current left, which may be mid-animation, and
        // spans a full column width and the card's height.
        Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getLeft() + columnWidth, view.getBottom());
        return bounds.contains(x, y);
    }

    /**
     * 计算各卡片的目标位置并更新布局
     */
    public void layoutItems() {
        // Each even index starts a row: the top moves down by the previous row height plus
        // spacing, and height tracks the tallest card plus spacing. With spacing 20 and 100px
        // cards, the tops are 20, 20, then 160.
        int offsetX = 0;
        int offsetY = 0;
        int height = 0;
        // 摆放系统卡片
        for (int i = 0; i < systemViews.size(); i++) {
            View view = systemViews.get(i);
            if (i % 2 == 0) {
                offsetX = 0;
                offsetY += height + itemSpacing;
                height = view.getMeasuredHeight() + itemSpacing;
            } else {
                offsetX = columnWidth;
                height = Math.max(height, view.getMeasuredHeight() + itemSpacing);
            }
            ViewState viewState = childrenState.getState(view);
            if (viewState != null) {
                // Centres the card in its column: a 200px card in a 300px column gets left =
                // columnStart + 50.
                viewState.left = offsetX + (columnWidth - view.getMeasuredWidth()) / 2;
                viewState.top = offsetY;
            }
        }

        // 绘制水平分割线,加上分割线的宽度
        dividerY = offsetY + height;
        // The stroke width is truncated to int here, so the custom section starts after a
        // whole-pixel gap.
        offsetY = (int) (dividerY + strokeWidth);
        height = 0;

        // 摆放自定义包卡片
        for (int i = 0; i < customViews.size(); i++) {
            View view = customViews.get(i);
            ViewState viewState = childrenState.getState(view);
            // 首列卡片
            if (i % 2 == 0) {
                offsetX = 0;
                offsetY += height + itemSpacing;
                height = view.getMeasuredHeight() + itemSpacing;
                if (viewState != null) {
                    viewState.left = offsetX + ( columnWidth - view.getMeasuredWidth()) / 2;
                    viewState.top = offsetY;
                }
            }
            // 次列卡片
            else {
                offsetX = columnWidth;
                height = Math.max(height, view.getMeasuredHeight() + itemSpacing);

                if (viewState != null) {
                    viewState.left = offsetX + (columnWidth - view.getMeasuredWidth()) / 2;
                    viewState.top = offsetY;
                }
            }
        }

        // 更新内容高度，加上最后一行的高度
        int allH = offsetY + height;
        int fixY = 0;
        if (allH < contentHeight && getScrollY() != 0) {

            // 内容高度减小且已经滚动时，记录需要回滚的距离
            fixY = contentHeight - allH;
        }
        contentHeight = allH;

        // 如果内容高度小于控件实际高度，不需要滑动
        if (contentHeight < getHeight() && getScrollY() != 0) {
            scroller.startScroll(0, getScrollY(), 0, -getScrollY(),200);
            invalidate();
        }
        performUpdate(fixY);
    }

    /**
     * 场景改变导致重新绘制，使用该方法会触发预绘制事件，准备进行位置移动
     */
    private void scheduleLayout() {
        // Requests made before the next frame collapse into one layout pass; invalidate makes sure
        // a frame, and so the pre-draw callback, happens.
        if (!preDrawScheduled) {
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            preDrawScheduled = true;
            invalidate();
        }
    }

    /**
     * 按新的位置摆放卡片，需要动画时做移动动画
     *
     * @param fixY 卡片改变导致内容高度减小时需要回滚的距离
     */
    private void performUpdate(int fixY) {
        UpSlideLog.logDebug(TAG,"performUpDate: needAnimation == " + animateOnChange);
        // fixY is used only on the animated path; snapping leaves the scroll offset alone.
        if (animateOnChange) {
            animateChildren(fixY);
        } else {
            childrenState.layoutChildren();
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            // A recycled tracker goes back to the pool and must not be used again, hence the null.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * 位置改变时进行动画
     *
     * @param fixY 卡片改变导致内容高度减小时需要回滚的距离
     */
    private void animateChildren(final int fixY) {
        // Children are visited in reverse; each one with a state that is off target gets a 300ms
        // animator that moves it with layout() on every frame.
        animatingCount = 0;
        animating = true;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            ViewState childState = childrenState.getState(child);

            if (childState != null) {
                final int left = child.getLeft();
                final int top = child.getTop();

                final int destinationLeft = childState.left;
                final int destinationTop = childState.top;


                // The child at index 0 is included even when it does not move, so, unless it is
                // the no-animation view, an end callback still runs to clear animating and apply
                // fixY.
                if (destinationLeft != left || destinationTop != top || i == 0) {
                    // The names are only keys for getAnimatedValue; the animator has no target
                    // object.
                    PropertyValuesHolder vh1 = PropertyValuesHolder.ofInt("left_value_holder", left, destinationLeft);
                    PropertyValuesHolder vh2 = PropertyValuesHolder.ofInt("top_value_holder", top, destinationTop);
                    if (noAnimationView != null && noAnimationView == child) {
                        // The dragged view is placed at once and the field is cleared, so the
                        // exemption covers a single pass.
                        child.layout(destinationLeft, destinationTop, destinationLeft + child.getMeasuredWidth(),
                                destinationTop + child.getMeasuredHeight());
                        noAnimationView = null;
                    } else {
                        ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(vh1, vh2);
                        va.setDuration(300);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The child may be removed while its animation runs, so it is
                                // moved only while still attached.
                                if (HideAreaCustomView.this.indexOfChild(child) != -1) {
                                    int l = (int) animation.getAnimatedValue("left_value_holder");
                                    int t = (int) animation.getAnimatedValue("top_value_holder");
                                    child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
                                }
                            }
                        });
                        va.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                animatingCount++;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animatingCount--;
                                if (animatingCount == 0) {
                                    animating = false;
                                }
                                // 内容高度减小且已经滚动时，动画结束后回滚对应的距离
                                if (fixY != 0&&getScrollY()>0) {
                                    scroller.startScroll(0, getScrollY(), 0, -fixY, 200);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        va.start();
                    }
                }
            }
        }
    }

    /**
     * Takes effect on the next animated layout only.
     */
    public void setNoAnimationView(View noAnimationView){
        this.noAnimationView = noAnimationView;
    }

    private boolean isInMiddle(int scrollY) {
        // isAtTop also covers negative overscroll; when the content is shorter than the view, the
        // bottom threshold is negative, so no offset counts as middle.
        return !isAtTop(scrollY) && !isAtBottom(scrollY);
    }

    private boolean isAtTop(int scrollY) {
        return scrollY <= 0;
    }

    private boolean isAtBottom(int scrollY) {
        return scrollY >= (contentHeight - getHeight());
    }

    /**
     * 添加过度阻尼效果
     *
     * @param distance 拖动距离
     * @return 计算过阻尼效果的距离
     */
    private int applyOverscrollResistance(int distance) {
        // Negative distances pass through unchanged; 0 to 49 stay linear, and above 49 it becomes
        // 7*sqrt(d), which matches at 49 (7*7). For example, 50 gives 49 and 400 gives 140.
        if (distance < 0) {
            //负向不需要阻尼
            return (int) (distance);
        } else if(distance >= 0){
            //超过阈值后按平方根衰减
            if(distance > 49 ){
                return  (int)( 7 * Math.sqrt(distance));
            }
        }
        //未超过阈值，直接返回原距离
        return (int) (distance);
    }


    /**
     * Receives every currently hidden child each time, and the list may be empty.
     */
    public interface InvisibleViewChangedListener {
        void onInvisibleViewsChanged(List<View> views);
    }

    public void setInvisibleViewChangedListener(InvisibleViewChangedListener listener){
        invisibleViewListener = listener;
    }

    /**
     * getY includes translation, so subtracting scrollY gives the viewport position. A child
     * counts as hidden when its bottom is above the top edge, or when its top is more than one
     * card height below the bottom edge: in an 800px view with 100px cards, a top at 850 is
     * visible and at 901 is hidden.
     */
    private void notifyInvisibleViews() {
        List<View> invisibleViews = new ArrayList<>();
        int scrollY = getScrollY();
        for(int i = 0;i < getChildCount(); i++){
            View child = getChildAt(i);
            if(child.getY() - scrollY + child.getMeasuredHeight() < 0 || child.getY() - scrollY - child.getMeasuredHeight() > getMeasuredHeight()){
                invisibleViews.add(child);
            }
        }
        // With no listener the list is built but not delivered.
        if(invisibleViewListener != null) {
            invisibleViewListener.onInvisibleViewsChanged(invisibleViews);
        }
    }

    /**
     * Maps each child view to its target ViewState; parent is the view whose children are read.
     */
    private class ChildrenState {
        private Map<View, ViewState> states = new HashMap<>();
        private ViewGroup parent;

        public ChildrenState(ViewGroup parent) {
            this.parent = parent;
        }

        public ViewState getState(View view) {
            return states.get(view);
        }

        /**
         * Also creates an entry for any child lacking one, so every current child has a state
         * afterwards.
         */
        public void resetStates() {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                ViewState viewState = states.get(child);
                if (viewState == null) {
                    viewState = new ViewState();
                    states.put(child, viewState);
                }
                viewState.left = 0;
                viewState.top = 0;
            }
        }

        public void putState(View view, ViewState viewState) {
            // Keeps an existing ViewState object and copies the new values into it rather than
            // replacing it.
            ViewState old = states.get(view);
            if (old == null) {
                states.put(view, viewState);
            } else {
                old.left = viewState.left;
                old.top = viewState.top;
            }
        }

        public void removeState(View view) {
            states.remove(view);
        }

        /**
         * Places every child that has a state at its target, using its measured size.
         */
        public void layoutChildren() {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                ViewState childState = states.get(child);
                if (childState != null) {
                    int l = childState.left;
                    int t = childState.top;
                    child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
                }
            }
        }
    }

    /**
     * The outline is a rounded rectangle over the full bounds, and clipping to it rounds the
     * corners of the children and the divider.
     */
    public void setupOutline() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
    }
}
