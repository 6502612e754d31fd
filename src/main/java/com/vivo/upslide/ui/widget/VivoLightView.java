/*
 * Draws a stroked ring at the view centre whose radius scales with circleProgress, and eight ticks
 * around it whose length scales with lineProgress. Both values are written by the VivoLightHandler
 * the view creates, which also calls invalidate. Sizes and colour come from XML attributes.
 * setPaintColor switches both paints between two colour resources and records the choice in mode,
 * which the handler reads to skip repeat repaints.
 */
package com.vivo.upslide.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.upslide.R;

/**
 * Light Button
 */
public class VivoLightView extends View {
    /**
     * Dimensions in pixels from XML; they stay 0 when the view is built without attributes.
     */
    private float circleRadius;
    private float lineLength;
    private float ringGap;
    private float circleStrokeWidth;
    /**
     * Scale factors written by the handler. They start at 0.78 and 0.73, matching the handler's
     * first circle keyframe and second line keyframe.
     */
    private float circleProgress;
    private float lineProgress;

    private float lineOffset;
    private int colorResId = R.color.vivo_upslide_switcher_order_background;
    private Paint circlePaint = new Paint();
    private Paint tickPaint = new Paint();

    private VivoLightHandler animator;

    // xml 自定义属性需要的参数
    private float tickStrokeWidth;
    // night mode
    private boolean nightModeOn = false;
    /**
     * 1 after the night colour is applied, 2 after the normal one, and 0 until setPaintColor first
     * runs.
     */
    private int mode;

    public VivoLightView(final Context context) {
        super(context);
        init(context, null);
    }


    public VivoLightView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VivoLightView(final Context context, final AttributeSet attrs, final int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public VivoLightView(final Context context, final AttributeSet attrs, final int
            defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        drawCircle(canvas);
        drawTicks(canvas);
    }

    private void drawCircle(final Canvas canvas) {
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f,
                circleRadius * circleProgress, circlePaint);
    }

    private void drawTicks(final Canvas canvas) {
        // Recomputed on every draw because the offset depends on both progress values, which
        // change each frame.
        computeLineOffset();
        final float cx = getWidth() * 0.5f;
        final float cy = getHeight() * 0.5f;
        // topY is the inner end of the upright tick, just outside the ring; the tick extends
        // upward from it by lineLength times lineProgress.
        final float topY = (cy - lineOffset);
        final float bottomY = topY - lineLength * lineProgress;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // Rotating about the centre in 45° steps places eight copies of one upright tick
            // evenly; save and restore keep the rotations from adding up.
            canvas.rotate(i * 45, cx, cy);
            canvas.drawLine(cx, topY, cx, bottomY, tickPaint);
            canvas.restore();
        }
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    private void init(final Context context, final AttributeSet attrs) {
        readAttributes(context, attrs);
        circlePaint.setColor(ContextCompat.getColor(context, colorResId));
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(circleStrokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(ContextCompat.getColor(context, colorResId));
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(tickStrokeWidth);

        // The same values the handler's keyframes use, so the first comparison in the handler
        // starts from a known band.
        circleProgress = 0.78f;
        lineProgress = 0.73f;

        animator = new VivoLightHandler(this);
    }


    public void animateProgress(final float targetSy) {
        // Sets the target without animation, through the handler's jumpTo.
        animator.jumpTo(targetSy);
    }

    public void animateProgress(final float targetSy, final boolean isGrowUp) {
        animator.animateTo(targetSy, isGrowUp);
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes
                    (attrs, R.styleable.VivoLightView);
            // Attributes are read by position in the styleable array; index 4 is not read, and the
            // defaults are raw pixels.
            circleRadius = typedArray.getDimension(0, 10);
            lineLength = typedArray.getDimension(3, 2);
            ringGap = typedArray.getDimension(2, 4);
            circleStrokeWidth = typedArray.getDimension(5, 4);
            colorResId = typedArray.getResourceId(1,
                    R.color.vivo_upslide_switcher_order_background);
            tickStrokeWidth = typedArray.getDimension(6, 10);
            // Round caps add half the stroke width past each end, so subtracting one stroke width
            // keeps the drawn tick at the attribute length.
            lineLength -= tickStrokeWidth;

            computeLineOffset();
            typedArray.recycle();
        }
    }


    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    private void computeLineOffset() {
        // The offset clears the ring stroke, the gap and the scaled radius, then adds half the
        // scaled tick length. With stroke 4, gap 4, radius 10, length 8 and progress 0.78 and
        // 0.73, it is 4 + 4 + 7.8 + 2.92 = 18.72.
        lineOffset = circleStrokeWidth + ringGap + circleRadius * circleProgress
                + lineLength / 2f * lineProgress;
    }

    public float getLineProgress() {
        return lineProgress;
    }

    public float getCircleProgress() {
        return circleProgress;
    }

    public void setCircleProgress(final float circleProgress) {
        this.circleProgress = circleProgress;
    }

    public void setLineProgress(final float lineProgress) {
        this.lineProgress = lineProgress;

    }

    /**
     * Repaints in the night colour when the flag is on, else in the normal one.
     */
    public void setNightModeOn(final boolean isNightModeOn) {
        nightModeOn = isNightModeOn;
        setPaintColor(nightModeOn);
    }

    public void setPaintColor(final boolean isNightOn) {
        int id;
        // Records which colour is applied: 1 for night and 2 for normal.
        mode = isNightOn ? 1 : 2;
        if (isNightOn) {
            id = R.color.qs_tile_tint_unavailable;
        } else {
            id = R.color.vivo_upslide_switcher_order_background;
        }
        circlePaint.setColor(ContextCompat.getColor(getContext(), id));
        tickPaint.setColor(ContextCompat.getColor(getContext(), id));
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
