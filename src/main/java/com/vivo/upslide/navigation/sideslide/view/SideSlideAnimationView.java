/*
 * Draws the translucent bulge with a back arrow that grows out of the left or right screen edge
 * during a side swipe. A caller calls onMotionDown, then onMove for each move event, then
 * onMotionUpOrCancel. The first onMove makes the view visible and starts a short intro animation,
 * and the closing animation hides it again. computeBackOffset maps finger travel to a target
 * distance, which the intro animation clamps. updateDrawing turns the result into two sine-shaped
 * paths, and onDraw paints them at the clip rectangle's edge with the arrow placed inside the
 * inner path.
 */
package com.vivo.upslide.navigation.sideslide.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class SideSlideAnimationView extends View {

    private float slideRange;                               // 滑动区域范围
    private boolean leftBar;                                // 是否为左侧边滑
    private float density;                                  // 当前密度比例（px/dp）
    private Bitmap arrowBitmap;                             // 左侧 箭头图片
    private Bitmap arrowBitmapMirror;                       // 右侧 箭头图片
    private Paint backgroundPaint;                          // 滑动区域 背景画笔
    private Paint arrowPaint;                               // 箭头（左right）画笔
    private Paint shadowPaint = new Paint();                // 滑动区域 左/右边出阴影画笔

    private Rect clipRect = new Rect();                     // 箭头所在区域
    private Path backPath = new Path();                     // 背景路径
    private Path edgePath = new Path();                     // 边缘路径
    private float downX;                                    // 手指按下时 点的x坐标
    private float downY;                                    // 手指按下时 点的y坐标
    /**
     * Peak width of edgePath (twice edgeWidth in updateDrawing); onDraw uses it to place the arrow
     * inside the inner shape.
     */
    private float arcWidth;                                 // 边缘弧形宽度
    /**
     * Distance actually drawn. While swiping it is the smaller of animatedDistance and
     * targetDistance; while closing it is the animated value falling to 0. It is also the peak
     * bulge of backPath.
     */
    private float displayedDistance;                        // 边缘新延展的宽度距离

    /**
     * Distance the finger asks for, from computeBackOffset; onMotionUpOrCancel raises it to
     * snapDistance when it defers the close.
     */
    private float targetDistance;
    /**
     * Limit set by the intro animation. Once that animation ends it stays at 40 dp, so the drawn
     * bulge never passes 40 dp afterwards.
     */
    private float animatedDistance;                         // 边缘的当前距离
    private boolean swiping;                                // 是否 左右边滑
    private float snapDistance;                             // 释放距离
    private float fadeDistance;                             // 变化距离
    private ValueAnimator slideAnimator;                    // 展开动画
    /**
     * Close runnable stored while the intro animation is still running; the intro's end listener
     * runs it once and clears it.
     */
    private Runnable pendingEndAction;                      // 结束收尾动作

    public SideSlideAnimationView(Context context) {
        this(context,null);
    }

    public SideSlideAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideSlideAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SideSlideAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.shadowPaint.setColor(0x80000000);  // 阴影画笔
        this.shadowPaint.setAntiAlias(true);

        this.backgroundPaint = new Paint();  // 缩放区域背景画笔
        this.backgroundPaint.setColor(0x66000000);
        this.backgroundPaint.setAntiAlias(true);

        this.arrowPaint = new Paint();      // 箭头画笔
        this.arrowPaint.setAntiAlias(true);

        // Height of the bulge in pixels (160 dp). It is the clip height, and buildWavePath uses it
        // as one full wave period.
        this.slideRange = context.getResources().getDisplayMetrics().density * 160.0f;   // 滑动区域的范围
        this.arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.side_slide_back_arrow); // 箭头（back）

        this.arrowBitmapMirror = arrowBitmap;   // 右边滑 判断效果图

        this.density = context.getResources().getDisplayMetrics().density;

        // snapDistance (27 dp) is where the intro animation ends and what targetDistance is raised
        // to on release; fadeDistance (25 dp) is where the arrow reaches full opacity and where
        // the linear part of computeBackOffset ends.
        this.snapDistance = 27.0f * density;
        this.fadeDistance = 25.0f * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // 带箭头的缩放区域
        int alpha = (int) (displayedDistance / fadeDistance * 255.0f); // 透明度 - 箭头出现
        arrowPaint.setAlpha(Math.min(255, alpha));

        // 左边滑
        if (leftBar) {
            canvas.translate(clipRect.left, clipRect.top);
            canvas.drawPath(backPath, this.backgroundPaint);   // 滑动区域
            canvas.drawPath(edgePath, this.shadowPaint); // 阴影

            // Centres the arrow in the inner bulge; if the arrow is wider than arcWidth, its right
            // edge is aligned to arcWidth instead, so it starts left of the edge.
            float arrowX = (arcWidth - arrowBitmap.getWidth()) / 2.0f;
            if (arrowX < 0.0f)
                arrowX = arcWidth - arrowBitmap.getWidth();
            canvas.drawBitmap(arrowBitmap, arrowX, (clipRect.height() - arrowBitmap.getHeight()) / 2, arrowPaint);
        } else {    // 右边滑

            canvas.translate(clipRect.right, clipRect.top);
            canvas.drawPath(backPath, this.backgroundPaint);
            canvas.drawPath(edgePath, this.shadowPaint);

            // Paths here extend to negative x from the right edge. The arrow starts at the inner
            // bulge's far edge and is centred in it when it fits.
            float arrowX = -arcWidth;
            if ((arcWidth - arrowBitmap.getWidth()) / 2.0f >= 0)
                arrowX = -arcWidth + (arcWidth - arrowBitmap.getWidth()) / 2.0f;

            canvas.drawBitmap(arrowBitmapMirror, arrowX, (clipRect.height() - arrowBitmapMirror.getHeight()) / 2, arrowPaint);

        }

        canvas.restore();
    }

    /**
     * 手指 按下时调用（接收 onMotionDown 事件）
     * @param isLeft    是否 为 左边滑
     * @param x         手指 按下时x坐标
     * @param y         手指 按下时y坐标
     */
    public void onMotionDown(boolean isLeft, float x, float y) {
        UpSlideLog.logDebug("SideSlideAnimationView", String.format("onBackGestureMotionDown :leftBar=%s, downX=%s, downY=%s", isLeft, x, y));

        leftBar = isLeft;                   // 是否 左边滑
        downX = x;                          // 按下时x坐标
        downY = y;                          // 按下时y坐标
        // Resets per-gesture state; clearing swiping makes the next onMove start a fresh intro
        // animation.
        clipRect.setEmpty();
        backPath.reset();

        displayedDistance = 0.0f;
        arrowPaint.setAlpha(255);
        swiping = false;
    }



    /**
     * 当前动画缩放时移动的x坐标距离
     */
    private float computeBackOffset(float distance) {
        float offset;

        // Linear below 122 dp, then grows with the square root of the distance. The branches meet:
        // at 122 dp the linear part gives 25 dp, and in the root part factor = 25/27, tempX = 25
        // dp and offset = 25 dp.
        if (distance < density * 122.0f){
            offset = fadeDistance * distance / (density * 122.0f);
        } else {
            DimenUtils dimenUtils = DimenUtils.getInstance(getContext());
            float factor = (float) Math.sqrt(fadeDistance / snapDistance * fadeDistance / snapDistance / (density * 122.0f / dimenUtils.getShortSide()) * distance / dimenUtils.getShortSide());
            float tempX = factor * snapDistance;
            offset = ((tempX - fadeDistance) / 2.0f + fadeDistance);
        }

        return offset;
    }

    public void onMove(MotionEvent event) {
        // ① 第一次才出现
        if (!swiping) {
            swiping = true;
            setVisibility(VISIBLE);
            // The start point is taken again from the first move event, so travel is measured from
            // there and not from the onMotionDown coordinates.
            downX = event.getRawX();   // 按下时 x
            downY = event.getRawY();   // 按下时 y

            animatedDistance = 0.0f;   // 当前距离
            targetDistance = 0.0f;     // 目标距离
            pendingEndAction = null;   // 结束收尾动作

            // 动画移动目标距离为snapDistance
            slideAnimator = ValueAnimator.ofFloat(0.0f, snapDistance);
            slideAnimator.setDuration(150L);
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedDistance = (float) animation.getAnimatedValue();
                    // During the intro the bulge follows whichever is smaller, animation progress
                    // or finger target, so it cannot jump out faster than 150 ms.
                    displayedDistance = Math.min(animatedDistance, targetDistance);
                    updateDrawing();
                }
            });

            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Lifts the limit to 40 dp once the intro is done, then runs any close that
                    // was requested while it played.
                    animatedDistance = 40.0f * density;

                    if (pendingEndAction != null) {
                        pendingEndAction.run();
                        pendingEndAction = null;
                    }
                }
            });
            slideAnimator.start();
        }

        // ② 计算当前距离
        float swipeDistance = Math.abs(leftBar ? Math.max(0.0F, event.getRawX() - downX)
                : Math.min(0.0F, event.getRawX() - downX));
        UpSlideLog.logDebug("SideSlideAnimationView", "onBackGestureToggling: swipeDistance=" + swipeDistance);

        // ③ 设置边缘动画区域
        int left = leftBar ? 0 : (int)(getWidth() - swipeDistance);   //left = 0 或 left = width-swipeDistance
        int right = leftBar ? (int)swipeDistance : getWidth();  //right = swipeDistance 或 right = width

        // 上下边界
        int top = (int) (downY - slideRange / 2.0f);
        int bottom = (int) (downY + slideRange / 2.0f);
        clipRect.set(left, top,right,bottom);

        // 4） 当前 x轴 距离
        targetDistance = computeBackOffset(swipeDistance);
        displayedDistance = Math.min(animatedDistance, targetDistance);
        updateDrawing();
    }

    public void onMotionUpOrCancel(Runnable endAction) {
        UpSlideLog.logDebug("SideSlideAnimationView", "onBackGestureMotionUpOrCancel");

        // ② 真正的收尾
        Runnable endRunnable = new Runnable() {
            @Override
            public void run() {
                // Retracts from the currently drawn distance to 0 in 250 ms, then hides the view,
                // clears swiping and runs the caller's endAction.
                ValueAnimator returnAnimator = ValueAnimator.ofFloat(displayedDistance, 0.0f);
                returnAnimator.setDuration(250L);
                returnAnimator.setInterpolator(new PathInterpolator(0.14f, 0.38f, 0.23f, 1.0f));
                returnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        displayedDistance = (float) animation.getAnimatedValue();

                        updateDrawing();
                    }
                });
                returnAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                        swiping = false;

                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });

                returnAnimator.start();
            }
        };

        // ④ 正在播放
        if (slideAnimator != null && slideAnimator.isRunning()) {
            // Defers the close until the intro ends and raises the target to snapDistance, so a
            // quick release still shows the full intro bulge before it retracts.
            pendingEndAction = endRunnable;
            targetDistance = snapDistance;
        } else {
            endRunnable.run();
        }
    }

    private void updateDrawing() {
        // Each path's peak is twice the width passed in, so backPath peaks at displayedDistance.
        // edgePath stays inside it: with density 1 and displayedDistance 30, width 15, extra 13,
        // edgeWidth = 13 - 13/15 * 1.5 = 11.7 and arcWidth = 23.4.
        float width = displayedDistance / 2.0f;
        buildWavePath(this.backPath, width, (int)slideRange);

        float edgeWidth;
        if (width < density * 2.0f) {
            edgeWidth = 0.0f;
        } else {
            float extraWidth = width - density * 2.0f;
            edgeWidth = extraWidth - Math.min(extraWidth / (15.0f * density), 1.0f) * 1.5f * density;
        }
        arcWidth = 2.0f * edgeWidth;

        buildWavePath(edgePath, edgeWidth, (int) slideRange);
        invalidate();
    }

    private void buildWavePath(Path path, float width, int height) {
        path.reset();
        path.moveTo(0.0f, 0.0f);

        // Adds one vertex per pixel row from the edge outward. It uses positive x for the left bar
        // and mirrors to negative x for the right bar, then closes back along the edge.
        for (int y = 0; y < height; ++y) {
            float dx = waveX(y, width, height);

            if (leftBar) {
                path.lineTo(dx, y);
            } else {
                path.lineTo(-dx, y);
            }

        }
        path.lineTo(0.0f, height);
        path.close();
    }

    private float waveX(int y, float sliderDistance, int slideRange) {
        // Phase runs from -π/2 to 3π/2 over the height, so sin + 1 goes 0, 2, 0: dx is 0 at both
        // ends and 2 * sliderDistance at the middle row.
        double angle = 6.283185307179586D / slideRange * y - 1.5707963267948966D;
        return (float)(sliderDistance * (Math.sin(angle) + 1.0D));
    }

}
