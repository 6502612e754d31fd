/*
 * Draws a recent task's screenshot as a cropped, scaled and possibly quarter-turned bitmap shader
 * inside a rounded outline. Callers size the view with setTaskViewSize, give the display rotation
 * with setViewRotation and attach a task with bindTask, which reads the docked state and may
 * refresh the corner radii; then they pass a ThumbnailData to setThumbnail. setThumbnail works out
 * the crop rectangle, the rotation flag, the scale and whether rounded corners fit, and stores
 * them in fields that onDraw reads. Rotation, docked state and view size are read only when
 * setThumbnail runs, so they must be set before it is called.
 */
package com.vivo.upslide.recents.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.ThumbnailData;
import com.vivo.upslide.utils.CornerRadiusUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.OrientationMapper;
import com.vivo.upslide.utils.UpSlideLog;

public class TaskThumbnailView extends View {

    private static final String TAG = "TaskThumbnailView";

    /**
     * Holds only the uniform scale that setThumbnail applies to the shader; it is reset on every
     * new thumbnail.
     */
    private Matrix matrix;
    private Paint paint;
    /**
     * Size in view pixels of the scaled crop, used by onDraw as the area to paint; it may be
     * slightly larger than the view.
     */
    private Rect thumbnailDisplayRect;
    /**
     * Region of the source bitmap that is shown, in bitmap pixels, after the insets are trimmed.
     */
    private Rect thumbnailRect;
    private Rect taskViewRect;//TaskView的实际尺寸
    private BitmapShader thumbnailShader;//用于显示Thumbnail的Shader
    private ThumbnailData thumbnailData;//Thumbnail数据
    /**
     * Multiplying by white and adding zero leaves colours unchanged, so this filter is neutral.
     */
    private LightingColorFilter colorFilter = new LightingColorFilter(Color.WHITE, 0);

    private int backgroundColor = 0xFF51545C;//背景色
    private int emptyColor = 0xFFECEFF1;//空颜色
    private int downRadius;//下方圆角
    private int upRadius;// 上方圆角
    private int viewRotation = 0;//View显示的方向
    private boolean isRotated = false;
    private boolean isDocked = false;
    private boolean useRoundRect = true;//用于显示圆角
    private Task task;

    public TaskThumbnailView(Context context) {
        this(context, null);
    }

