/*
 * Draws a speaker icon as a six-point body outline, a diagonal slash through it and three arcs
 * beside it. Three progress values, written by the VivoVolumeHandler the view creates, set each
 * arc's alpha and size. The slash shrinks toward its start as smallArcAlphaProgress rises. The
 * whole icon slides left toward its base position as the average of the three values rises. Anchor
 * points are computed in onMeasure from baseSize and the measured size, and every draw reads them.
 * The slash is erased from the body with DST_OUT inside an offscreen layer, then redrawn thin over
 * the gap.
 */
package com.vivo.upslide.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.upslide.R;

/**
 * Volume Button
 */
public class VivoVolumeView extends View {
    private Paint strokePaint;
    private Paint smallArcPaint;
    private Paint middleArcPaint;
    private Paint bigArcPaint;
    private Paint fadePaint;
    private Path arrowPath;
    private RectF arcBounds;
    private CornerPathEffect cornerEffect;
    private PorterDuffXfermode clearXfermode;
    /**
     * Set equal to baseSize in computeAnchors; vertical offsets use unitSize and horizontal
     * offsets use baseSize.
     */
    private float unitSize;
    private float baseSize;
    /**
     * Horizontal offset added to every x coordinate of the body, slash and arcs; computeShift
     * refreshes it on each draw.
     */
    private float shift;
    /**
     * Progress values written through the setters; each arc is drawn with alpha 255 times its
     * value.
     */
    private float smallArcAlphaProgress;
    private float middleArcAlphaProgress;
    private float bigArcProgress;
    /**
     * Starts at 8, and readAttributes replaces it with the attribute or 10 when attributes are
     * given; arrowStrokeWidth copies the starting 8 and is reset on each cut.
     */
    private float strokeWidth = 8f;
    private float arrowStrokeWidth = strokeWidth;
    /**
     * Anchors 0 to 5 outline the body in drawing order; 6 and 7 are the slash ends.
     */
    private PointF[] anchorPoints;
    private Path bodyPath;
    private VivoVolumeHandler animator;

    // night mode
    private boolean nightModeOn = false;
    private int mode;

    /**
     * @param context 上下文
     */
    public VivoVolumeView(final Context context) {
        super(context);
        init(context, null);
    }

