/*
 * Drives the stack's horizontal scroll with a Scroller that Choreographer steps once per display
 * frame. startScroll and fling configure the Scroller and post the frame callback. On each frame
 * that callback writes the current X into the layout algorithm through setStackScrollX, calls
 * applyLayout and re-posts itself until computeScrollOffset reports completion. fling also snaps
 * the end point to the task spacing and clamps the duration. stop forces the Scroller to finish,
 * so the next frame does not re-post.
 */
package com.vivo.upslide.recents.card_recents;

import android.content.Context;
import android.view.Choreographer;
import android.view.animation.PathInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ChoreoScroller {

    private Context mContext; //Context。
    private Choreographer mChoreographer; //Choreographer。
    private Scroller mScroller; //滑动控制类。
    private TaskStackLayoutAlgorithm mCallback;

    /**每帧更新滚动位置的回调。*/
    private Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {

        @Override
        public void doFrame(long frameTimeNanos) {
            //滚动未结束时更新位置并请求下一帧
            if (mScroller.computeScrollOffset()) {
                mCallback.setStackScrollX(mScroller.getCurrX());
                mCallback.applyLayout();
                mChoreographer.postFrameCallback(this);
            }
        }
    };

    /**
     * 构造方法。
     * @param context          上下文对象。
     * @param algorithm        任务回调。
     */
    public ChoreoScroller(Context context, TaskStackLayoutAlgorithm algorithm) {
        mContext = context;
        // Y is passed through but only X is read back by the frame callback, so vertical scroll
        // values have no effect on the layout.
        mScroller = new Scroller(mContext, new PathInterpolator(0.2f, 0.2f, 0.0f, 1f));
        mCallback = algorithm;
        mChoreographer = Choreographer.getInstance();
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mScroller.startScroll(startX, startY, dx, dy, duration);
        mChoreographer.postFrameCallback(mFrameCallback);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        int finalX = mScroller.getFinalX();
        int itemSpacing = mCallback.getTaskSpacingX();
        // Rounds the end point to the nearest multiple of the spacing for the non-positive
        // positions the touch handler flings over. With spacing 100, -230 gives 30 < 50 and
        // becomes -200; -270 gives 70 and becomes -300. getTaskSpacingX must be non-zero because
        // it is a divisor.
        if (Math.abs(finalX) % itemSpacing < itemSpacing / 2) {
            finalX = finalX + Math.abs(finalX) % itemSpacing; // 将滑动终点对齐到卡片间距的整数倍
        } else {

            finalX = finalX - (itemSpacing - Math.abs(finalX) % itemSpacing);
        }
        mScroller.setFinalX(finalX);
        // Duration is clamped to 336 ms at least and 250 + 80 per task at most; with 5 tasks the
        // cap is 650 ms.
        int minDuration = 336;
        int maxDuration = 250 + mCallback.getTaskCount() * 80;
        if (mScroller.getDuration() < minDuration) {
            setScrollDuration(minDuration);
        } else if (mScroller.getDuration() > maxDuration) {
            setScrollDuration(maxDuration);
        }
        mChoreographer.postFrameCallback(mFrameCallback);

    }

    public void stop() {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    /**
     * 反射原生的mDuration变量，通过设置mDuration来控制滑动的时长。
     *
     * @param duration 需要设置的mDuration的值。
     */
    private void setScrollDuration(int duration) {
        try {
            // Writes Scroller's private mDuration field; if the lookup or write throws, the stack
            // trace is printed and the Scroller keeps its computed duration.
            Field aField = Scroller.class.getDeclaredField("mDuration");
            aField.setAccessible(true);
            aField.set(mScroller, duration);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