    public TaskThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TaskThumbnailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        taskViewRect = new Rect();
        thumbnailRect = new Rect();
        thumbnailDisplayRect = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColorFilter(colorFilter);
        paint.setFilterBitmap(true);
        matrix = new Matrix();
        updateRadii();
        setClipToOutline(true);
    }

    /**
     * Custom radii replace the default dimension only when CornerRadiusUtils reports one, and a
     * zero lower radius falls back to the default. The outline rounds all four corners with
     * downRadius alone; upRadius is only exposed through its getter.
     */
    private void updateRadii() {
        int defaultRadius = getResources().getDimensionPixelOffset(
                R.dimen.thumbnail_round_react_radius);
        if (CornerRadiusUtils.hasCustomRadius()) {
            upRadius = CornerRadiusUtils.getUpRadius();
            downRadius = CornerRadiusUtils.getDownRadius();
            if (downRadius == 0) {
                downRadius = defaultRadius;
            }
        } else {
            upRadius = defaultRadius;
            downRadius = defaultRadius;
        }
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), downRadius);
            }
        });
    }

    /**
     * The flag is recomputed by the next setThumbnail call, but outline clipping stays off until
     * bindTask turns it back on.
     */
    public void disableRoundClip(){
        useRoundRect = false;
        setClipToOutline(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no shader there is nothing to sample, so the whole view is filled with the
        // placeholder colour.
        if (thumbnailData == null || thumbnailShader == null) {
            canvas.drawColor(emptyColor);
        } else {
            canvas.save();
            canvas.drawColor(backgroundColor);
            // When rotated, the canvas turns a quarter turn around a corner so the shader's
            // unrotated image fills the view. For every rotation except ROTATION_90, it shifts
            // right by the view width and turns clockwise. For ROTATION_90 it shifts down by the
            // view height and turns counter-clockwise.
            if (isRotated) {
                switch (viewRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        canvas.translate(taskViewRect.width(), 0);
                        canvas.rotate(90);
                        break;
                    case Surface.ROTATION_90:
                        canvas.translate(0, taskViewRect.height());
                        canvas.rotate(-90);
                        break;
                    case Surface.ROTATION_270:
                        canvas.translate(taskViewRect.width(), 0);
                        canvas.rotate(90);
                        break;
                }
            }
            // The paint holds the scaled shader anchored at the origin, so drawing a shape of the
            // display size shows the crop. Anything beyond the view is cut by the outline clip
            // while clipping is on.
            if (useRoundRect) {
                canvas.drawRoundRect(0, 0, thumbnailDisplayRect.width(), thumbnailDisplayRect.height(), downRadius, downRadius, paint);
            }else{
                canvas.drawRect(0, 0, thumbnailDisplayRect.width(), thumbnailDisplayRect.height(), paint);
            }
            canvas.restore();
        }
    }

    /**
     * Bounds are set directly rather than through a layout pass, and only when the size actually
     * changes.
     */
    public void setTaskViewSize(int width, int height) {
        if (taskViewRect.width() != width || taskViewRect.height() != height) {
            taskViewRect.set(0, 0, width, height);
            setLeftTopRightBottom(0, 0, width, height);
        }
    }

    public void setViewRotation(int rotation) {
        viewRotation = rotation;
    }

    /**
     * 绑定到Task
     */
    public void bindTask(Task task) {
        // The docked flag falls back to false when there is no launch state holder.
        this.task = task;
        if (RecentsManager.getLaunchStateHolder() != null) {
            isDocked = RecentsManager.getLaunchStateHolder().getPrimaryState().vivoLaunchState.hasDockedTaskWhenLaunch;
        } else {
            isDocked = false;
        }
        // Radii are reread only when a secondary display is present; otherwise the values from
        // construction remain.
        if (DisplayUtils.getInstance(getContext()).isSecondaryDisplayPresent()) {
            updateRadii();
        }
        setClipToOutline(true);
    }

    /**
     * 清除Task
     */
    public void clearTask() {
        task = null;
    }

    /**
     * 设置thumbnail
     */
    public void setThumbnail(ThumbnailData thumbnail) {
        thumbnailData = thumbnail;
        // A missing data object or missing bitmap clears the shader and both rectangles, so onDraw
        // paints the empty colour.
        if (thumbnail == null || thumbnail.thumbnail == null) {
            thumbnailShader = null;
            paint.setShader(null);
            thumbnailRect.setEmpty();
            thumbnailDisplayRect.setEmpty();
        } else {
            Bitmap textureBitmap = null;
            if (thumbnail.pendingBitmap != null) {
                textureBitmap = thumbnail.pendingBitmap;
            }else{
                textureBitmap = thumbnail.thumbnail;
            }
            // The pending bitmap is used once and then dropped, so later calls fall back to
            // thumbnail.thumbnail.
            thumbnail.pendingBitmap = null;
            boolean matchParentFlag = thumbnailData.isMatchParent();
            int thumbnailOrientation = thumbnailData.orientation;
            boolean inPrimaryDisplay = DisplayUtils.isDefaultDisplay(getDisplay());
            int displayWidth = DimenUtils.getInstance(getContext()).getDisplayWidth();
            int displayHeight = DimenUtils.getInstance(getContext()).getDisplayHeight();
            // Corrects the reported orientation and full-screen flag by comparing the bitmap with
            // the display size. For example, with orientation 2, a bitmap exactly the display's
            // width and height becomes orientation 1. A bitmap of display width but shorter than
            // the display height minus the navigation bar also becomes orientation 1 and is
            // treated as full screen.
            if (!matchParentFlag) {
                if (thumbnailOrientation == 2) {
                    if (textureBitmap.getWidth() == displayWidth) {
                        if (textureBitmap.getHeight() == displayHeight) {
                            thumbnailOrientation = 1;
                        } else if (textureBitmap.getHeight() < displayHeight - DimenUtils.getInstance(getContext()).getNavBarSize()) {
                            thumbnailOrientation = 1;
                            matchParentFlag = true;
                        }
                    } else if (textureBitmap.getHeight() == displayWidth) {
                        if (textureBitmap.getWidth() < displayHeight - DimenUtils.getInstance(getContext()).getNavBarSize()) {
                            matchParentFlag = true;
                        }
                    }
                } else {
                    if (textureBitmap.getWidth() == displayHeight) {
                        if (textureBitmap.getHeight() == displayWidth) {
                            thumbnailOrientation = 2;
                        }
                    }
                }
            } else {
                // A full-screen bitmap as wide as the display is taken as orientation 1 even if
                // reported as 2.
                if (thumbnailOrientation == 2) {
                    if (textureBitmap.getWidth() == displayWidth) {
                        thumbnailOrientation = 1;
                    }
                }
            }
            // 当前屏幕方向
            int screenRotation = OrientationMapper.mapOrientation(viewRotation);
            // 判断是否需要进行全屏切换
            isRotated = screenRotation != thumbnailOrientation;
            // 设置完整截图的Rect
            thumbnailRect.setEmpty();
            // Full-screen shots trim the left, right and top insets but never the bottom. In
            // standard navigation with no rotation and a screen orientation of 2, an empty side
            // inset is filled with the navigation bar size: the right one for ROTATION_90, or for
            // ROTATION_270 when the bar side is swapped, and the left one for ROTATION_270. For
            // example, a 2400x1080 bitmap with top inset 80 at ROTATION_90 and bar size 120 crops
            // to (0,80,2280,1080).
            if (matchParentFlag) {
                int insetRightPx = thumbnail.insets.right;
                int insetLeftPx = thumbnail.insets.left;
                NavigationConfiguration naviConfig = NavigationConfiguration.getInstance(getContext());
                if (naviConfig.isStandardMode() && !isRotated) {
                    if (screenRotation == 2) {
                        if (insetRightPx == 0) {
                            if (viewRotation == Surface.ROTATION_90
                                    || (viewRotation == Surface.ROTATION_270 && naviConfig
                                    .isSideSwapped())) {
                                insetRightPx = DimenUtils.getInstance(getContext()).getNavBarSize();
                            }
                        }
                        if (insetLeftPx == 0 && viewRotation == Surface.ROTATION_270) {
                            insetLeftPx = DimenUtils.getInstance(getContext()).getNavBarSize();
                        }
                    }
                }
                // In the docked state the side insets are dropped again, so only the top is
                // trimmed.
                if (screenRotation == 2 && isDocked) {
                    insetRightPx = 0;
                    insetLeftPx = 0;
                }
                Rect contentRect = new Rect(insetLeftPx, thumbnail.insets.top, textureBitmap.getWidth() - insetRightPx, textureBitmap.getHeight());
                // An empty or inverted crop is ignored and the full-bitmap fallback below applies.
                if (contentRect.width() > 0 && contentRect.height() > 0) {
                    thumbnailRect.set(contentRect);
                }
            } else {
                if (inPrimaryDisplay && thumbnailOrientation == 2) {
                    // Keeps the bar-sized part of the right inset and cuts the rest. For example,
                    // width 2400, right inset 200 and bar size 120 give a crop width of 2320.
                    if (textureBitmap.getWidth() > thumbnail.insets.right && thumbnail.insets.right > DimenUtils.getInstance(getContext()).getNavBarSize()) {
                        int removeWidth = textureBitmap.getWidth() - thumbnail.insets.right + DimenUtils.getInstance(getContext()).getNavBarSize();
                        Rect contentRect = new Rect(0, 0, removeWidth, textureBitmap.getHeight());
                        if (contentRect.width() > 0 && contentRect.height() > 0) {
                            thumbnailRect.set(contentRect);
                        }
                    }
                }
            }
            if (thumbnailRect.width() <= 0) {
                thumbnailRect.set(0, 0, textureBitmap.getWidth(), textureBitmap.getHeight());
            }
            // Because && binds before ||, a docked task always cancels the rotation here.
            if (isRotated) {
                if (screenRotation == 1 && matchParentFlag || isDocked) {
                    isRotated = false;
                }
            } else {
                if (screenRotation == 2 && matchParentFlag && !isDocked) {
                    isRotated = true;
                }
            }
            // A bitmap wider than tall overrides the earlier result when the orientation came from
            // the bitmap itself: no rotation for screen orientation 2, rotation for 1.
            if (thumbnailData.isOrientationFromBitmap() && !isDocked) {
                if (screenRotation == 2 && textureBitmap.getWidth() > textureBitmap.getHeight()) {
                    isRotated = false;
                } else if (screenRotation == 1 && textureBitmap.getWidth() > textureBitmap.getHeight()) {
                    isRotated = true;
                }
            }

            float scale;
            Rect taskViewBounds = new Rect();
            // 为true时按宽度计算缩放比例，否则按高度
            boolean scaleByWidth;
            // When the image will be turned, the target bounds swap the view width and height to
            // match the rotated canvas. The exception is a docked, non-full-screen shot with
            // orientation 2, which uses the crop width and the view height.
            if (!isRotated) {// 没有旋转
                // 正常无切换情况
                taskViewBounds.set(taskViewRect);
                scaleByWidth = !(inPrimaryDisplay && screenRotation == 2 && !matchParentFlag
                        && thumbnailRect.height() == taskViewRect.height());
            } else {// 需要切换
                if (isDocked && thumbnailOrientation == 2 && !matchParentFlag) {
                    taskViewBounds.set(0, 0, thumbnailRect.width(), taskViewRect.height());
                    scaleByWidth = true;
                } else {
                    taskViewBounds.set(0, 0, taskViewRect.height(), taskViewRect.width());
                    scaleByWidth = !(inPrimaryDisplay && screenRotation == 1 && !matchParentFlag);
                }
            }
            // One axis fixes the uniform scale, and corners are rounded only when both axes give
            // exactly the same ratio. For example, a 1080x2340 crop in a 540x1170 view gives 0.5
            // on both axes and is rounded. A 1080x2400 crop gives 0.5 and 0.4875, so it scales by
            // 0.5 and is drawn square.
            if (scaleByWidth) {
                float widthScale = ((float) taskViewBounds.width()) / thumbnailRect.width();
                float heightScale = ((float) taskViewBounds.height()) / thumbnailRect.height();
                // 得到对应比例
                scale = widthScale;
                useRoundRect = Float.compare(widthScale, heightScale) == 0;
            } else {
                float heightScale = ((float) taskViewBounds.height()) / thumbnailRect.height();
                float widthScale = ((float) taskViewBounds.width()) / thumbnailRect.width();
                // 得到对应比例
                scale = heightScale;
                useRoundRect = Float.compare(heightScale, widthScale) == 0;
            }
            // Sizes are rounded up, and the height gets one extra pixel. The 1080x2400 case at
            // scale 0.5 yields 540x1201.
            thumbnailDisplayRect.set(0, 0, (int) Math.ceil(thumbnailRect.width() * scale), (int) Math.ceil(thumbnailRect.height() * scale) + 1);
            if (UpSlideLog.logCtrlEnabled) {
                UpSlideLog.logDebug(TAG, "mTaskViewRect: " + taskViewRect + ", mThumbnailDisplayRect " + thumbnailDisplayRect + ",mThumbnailRect" + thumbnailRect);
            }

            Bitmap cropBitmap = textureBitmap;
            // A new bitmap is cut only when the crop differs from the whole bitmap; otherwise the
            // source is used as is.
            if (textureBitmap.getWidth() != thumbnailRect.width() || textureBitmap.getHeight() != thumbnailRect.height()) {
                cropBitmap = Bitmap.createBitmap(textureBitmap, (int) (thumbnailRect.left), (int) (thumbnailRect.top), (int) (thumbnailRect.width()), (int) (thumbnailRect.height()));
            }

            // CLAMP repeats edge pixels if the drawn area exceeds the scaled crop, as the extra
            // row of height can.
            thumbnailShader = new BitmapShader(cropBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(thumbnailShader);
            matrix.reset();
            matrix.postScale(scale, scale);
            thumbnailShader.setLocalMatrix(matrix);
        }
        // Invalidates in both branches, so clearing a thumbnail also repaints.
        invalidate();
    }

    public int getDownRadius(){
        return downRadius;
    }
    public int getUpRadius(){
        return upRadius;
    }

    public ThumbnailData getThumbnail() {
        return thumbnailData;
    }

}
