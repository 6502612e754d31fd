/*
 * Turns touches on the recents card stack into scrolling, card dragging, layout-mode switches and
 * EventBus events that launch a task, dismiss recents or vibrate. interceptTouchEvent claims a
 * gesture once movement passes touch slop or while the ChoreoScroller is still running;
 * handleTouchEvent then feeds a VelocityTracker, fixes one drag direction per gesture through
 * checkDragDirection and routes move, up and cancel events by the layout's mType to one of four
 * mode handlers. Those handlers read and change TaskStackLayoutAlgorithm state and re-run its
 * layout on moves. The down point, direction and moved flag are per-gesture state that ACTION_DOWN
 * resets.
 */
package com.vivo.upslide.recents.card_recents;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.vivo.upslide.event.DismissRecentsWithAnimEvent;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.events.TaskMoveDownEnoughEvent;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class TaskStackTouchHandler {

    private Context mContext;
    private TaskStackLayoutAlgorithm mStackLayout;
    private TaskStackView mTaskStackView;

    /**
     * The down point anchors the slop and direction checks; the last point gives per-event deltas
     * and is updated after every event in both entry points.
     */
    private float mDownX, mDownY;
    private float mLastX, mLastY;
    /**
     * Card under the down point, looked up lazily in stack mode and cleared on down, up and
     * cancel.
     */
    private Task mTouchedTask;

    private float mTouchSlop;
    /**
     * These defaults are replaced in initThresholds by density-scaled values.
     */
    private float mFlingThreshold = -450f;
    private float mMidThreshold;
    private float mMinFlingVelocity = 300f;
    private float mFastFlingVelocity = 900f;
    /**
     * Becomes true once movement from the down point passes touch slop; every mode except stack
     * ignores events until then.
     */
    private boolean mHasMoved;
    /**
     * Records whether this down stopped a running scroll, so such a tap is not read as a dismiss
     * click.
     */
    private boolean mWasScrolling;
    // 设置关闭处理
    private float mCloseDistance = 240f;

    private VelocityTracker mVelocityTracker;

    // 拖动方向：0 未确定，1 水平，2 向上，3 向下
    private int mDirection = 0;
    private ChoreoScroller mScroller;

    /**
     * Message 1000 runs checkDismissThreshold on this handler's thread; cancelVibrateCheck drops
     * pending ones.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 检查拖动距离是否达到阈值
                case 1000:
                     checkDismissThreshold();
                     break;
                default:
                     break;
            }
        }
    };

    public TaskStackTouchHandler(TaskStackView taskStackView, TaskStackLayoutAlgorithm algorithm,
                                 ChoreoScroller choreoScroller) {
        this.mContext = taskStackView.getContext();
        this.mTaskStackView = taskStackView;
        this.mStackLayout = algorithm;
        this.mScroller = choreoScroller;
        initThresholds();
    }

    /**
     * Checked only in handleTouchEvent; interceptTouchEvent keeps tracking the gesture while touch
     * is disabled.
     */
    private boolean disableTouch = false; // 不接受触摸事件
    public void disableTouch(){
        disableTouch = true;
    }

    public void enableTouch(){
        disableTouch = false;
    }

    /**
     * Converts dp thresholds to pixels by screen density. At density 3 the fling threshold is -450
     * px/s, minimum fling 300, fast fling 900 and close distance 240 px, the same as the field
     * defaults.
     */
    private void initThresholds() {
        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        float density = mContext.getResources().getDisplayMetrics().density;
        mFlingThreshold = -150.0F * density;
        mMinFlingVelocity = 100.0F * density;
        mFastFlingVelocity = 300.0F * density;
        mCloseDistance = 80.0F * density;
    }

    /**
     * Returns true to take over the gesture once the finger has passed slop, or while a scroll is
     * still animating so the touch that stops it reaches handleTouchEvent. It neither feeds the
     * velocity tracker nor stops the scroller.
     */
    public boolean interceptTouchEvent(MotionEvent eventMotionEvent) {
        int action = eventMotionEvent.getActionMasked();
        float x = eventMotionEvent.getX();
        float y = eventMotionEvent.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mTouchedTask = null;
                mHasMoved = false;
                mDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragDirection(x, y);
                break;
            default:
                break;
        }
        // Kept current here as well, so the first move handled after interception measures its
        // delta from the last intercepted point.
        mLastX = x;
        mLastY = y;
        return mHasMoved || !mScroller.isFinished();
    }

    public boolean handleTouchEvent(MotionEvent motionEvent) {
        // Returning false here leaves the velocity tracker and last point unchanged for this
        // event.
        if (this.disableTouch) {
            UpSlideLog.logDebug("TaskStackViewTouchHandler", "onTouchEvent >> Touch has been disabled.");
            return false;
        }
        // The tracker is created on the first event and recycled on up or cancel, so each gesture
        // starts with fresh velocity samples.
        ensureVelocityTracker();
        mVelocityTracker.addMovement(motionEvent);
        TaskStackState state = mStackLayout.getLayoutState();
        int layoutMode = state.mType;
        int action = motionEvent.getActionMasked();
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mTouchedTask = null;
                // Must be read before stop(), which finishes the scroller and would make
                // isFinished true.
                mWasScrolling = !mScroller.isFinished();
                mScroller.stop();
                mHasMoved = false;
                mDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragDirection(x, y);
                // Direction is settled before dispatch, so the mode handler sees this event's
                // mHasMoved and mDirection.
                dispatchTouchByLayoutMode(layoutMode, motionEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dispatch comes before releasing the tracker because the handlers compute release
                // velocity from it.
                dispatchTouchByLayoutMode(layoutMode, motionEvent);
                // 将VelocityTracker对象进行回收，并将变量置为空
                releaseVelocityTracker();
                mTouchedTask = null;
                break;
            default:
                break;
        }
        // Updated after dispatch, so handlers still see the previous event's position in mLastX
        // and mLastY.
        mLastX = x;
        mLastY = y;
        return true;
    }

    /**
     * Direction is decided only on the first move past slop and then kept for the whole gesture:
     * horizontal when |dx| > |dy|, else down for positive dy and up otherwise. With slop 24, a
     * move to (+30, -10) gives 1, to (5, -40) gives 2, and a tie like (30, 30) counts as vertical,
     * giving 3.
     */
    private void checkDragDirection(float x, float y){
        if ((Math.abs(x - mDownX) > mTouchSlop
                || Math.abs(y - mDownY) > mTouchSlop)) {
            if (!mHasMoved) {
                mHasMoved = true;
                if (Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
                    mDirection = 1;
                } else {
                    if ((y - mDownY) > 0) {
                        mDirection = 3;
                    } else {
                        mDirection = 2;
                    }
                }
            }
        }
    }

    /**
     * Modes 0, 1 and 3 act only after slop is passed; stack mode gets every event, including a
     * tap's up, but is skipped entirely while AnimatorTracker counts running animations.
     */
    private void dispatchTouchByLayoutMode(int layoutMode, MotionEvent event){
        switch (layoutMode){
            case 0:
                // 左右平铺模式
                if (mHasMoved){
                    handleTileLeftRightTouch(event);
                }
                break;
            case 1:
                // 上下平铺模式
                if (mHasMoved){
                    handleTileBottomTopTouch(event);
                }
                break;
            case 2:
                // 堆叠模式：如果有正在执行的动画, 不再处理动作事件
                if (AnimatorTracker.getInstance().getCount() > 0) {
                    UpSlideLog.logDebug("TaskStackViewTouchHandler", "onTouchEvent >> LAYOUT_MODE_STACK: There are some animators in running.");
                } else {
                    handleStackModeTouch(event);
                }
                break;
            case 3:
                // 竖直拖动模式
                if (mHasMoved){
                    handleVerticalDragTouch(event);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops any pending message 1000 so checkDismissThreshold does not run after the release has
     * been handled.
     */
    private void cancelVibrateCheck() {
        if (mHandler.hasMessages(1000)) {
            mHandler.removeMessages(1000);
        }
    }

    /**
     * 处理Fling
     */
    private void flingScroll(int vel) {
        // 处理脱手事件
        mScroller.fling(mStackLayout.getLayoutState().mScroll, 0, -vel, 0,
                -mStackLayout.getLayoutState().mMaxScroll, 0, 0, 0);
    }

    /**
     * 获取VelocityTracker对象
     */
    private void ensureVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * 将VelocityTracker对象进行回收，并将变量置为空
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * In vertical-drag mode only, switches to tile layout with a vibration when the handled card
     * sits between the close distance and the middle threshold: 40% of stack height at start
     * position, otherwise half the stack width. With height 2000 and close distance 240 the window
     * is 240 < mTopY < 800.
     */
    private void checkDismissThreshold() {
        TaskStackState currentState = mStackLayout.getLayoutState();
        if (currentState.mType == 3) {
            if (mStackLayout.isStartPosition()) {
                mMidThreshold = mStackLayout.stackRect.height() * 0.4F;
                if (currentState.mTopY < mMidThreshold && currentState.mTopY > mCloseDistance) {
                    EventBus.getDefault().post(new VibrateEvent(1));
                    mStackLayout.switchToTileLayoutMode();
                }
            } else {
                mMidThreshold = mStackLayout.stackRect.width() / 2;
                if (currentState.mLeftX < mMidThreshold && currentState.mLeftX > mCloseDistance) {
                    EventBus.getDefault().post(new VibrateEvent(1));
                    mStackLayout.switchToTileLayoutMode();
                }
            }
        }
    }

    /**
     * Horizontal drags scroll the stack; other directions drag the card under the down point. On
     * release an unmoved tap with no stopped scroll dismisses recents, horizontal gestures spring
     * back or fling, and vertical card drags resolve into a move-down event, a reset or removal of
     * the task.
     */
    public void handleStackModeTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // 计算滑动位移。
                int dx = (int) (x - mLastX);
                int dy = (int) (y - mLastY);
                // Direction 0, still within slop, takes the vertical branch, so small moves
                // already shift the touched card.
                if (mDirection == 1) {
                    // 滚动切换app。
                    mStackLayout.scrollStackBy(dx);
                } else {
                    // 竖直方向滑动
                    if (mTouchedTask == null) {
                        //找到按下位置的任务卡片
                        mTouchedTask = mStackLayout.findTaskAt(mDownX, mDownY);
                    }
                    //按下位置没有任务卡片时不处理
                    if (mTouchedTask == null) return;

                    // Uses the total distance from the down point, not the per-event delta, so
                    // setFocusedTask receives the card's absolute pull.
                    int yChange = (int) (y - mDownY);
                    //设置卡片的位置
                    mStackLayout.setFocusedTask(mTouchedTask, yChange);
                }
                // Runs for scroll and card moves alike; a move with no card under the down point
                // returned before this.
                mStackLayout.applyLayout();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap sends the dismiss event and returns before any velocity is read;
                // handleTouchEvent still releases the tracker afterwards.
                TaskStackState state = null;
                // mWasScrolling : 按下时滚动尚未结束
                if (!mHasMoved && !mWasScrolling) {
                    //单击的情况，相当于退出最近任务
                    UpSlideLog.logDebug("TaskStackViewTouchHandler", "processEventInStackMode >> It is click event.");
                    //退出最近任务
                    EventBus.getDefault().send(new DismissRecentsWithAnimEvent());
                    return;
                }
                //否则就计算滑动的速度
                mVelocityTracker.computeCurrentVelocity(1000);
                // Velocities are in pixels per second because computeCurrentVelocity was given
                // 1000.
                int velX = (int) mVelocityTracker.getXVelocity();
                int velY = (int) mVelocityTracker.getYVelocity();
                //当前堆栈的状态
                state = mStackLayout.getLayoutState();
                //如果执行的方向是向左右
                if (mDirection == 1
                        || mDirection == 0) {
                    //滚动超出边界时回弹
                    if (state.mScroll > 0) {
                        // Past 0 springs back to 0 in 320 ms; mScroll 60 animates by -60.
                        mScroller.startScroll(state.mScroll, 0, 0 - state.mScroll, 0,
                                320);
                    } else if (state.mScroll < -state.mMaxScroll) {
                        // Below -mMaxScroll springs back to it; mScroll -1100 with mMaxScroll 1000
                        // animates by +100 to -1000.
                        mScroller.startScroll(state.mScroll, 0,
                                -state.mMaxScroll - state.mScroll, 0,
                                320);
                    } else {
                        // Velocity is divided by mScale first, so 1500 px/s at scale 0.5 becomes
                        // 3000; flingScroll negates it and bounds the scroll to -mMaxScroll..0.
                        flingScroll((int) (velX / state.mScale));
                    }
                } else {
                    //竖直方向拖动卡片
                    int pullOffset = state.mPullOffset; //拉动的偏移值大于零表示向下拉动，否则向上。
                    // The move-down threshold uses integer division: a height of 2000 gives 2000 /
                    // 18 = 111 px.
                    int stackHeight = mStackLayout.stackRect.height();
                    if (pullOffset > 0) {
                        //下拉
                        //下拉超过 1/18 高度时发送 TaskMoveDownEnoughEvent
                        if (pullOffset > stackHeight / 18) {
                            //拉动的任务
                            Task task = state.mTask;
                            // With no task in the state the release returns here without resetting
                            // the card.
                            if (task == null) {
                                return;
                            }
                            EventBus.getDefault().send(new TaskMoveDownEnoughEvent(task, true));
                        }
                        //卡片复位
                        mStackLayout.animateHandledTask(0, () -> mStackLayout.setFocusedTask(null, 0));
                    } else {
                        //向上拉动的情况。
                        String touchedTaskPkgName = null;
                        // The package name matters only for the demo-device case below; if no card
                        // was touched it stays null and that case cannot match.
                        if (mTouchedTask != null) {
                            touchedTaskPkgName = mTouchedTask.key.getComponent().getPackageName();
                        }
                        //上滑速度不够且距离不到一半高度时复位
                        if ((!(velY < mFlingThreshold) && pullOffset >= -stackHeight / 2)
                                || (DeviceUtils.isDemoDevice() && "com.android.demovideo".equals(touchedTaskPkgName))) {
                            // mFlingThreshold is negative, so only an upward swipe faster than it
                            // counts. With height 2000 and threshold -450, vY -300 with pull -700
                            // resets, while vY -600 or pull -1100 removes the task.
                            mStackLayout.animateHandledTask(0, () -> mStackLayout.setFocusedTask(null, 0));
                        } else {
                            //移除这个任务。
                            mStackLayout.removeTask(mTouchedTask);
                        }
                    }
                }

                break;
            default:
                break;
        }

    }

    /**
     * Moves scroll the stack and, unless a card is being handled, drag it vertically. Only
     * ACTION_UP decides an outcome: launching the current task or restoring the stack with a
     * vibration.
     */
    public void handleVerticalDragTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_UP) {
            mVelocityTracker.computeCurrentVelocity(1000);
            int vX = (int) mVelocityTracker.getXVelocity();
            int vY = (int) mVelocityTracker.getYVelocity();
            TaskStackState currentState = mStackLayout.getLayoutState();
            // At start position the test is vertical (mTopY and vY), otherwise horizontal (mLeftX
            // and vX).
            if (mStackLayout.isStartPosition()) {
                // 速度超过阈值时按方向处理，否则按位置判断
                if (Math.abs(vY) > mMinFlingVelocity) {
                    // A fast upward swipe restores the stack; any other fast vertical swipe
                    // launches the current task.
                    if (vY < -mMinFlingVelocity) {        // Swiped up
                        EventBus.getDefault().post(new VibrateEvent(1));
                        cancelVibrateCheck();
                        mStackLayout.onStackRestore();
                    } else {     // Swiped Down
                        //启动当前任务
                        EventBus.getDefault().send(new LaunchTaskEvent(currentState.mTask));
                    }
                } else {
                    mMidThreshold = mStackLayout.stackRect.height() * 0.4F;
                    // Slow release goes by position: with close distance 240, mTopY 100 launches
                    // the task and mTopY 500 restores the stack.
                    if (currentState.mTopY < mCloseDistance) {
                        Task task = currentState.mTask;
                        EventBus.getDefault().send(new LaunchTaskEvent(task));
                    } else if (currentState.mTopY < mMidThreshold) {
                        EventBus.getDefault().post(new VibrateEvent(1));
                        cancelVibrateCheck();
                        mStackLayout.onStackRestore();
                    } else {
                        //恢复堆叠
                        EventBus.getDefault().post(new VibrateEvent(1));
                        cancelVibrateCheck();
                        mStackLayout.onStackRestore();
                    }
                }
            } else {
                if (Math.abs(vX) > mMinFlingVelocity) {
                    // When launched from the right a right fling restores and a left fling
                    // launches; otherwise a left fling restores and a right fling launches.
                    if (mStackLayout.isLaunchFromRight()) {
                        if (vX > mMinFlingVelocity) {        // Swiped right
                            EventBus.getDefault().post(new VibrateEvent(1));
                            cancelVibrateCheck();
                            mStackLayout.onStackRestore();
                        } else {     // Swiped left
                            //启动当前任务
                            EventBus.getDefault().send(new LaunchTaskEvent(currentState.mTask));
                        }
                    } else {
                        if (vX < -mMinFlingVelocity) {        // Swiped left
                            EventBus.getDefault().post(new VibrateEvent(1));
                            cancelVibrateCheck();
                            mStackLayout.onStackRestore();
                        } else {     // Swiped right
                            //启动当前任务
                            EventBus.getDefault().send(new LaunchTaskEvent(currentState.mTask));
                        }
                    }
                } else {
                    mMidThreshold = mStackLayout.stackRect.width() / 2;
                    if (currentState.mLeftX < mCloseDistance) {
                        Task task = currentState.mTask;
                        EventBus.getDefault().send(new LaunchTaskEvent(task));
                    } else if (currentState.mLeftX < mMidThreshold) {
                        EventBus.getDefault().post(new VibrateEvent(1));
                        cancelVibrateCheck();
                        mStackLayout.onStackRestore();
                    } else {
                        //恢复堆叠
                        EventBus.getDefault().post(new VibrateEvent(1));
                        cancelVibrateCheck();
                        mStackLayout.onStackRestore();
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int dx = (int) (x - mLastX);
            int dy = (int) (y - mLastY);
            //水平滚动
            mStackLayout.scrollStackBy(dx);
            // While a card is handled only horizontal scroll applies; vertical movement is not
            // forwarded.
            if (!mStackLayout.isHandlingTask()) {
                //拖拽卡片
                mStackLayout.dragStackBy(dy);
            }
            //无论怎么样都需要执行布局
            mStackLayout.applyLayout();
        }
    }

    /**
     * Left-right tile mode. On release near the top with a handled card, picks the task to launch
     * from the center card's translation and the release velocity; otherwise a fast vertical swipe
     * enters the stack or launches, and a slow one returns to stack layout. Moves scroll, drag and
     * may switch to the display-one layout.
     */
    public void handleTileLeftRightTouch(MotionEvent event) {

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mVelocityTracker.computeCurrentVelocity(1000);
            int vX = (int) mVelocityTracker.getXVelocity();
            int vY = (int) mVelocityTracker.getYVelocity();

            TaskStackState currentState = mStackLayout.getLayoutState();
            if (mStackLayout.isStartPosition()) {
                mMidThreshold = mStackLayout.stackRect.height() * 0.4F;
                // Only near the top with a handled card is a neighbor launch considered; otherwise
                // vertical velocity decides.
                if (currentState.mTopY < mCloseDistance && mStackLayout.isHandlingTask()) {
                    Task adjacentTask = mStackLayout.getAdjacentTask(0);
                    TaskTransform adjacentTaskTrans = mStackLayout.getTaskTransform(adjacentTask);
                    if (adjacentTaskTrans == null) {
                        return;
                    }
                    // Switching needs 30% of the stack width, 324 px for a 1080 px stack.
                    float threshold = mStackLayout.stackRect.width() * 0.3F;

                    if (mStackLayout.isTopDown()) {
                        // In top-down mode the center task launches as type 1 when the fling is
                        // fast rightward or its card is less than 70% of a width off to the left;
                        // with width 1080 a slow release at translationX -800 reports a failed
                        // switch.
                        if (vX > mFastFlingVelocity ||
                                (adjacentTaskTrans.translationX > -(mStackLayout.stackRect.width() - threshold))) {
                            LaunchTaskEvent launchTaskEvent = new LaunchTaskEvent(adjacentTask);
                            launchTaskEvent.fromGesture = true;
                            launchTaskEvent.launchType = 1;
                            launchTaskEvent.velocity = Math.abs(vX);
                            EventBus.getDefault().send(launchTaskEvent);
                        } else {
                            mStackLayout.onSwitchAppFailedOnHome();
                        }
                    } else {
                        UpSlideLog.logInfo("TaskStackViewTouchHandler", "TileLeftToRightMode Up : translationX= " + adjacentTaskTrans.translationX + ",velX= " + Math.abs(vX));
                        // 根据偏移和速度确定将要启动的任务
                        Task launchTask = adjacentTask;
                        // Rightward translation or fling selects the task at -1, leftward selects
                        // +1; with threshold 324, translationX 400 selects getAdjacentTask(-1).
                        if (adjacentTaskTrans.translationX > threshold || vX > mFastFlingVelocity) {
                            launchTask = mStackLayout.getAdjacentTask(-1);
                        } else if (adjacentTaskTrans.translationX < -threshold || vX < -mFastFlingVelocity) {
                            launchTask = mStackLayout.getAdjacentTask(1);
                        }
                        if (launchTask == null) {
                            launchTask = adjacentTask;
                        }
                        LaunchTaskEvent launchTaskEvent = new LaunchTaskEvent(launchTask);
                        launchTaskEvent.fromGesture = true;
                        // launchType 1 marks a launch of a task other than the center one, or any
                        // launch when there is no center task.
                        if (adjacentTask == null || !launchTask.equals(adjacentTask)) {
                            launchTaskEvent.launchType = 1;
                        }

                        launchTaskEvent.velocity = Math.abs(vX);
                        EventBus.getDefault().send(launchTaskEvent);
                    }
                } else {
                    // 2.67 times the minimum fling velocity, about 801 px/s at density 3.
                    float flingThreshold = mMinFlingVelocity * 2.67f;
                    if (Math.abs(vY) > flingThreshold) {
                        if (vY < -flingThreshold) {
                            mStackLayout.onStackEnter();
                        } else {
                            // 下拉时并且向下滑动
                            EventBus.getDefault().send(new LaunchTaskEvent(currentState.mTask));
                        }
                    } else {
                        // Slow vertical release returns to stack layout.
                        mStackLayout.switchToStackLayoutMode();
                    }
                }
            } else {
                mMidThreshold = mStackLayout.stackRect.width() / 2;
                // Off the start position the axes swap: mLeftX tests closeness and translationY
                // decides the neighbor.
                if (currentState.mLeftX < mCloseDistance && mStackLayout.isHandlingTask()) {
                    Task adjacentTask = mStackLayout.getAdjacentTask(0);
                    TaskTransform adjacentTaskTrans = mStackLayout.getTaskTransform(adjacentTask);
                    if (adjacentTaskTrans == null) {
                        return;
                    }
                    // Downward translation over 30% of height or a fast downward fling picks +1,
                    // the reverse picks -1; without a neighbor the center task is kept.
                    float threshold = mStackLayout.stackRect.height() * 0.3F;
                    Task launchTask = adjacentTask;
                    if (adjacentTaskTrans.translationY > threshold || vY > mFastFlingVelocity) {
                        launchTask = mStackLayout.getAdjacentTask(1);
                    } else if (adjacentTaskTrans.translationY < -threshold || vY < -mFastFlingVelocity) {
                        launchTask = mStackLayout.getAdjacentTask(-1);
                    }
                    if (launchTask == null) {
                        launchTask = adjacentTask;
                    }

                    LaunchTaskEvent launchTaskEvent = new LaunchTaskEvent(launchTask);
                    launchTaskEvent.velocity = Math.abs(vY);
                    launchTaskEvent.fromGesture = true;
                    if (adjacentTask == null || !launchTask.equals(adjacentTask)) {
                        launchTaskEvent.launchType = 1;
                    }

                    EventBus.getDefault().send(launchTaskEvent);
                } else {
                    mStackLayout.switchToStackLayoutMode();
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Same move handling as vertical-drag mode, followed by the display-one switch check.
            int chgX = (int) (x - mLastX);
            int chgY = (int) (y - mLastY);

            mStackLayout.scrollStackBy(chgX);
            if (!mStackLayout.isHandlingTask()) {
                mStackLayout.dragStackBy(chgY);
            }

            mStackLayout.applyLayout();

            // 下拉超过阈值时切换布局
            mMidThreshold = mStackLayout.stackRect.height() * 0.4F;
            // With height 2000, mTopY above 800 at start position switches to the display-one
            // layout with a null argument.
            if (mStackLayout.isStartPosition() && mStackLayout.getLayoutState().mTopY > mMidThreshold) {
                mStackLayout.switchToDisplayOneLayoutMode(null);
            }
        }
    }

    /**
     * Bottom-top tile mode. On release with the handled card within the close distance on X, picks
     * the task to launch from translationY over 30% of stack height or a fast vertical fling;
     * otherwise returns to stack layout.
     */
    public void handleTileBottomTopTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // 计算出手指还在屏幕上运动的时候最后的速度
            mVelocityTracker.computeCurrentVelocity(1000);
            int vX = (int) mVelocityTracker.getXVelocity();
            int vY = (int) mVelocityTracker.getYVelocity();

            TaskStackState currentState = mStackLayout.getLayoutState();
            if (currentState.mLeftX < mCloseDistance) {
                Task adjacentTask = mStackLayout.getAdjacentTask(0);
                TaskTransform adjacentTaskTrans = mStackLayout.getTaskTransform(adjacentTask);
                if (adjacentTaskTrans == null) {
                    return;
                }
                float threshold = mStackLayout.stackRect.height() * 0.3F;
                UpSlideLog.logInfo("TaskStackViewTouchHandler", "TileBottomToTopMode Up : translationY= " + adjacentTaskTrans.translationY + ",velX= " + Math.abs(vY));
                // 确定将要启动的任务
                Task launchTask = adjacentTask;
                // From the right, downward motion picks -1 and upward picks +1; otherwise the
                // reverse.
                if (mStackLayout.isLaunchFromRight()) {
                    if (adjacentTaskTrans.translationY > threshold || vY > mFastFlingVelocity) {
                        launchTask = mStackLayout.getAdjacentTask(-1);
                    } else if (adjacentTaskTrans.translationY < -threshold || vY < -mFastFlingVelocity) {
                        launchTask = mStackLayout.getAdjacentTask(1);
                    }
                } else {
                    if (adjacentTaskTrans.translationY > threshold || vY > mFastFlingVelocity) {
                        launchTask = mStackLayout.getAdjacentTask(1);
                    } else if (adjacentTaskTrans.translationY < -threshold || vY < -mFastFlingVelocity) {
                        launchTask = mStackLayout.getAdjacentTask(-1);
                    }
                }
                if (launchTask == null) {
                    launchTask = adjacentTask;
                }
                LaunchTaskEvent launchTaskEvent = new LaunchTaskEvent(launchTask);
                launchTaskEvent.fromGesture = true;
                if (adjacentTask == null || !launchTask.equals(adjacentTask)) {
                    launchTaskEvent.launchType = 1;
                }

                EventBus.getDefault().send(launchTaskEvent);
            } else {
                mStackLayout.switchToStackLayoutMode();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int chgX = (int) (x - mLastX);
            int chgY = (int) (y - mLastY);

            mStackLayout.scrollStackBy(chgX);
            // Unlike the other modes, the vertical drag is applied even while a card is handled.
            mStackLayout.dragStackBy(chgY);

            mStackLayout.applyLayout();
        }
    }

}