    /**
     * @param context 上下文
     * @param attrs   属性集
     */
    public VivoVolumeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * @param context 上下文
     * @param attrs   属性集
     */
    public VivoVolumeView(final Context context, final AttributeSet attrs, final int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * @param context 上下文
     * @param attrs   属性集
     */
    @RequiresApi(api = 21)
    public VivoVolumeView(final Context context, final AttributeSet attrs, final int
            defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * @param progress 进度值
     */
    public void animateProgress(final float progress) {
        animator.applyTargets(progress);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void setNightModeOn(final boolean isNightModeOn) {
        nightModeOn = isNightModeOn;
        setPaintColor(nightModeOn);
    }

    public void setPaintColor(final boolean isNightModeOn) {
        int id;
        // Records which colour is applied: 1 for night and 2 for normal.
        mode = isNightModeOn ? 1 : 2;
        if (isNightModeOn) {
            id = R.color.qs_tile_tint_unavailable;
        } else {
            id = R.color.vivo_upslide_switcher_order_background;
        }
        strokePaint.setColor(ContextCompat.getColor(getContext(), id));
        fadePaint.setColor(ContextCompat.getColor(getContext(), id));
        smallArcPaint.setColor(ContextCompat.getColor(getContext(), id));
        middleArcPaint.setColor(ContextCompat.getColor(getContext(), id));
        bigArcPaint.setColor(ContextCompat.getColor(getContext(), id));
        invalidate();
    }

    public float getSmallArcAlphaProgress() {
        return smallArcAlphaProgress;
    }

    public void setSmallArcAlphaProgress(final float smallArcAlphaProgress) {
        this.smallArcAlphaProgress = smallArcAlphaProgress;
    }

    public float getMiddleArcAlphaProgress() {
        return middleArcAlphaProgress;
    }

    public void setMiddleArcAlphaProgress(final float middleArcAlphaProgress) {
        this.middleArcAlphaProgress = middleArcAlphaProgress;
    }

    public float getBigArcProgress() {
        return bigArcProgress;
    }

    public void setBigArcProgress(final float bigArcProgress) {
        this.bigArcProgress = bigArcProgress;
    }

    /**
     * @param targetProgress 目标进度
     * @param growUp         增长标志位
     */
    public void animateProgress(final float targetProgress, final boolean growUp) {
        animator.updateArcs(targetProgress, growUp);
    }

    /**
     * @param context 上下文
     * @param attrs   属性集
     */
    private void init(final Context context, final AttributeSet attrs) {
        // Attributes are read before the paints are built, because each paint takes strokeWidth.
        readAttributes(context, attrs);
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);

        fadePaint = new Paint();
        fadePaint.setStrokeWidth(strokeWidth);
        fadePaint.setStyle(Paint.Style.STROKE);
        fadePaint.setColor(Color.WHITE);
        fadePaint.setAntiAlias(true);
        fadePaint.setStrokeCap(Paint.Cap.ROUND);

        smallArcPaint = createPaint();
        middleArcPaint = createPaint();
        bigArcPaint = createPaint();

        bodyPath = new Path();
        arrowPath = new Path();
        arcBounds = new RectF();
        // DST_OUT clears destination pixels wherever the source is drawn, which erases the slash
        // band from the body.
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        // Rounds the body outline's corners with radius 4.
        cornerEffect = new CornerPathEffect(4);

        animator = new VivoVolumeHandler(this);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private Paint createPaint() {
        final Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * @param context 上下文
     * @param attrs   属性集
     */
    private void readAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable
                    .VivoVolumeView);
            baseSize = typedArray.getDimension(0, 10f);
            strokeWidth = typedArray.getDimension(1, 10);
            typedArray.recycle();
        }
        // anchorPoints is created whether or not attrs is given; computeAnchors and every draw
        // index it.
        anchorPoints = new PointF[8];
        for (int i = 0; i < 8; i++) {
            anchorPoints[i] = new PointF(0, 0);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super has stored the measured size that computeAnchors reads.
        computeAnchors();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The shift is computed first, because the body, slash and arcs all add it.
        computeShift();
        drawBody(canvas);
        // Each arc gets a horizontal reach and a maximum height as fractions of the size; both
        // grow from the small arc to the big one.
        drawArc(canvas, smallArcPaint, 0.13f, 0.18f, smallArcAlphaProgress);
        drawArc(canvas, middleArcPaint, 0.275f, 0.28f, middleArcAlphaProgress);
        drawArc(canvas, bigArcPaint, 0.407f, 0.38f, bigArcProgress);
    }

    private void computeAnchors() {
        unitSize = baseSize;
        final int contentWidth = getMeasuredWidth();
        final int contentHeight = getMeasuredHeight();

        // Width and height 100 with baseSize 50 give startX 25 and startY 25 + 10 = 35.
        final float startX = (contentWidth - baseSize) * 0.5f;
        final float startY = (contentHeight - unitSize) * 0.5f + 0.2f * unitSize;

        anchorPoints[0].x = startX;
        // With stroke 10, anchor 0 lands at (25, 35 + 7 + 5 = 47); anchors 0, 1, 4 and 5 form the
        // narrow back part, and 1 to 4 the flare.
        anchorPoints[0].y = startY + 0.14f * unitSize + strokeWidth * 0.5f;

        anchorPoints[1].x = anchorPoints[0].x + 0.19f * baseSize;
        anchorPoints[1].y = anchorPoints[0].y;

        // In the example the flare edge is at x = 25 + 21.7 = 46.7, running from y 35 down to 35 +
        // 31 = 66.
        anchorPoints[2].x = anchorPoints[0].x + 0.434f * baseSize;
        anchorPoints[2].y = startY;

        anchorPoints[3].x = anchorPoints[2].x;
        anchorPoints[3].y = startY + 0.62f * unitSize;

        anchorPoints[4].x = anchorPoints[1].x;
        anchorPoints[4].y = anchorPoints[3].y - 0.14f * unitSize - strokeWidth * 0.5f;

        anchorPoints[5].x = anchorPoints[0].x;
        anchorPoints[5].y = anchorPoints[4].y;

        // The slash starts a little left of and above the body's top corner. In the example it
        // runs from (21.5, 33.5) to (57.5, 63.5).
        anchorPoints[6].x = anchorPoints[0].x - 0.07f * baseSize;
        anchorPoints[6].y = anchorPoints[2].y - 0.03f * unitSize;

        anchorPoints[7].x = anchorPoints[6].x + 0.72f * baseSize;
        anchorPoints[7].y = anchorPoints[6].y + 0.6f * unitSize;
    }

    private void drawBody(final Canvas canvas) {
        // Drawing in an offscreen layer limits the DST_OUT erase to the body pixels in that layer,
        // so what lies under the view is not cleared.
        final int wholeLayerId = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        // The width is reset because drawArrowCut widened it to 2.5 times on the previous draw.
        strokePaint.setStrokeWidth(strokeWidth);
        bodyPath.reset();
        bodyPath.moveTo(shift + anchorPoints[0].x, anchorPoints[0].y);
        bodyPath.lineTo(shift + anchorPoints[1].x, anchorPoints[1].y);
        bodyPath.lineTo(shift + anchorPoints[2].x, anchorPoints[2].y);
        bodyPath.lineTo(shift + anchorPoints[3].x, anchorPoints[3].y);
        bodyPath.lineTo(shift + anchorPoints[4].x, anchorPoints[4].y);
        bodyPath.lineTo(shift + anchorPoints[5].x, anchorPoints[5].y);
        bodyPath.close();
        // The corner effect is set again because drawArrowCut cleared it.
        strokePaint.setPathEffect(cornerEffect);
        canvas.drawPath(bodyPath, strokePaint);
        drawArrowCut(canvas);
        // restoreToCount composites the erased body onto the canvas.
        if (wholeLayerId != -1) {
            canvas.restoreToCount(wholeLayerId);
        }
        // Drawn after the restore, so the thin slash lands inside the erased band instead of being
        // cleared with it.
        drawArrowFade(canvas);
    }

    private void computeShift() {
        // Half the body width times one minus the average progress. With a body width of 21.7, all
        // progress 0 gives 10.85 and all progress 1 gives 0.
        shift = (anchorPoints[2].x - anchorPoints[0].x)
                * (1 - (smallArcAlphaProgress
                + middleArcAlphaProgress + bigArcProgress) / 3f * 1f) * 0.5f;
    }

    //平行四边形切剪喇叭，背景透明
    private void drawArrowCut(final Canvas canvas) {
        arrowPath.reset();
        // The erased band is 2.5 strokes wide while the redrawn slash is one stroke wide, leaving
        // a clear gap on each side of it.
        arrowStrokeWidth = strokeWidth * 2.5f;
        strokePaint.setStrokeWidth(arrowStrokeWidth);
        strokePaint.setPathEffect(null);
        // Moves the slash end from anchor 7 at progress 0 to anchor 6 at progress 1; at 0.5 it
        // sits midway and the slash is half length.
        final float arrowX = (anchorPoints[7].x - anchorPoints[6].x)
                * (1 - smallArcAlphaProgress) + anchorPoints[6].x;
        final float arrowY = (anchorPoints[7].y - anchorPoints[6].y)
                * (1 - smallArcAlphaProgress) + anchorPoints[6].y;
        arrowPath.moveTo(anchorPoints[6].x + shift, anchorPoints[6].y);
        arrowPath.lineTo(arrowX + shift, arrowY);

        strokePaint.setXfermode(clearXfermode);
        canvas.drawPath(arrowPath, strokePaint);
        strokePaint.setXfermode(null); // 恢复
    }

    private void drawArrowFade(final Canvas canvas) {
        final float arrowX = (anchorPoints[7].x - anchorPoints[6].x)
                * (1 - smallArcAlphaProgress) + anchorPoints[6].x;
        final float arrowY = (anchorPoints[7].y - anchorPoints[6].y)
                * (1 - smallArcAlphaProgress) + anchorPoints[6].y;
        arrowPath.reset();
        arrowPath.moveTo(anchorPoints[6].x + shift, anchorPoints[6].y);
        arrowPath.lineTo(arrowX + shift, arrowY);
        // Lifts the slash 1 pixel above the erased band.
        arrowPath.offset(0, -1);
        // Fades out over the last fifth: progress 0.9 gives alpha 25, and progress 1 gives 0.
        if (smallArcAlphaProgress >= 0.8f) {
            fadePaint.setAlpha((int) ((1f - smallArcAlphaProgress) * 255));
        } else {
            fadePaint.setAlpha(255);
        }
        canvas.drawPath(arrowPath, fadePaint);
    }

    private void drawArc(final Canvas canvas, final Paint paint, final float
            extraLengthX, final float maxHeight, final float progress) {
        // Vertical middle of the flare edge, shared by all three arcs as their centre line.
        final float centerY = (anchorPoints[2].y + anchorPoints[3].y) / 2f;
        final float height = unitSize * maxHeight * progress;
        final float h1 = centerY - height;//喇叭口座标
        final float x1 = anchorPoints[2].x + baseSize * extraLengthX + shift;
        final float c = anchorPoints[2].x + shift;//圆弧中心点
        final float h2 = centerY;
        //求圆弧半径R and 内圆内切角degree
        final float radius = (float) Math.sqrt((x1 - c) * (x1 - c) + (h1 - h2) * (h1 - h2));
        final double radian = Math.atan2(h1 - h2, x1 - c);
        // In the same example atan2(-9, 6.5) is about -54.2°, which truncates to -54.
        final int degree = (int) (180.0 / Math.PI * radian);

        arcBounds.setEmpty();//重复使用
        arcBounds.set(c - radius, centerY - radius, c + radius, centerY + radius);
        arrowPath.reset();
        // Sweeps clockwise from degree through 2|degree|, symmetric about the centre line: -54
        // sweeps 108 down to +54. At progress 0 the sweep is 0.
        arrowPath.arcTo(arcBounds, degree, Math.abs(degree) * 2, false);
        // The arc fades with its progress: 0.5 gives alpha 127.
        paint.setAlpha((int) (255 * progress));
        canvas.drawPath(arrowPath, paint);
    }
}
