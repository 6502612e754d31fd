/*
 * Moves the app's window surfaces during a home-navigation drag and animates how the drag ends.
 * prepare resets per-drag state, computeCurrentRect turns each drag offset into a shrinking rect
 * kept in currentRecF, and applyTransform maps the full-display sourceRecF onto a rect and sends
 * matrix, crop, corner radius and alpha to the matching surfaces in one SurfaceTransaction.
 * endDragging picks the finish: back to the launcher icon, a collapse or centre animation, or
 * animateToRect, all reporting frames through applyTransform. On finish iconInfos is cleared,
 * making applyTransform a no-op until the next prepare.
 */
package com.vivo.upslide.navigation.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemProperties;
import android.view.Surface;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.event.AppIconPositionRetrieveEvent;
import com.vivo.upslide.event.AppIconRetrieveEvent;
import com.vivo.upslide.navigation.home.animation.CenterAnimation;
import com.vivo.upslide.navigation.home.animation.CollapseAnimation;
import com.vivo.upslide.navigation.home.animation.IconTransitionAnimator;
import com.vivo.upslide.navigation.home.animation.SimulationAnimation;
import com.vivo.upslide.navigation.home.animation.SimulationTransitionAnimator;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.misc.RectFEvaluator;
import com.vivo.upslide.shared.system.AppTarget;
import com.vivo.upslide.shared.system.SurfaceTransaction;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;

/**
 * Class to handle app icon transition animation.
 */
public class WindowAnimationHelper {
    private static final String TAG = "WindowAnimationHelper";

    /**
     * Corner radii are set on surfaces only while this system property is true; it defaults to
     * true.
     */
    private static final boolean sDebugRoundCorner =
            SystemProperties.getBoolean("debug.round.corner", true);

    private static final boolean sSupportsIconReturn = SystemFeatures.hasReturnIcon();

    private final RectF sourceRecF = new RectF();
    private final RectF currentRecF = new RectF();
    private final Rect clipRect = new Rect();
    private final Matrix matrix = new Matrix();

    /**
     * Holds the round radius from DimenUtils and serves as the corner radius in animateToRect.
     */
    private int displayType;
    private Context context;

    /**
     * Set by prepare to 0 when heading home and to 1 otherwise; applyTransform puts every target
     * whose type equals it on the top layer.
     */
    private int direction = -1;

    private IconInfoGroup iconInfos;

    private Rect iconBounds;
    private Bitmap appIcon;
    private boolean returnToIcon;

    private ActivityManager.RunningTaskInfo taskInfo;
    private boolean isCurrentTask;
    private int taskId;

    private boolean firstDrag = true;

    private CenterAnimation defaultAnimator;
    private CollapseAnimation fadeAnimator;
    private SimulationAnimation iconAnimator;
    private SimulationTransitionAnimator scaleAnimator;
    private IconTransitionAnimator zoomAnimator;

    /**
     * Icons for these packages are requested through an AppIconRetrieveEvent callback instead of
     * the launch-state helper.
     */
    private static final ArrayList<String> sSpecialPackages = new ArrayList<>();

    static {
        sSpecialPackages.add("com.android.BBKClock");
        sSpecialPackages.add("com.bbk.calendar");
        sSpecialPackages.add("com.vivo.weather");
    }

    WindowAnimationHelper(Context context) {
        this.context = context;
        this.displayType = DimenUtils.getInstance(context).getRoundRadius();

        // All five animators share this callback, so every frame they produce goes through
        // applyTransform.
        AnimationCallback callback = new AnimationCallback() {
            @Override
            public void onUpdate(RectF rect, float alpha, float radius, RectF clipRect) {
                applyTransform(rect, alpha, radius, clipRect);
            }
        };
        this.defaultAnimator = new CenterAnimation(context, callback);
        this.fadeAnimator = new CollapseAnimation(context, callback);
        this.iconAnimator = new SimulationAnimation(context, callback);
        this.scaleAnimator = new SimulationTransitionAnimator(context, callback);
        this.zoomAnimator = new IconTransitionAnimator(context, callback);
    }

    /**
     * Initialize when start dragging.
     */
    void prepare(Rect sourceRect, boolean toHome, IconInfoGroup iconInfo,
                         ActivityManager.RunningTaskInfo taskInfo, int taskId) {
        // The source rect is always the full display, so every transform is relative to the
        // untransformed window.
        sourceRecF.set(0, 0, DimenUtils.getInstance(context).getDisplayWidth(),
                DimenUtils.getInstance(context).getDisplayHeight());

        firstDrag = true;
        direction = toHome ? 0 : 1;
        iconInfos = iconInfo;

        // Returning to the icon is tried only when the feature exists and the display is at
        // rotation 0; a missing icon or position can still turn it off later.
        this.returnToIcon = sSupportsIconReturn && DimenUtils.getInstance(context).getRotation() == Surface.ROTATION_0;

        this.taskInfo = taskInfo;
        this.isCurrentTask = taskId == DoubleAppUtils.getDoubleAppUserIdValue();
        this.taskId = taskId;

        // The icon is fetched at drag start, so it can be ready by the time endDraggingToHome
        // checks appIcon.
        if (returnToIcon && taskInfo != null) {
            retrieveAppIcon(taskInfo);
        }
    }

    /**
     * Compute current rect between start rect and end rect.
     */
    RectF computeCurrentRect(float dragXAxis, float dragYAxis, boolean fromTop, boolean fromRight) {
        // Drag from the top: p is the vertical drag over 65% of the height, clamped to 0..1; top
        // moves down by 35% and bottom up by 65% of height times p, so scale is 1 - p. With height
        // 2340 and dragYAxis -760.5, p = 0.5, top = 409.5, bottom = 1579.5 and scale = 0.5; on a
        // 1080 width, left = 270 + dragXAxis.
        if (fromTop) {
            float p = clampProgress(dragYAxis, sourceRecF.height() * .65f);
            float top = sourceRecF.top + sourceRecF.height() * (1 - .65f) * p;
            float bottom = sourceRecF.bottom - sourceRecF.height() * .65f * p;
            float scale = (bottom - top) / sourceRecF.height();

            // Past p = 0.7 the rect stays at 30% of the height and only rises, by 0.3 of the extra
            // drag; at |dragYAxis| = ratio both branches give bottom 1275.3 for height 2340, so
            // motion is continuous. At |dragYAxis| = 1200, bottom is about 1234.7 and top about
            // 532.7.
            if (scale < .3f) {
                float ratio = sourceRecF.height() * .65f * .7f;
                bottom = sourceRecF.bottom - ratio - (Math.abs(dragYAxis) - ratio) * .3f;
                top = bottom - sourceRecF.height() * .3f;
                scale = .3f;
            }

            float left = sourceRecF.left + sourceRecF.width() * (1 - scale) * .5f + dragXAxis;
            float right = sourceRecF.right - sourceRecF.width() * (1 - scale) * .5f + dragXAxis;
            currentRecF.set(left, top, right, bottom);
        } else {
            // Side swipe: the inward offset is capped at 35% of the width, so the rect narrows to
            // 30% of it at least, and the height shrinks about the centre by the same scale; for
            // width 1080 the cap is 378, leaving 324.
            float offset = fromRight ? dragXAxis : -dragXAxis;
            if (offset > .7f * .5f * sourceRecF.width()) {
                offset = .7f * .5f * sourceRecF.width();
            }
            float left = sourceRecF.left + offset;
            float right = sourceRecF.right - offset;
            float scale = (right - left) / sourceRecF.width();
            float top = sourceRecF.top + sourceRecF.height() * .5f * (1 - scale);
            float bottom = sourceRecF.bottom - sourceRecF.height() * .5f * (1 - scale);
            currentRecF.set(left, top, right, bottom);
        }
        return currentRecF;
    }

    /**
     * Animate end of dragging animation.
     */
    void endDragging(final int endDraggingTo,
                             final Runnable callback) {
        UpSlideLog.logDebug(TAG, "performEndDraggingAnimator: endDraggingTo=" + endDraggingTo);

        // Runs the caller's callback and then clears iconInfos, which ends surface updates for
        // this drag.
        final Runnable finishAction = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.run();
                }
                clearIconInfos();
            }
        };

        // endDraggingTo 0 finishes toward home; any other value goes to animateToRect.
        if (endDraggingTo == 0) {
            if (returnToIcon && taskInfo != null) {
                // Stale bounds are dropped before asking the launcher for the icon's position; the
                // callback keeps the bounds or disables the icon return, then goes on to the home
                // animation.
                iconBounds = null;
                EventBus.getDefault().post(new AppIconPositionRetrieveEvent(isCurrentTask, taskInfo.baseActivity,
                        new AppIconPositionRetrieveEvent.PositionCallback() {
                    @Override
                    public void onPositionRetrieved(Rect bounds) {
                        UpSlideLog.logDebug(TAG, "performEndDraggingAnimator: bounds=" + bounds);
                        iconBounds = bounds;
                        if (iconBounds == null || iconBounds.isEmpty()) {
                            UpSlideLog.logDebug(TAG, "performEndDraggingAnimator: can not retrieve the app icon position in launcher.");
                            returnToIcon = false;
                        }
                        endDraggingToHome(finishAction);
                    }
                }));
            } else {
                endDraggingToHome(finishAction);
            }
        } else {
            animateToRect(endDraggingTo, finishAction);
        }
    }

    /**
     * End dragging animation to home.
     */
    private void endDraggingToHome(Runnable endRunnable) {
        // The icon return needs both a non-empty position and an icon bitmap; if either is
        // missing, a non-icon animation is used.
        if (iconBounds == null || iconBounds.isEmpty() || appIcon == null) {
            returnToIcon = false;
        }
        UpSlideLog.logDebug(TAG, "endDraggingToHome: mReturnToIcon=" + returnToIcon);

        int displayRotation = DimenUtils.getInstance(context).getRotation();
        int animationType = HomeNavigationHelper.getInstance(context).getAnimationType();
        if (returnToIcon) {
            UpSlideLog.logInfo(TAG, "endDraggingToHome: returnToIcon, animationType == " + animationType
                    + ", mSourceRecF == " + sourceRecF + ", currentRecF == " + currentRecF);
            // The animation type from HomeNavigationHelper picks the icon animator: 1 zoom, 3
            // scale, and 2 or any other value the simulation animator.
            switch (animationType) {
                case 1:
                    zoomAnimator.prepareSimulation(appIcon, iconBounds, taskInfo, isCurrentTask);
                    zoomAnimator.start(sourceRecF, currentRecF, endRunnable);
                    break;
                case 2:
                    iconAnimator.prepare(appIcon, iconBounds, taskInfo, isCurrentTask);
                    iconAnimator.start(sourceRecF, currentRecF, endRunnable);
                    break;
                case 3:
                    scaleAnimator.prepareSimulation(appIcon, iconBounds, taskInfo, isCurrentTask);
                    scaleAnimator.start(sourceRecF, currentRecF, endRunnable);
                    break;
                default:
                    iconAnimator.prepare(appIcon, iconBounds, taskInfo, isCurrentTask);
                    iconAnimator.start(sourceRecF, currentRecF, endRunnable);
                    break;
            }
        } else if (sSupportsIconReturn && displayRotation == Surface.ROTATION_0) {
            fadeAnimator.setMode(animationType);
            fadeAnimator.start(sourceRecF, currentRecF, endRunnable);
        } else {
            defaultAnimator.setMode(animationType);
            defaultAnimator.start(sourceRecF, currentRecF, endRunnable);
        }
    }

    /**
     * Animate with target animation action.
     */
    private void animateToRect(final int endDraggingTo, final Runnable callback) {
        RectF targetRecF = new RectF(sourceRecF);
        long duration;
        PathInterpolator interpolator;
        // For 1 the rect stays where the drag left it and alpha fades from 1 to 0 over 350 ms;
        // otherwise the rect grows back to the full display in 250 ms at full alpha.
        if (endDraggingTo == 1) {
            targetRecF.set(currentRecF);
            duration = 350;
            interpolator = new PathInterpolator(0.25f, 0.1f, 0.18f, 1f);
        } else {
            duration = 250;
            interpolator = new PathInterpolator(0.25f, 0.1f, 0.18f, 1f);
        }
        ValueAnimator animator = ValueAnimator.ofObject(new RectFEvaluator(), currentRecF, targetRecF);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectF rectF = (RectF) animation.getAnimatedValue();
                if (endDraggingTo == 1) {
                    applyTransform(rectF, 1 - animation.getAnimatedFraction(), displayType, null);
                } else {
                    applyTransform(rectF, 1, displayType, null);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.run();
                }
            }
        });

        animator.start();
    }

    /**
     * Apply transform to task and icons with transform matrix.
     */
    void applyTransform(RectF recF, float alpha, float radius, RectF inset) {
        // Without targets of the matching type there is nothing to move; itemsOfType is non-empty
        // only when allItems was non-null, so the loop below may use allItems.
        if (iconInfos == null || iconInfos.itemsOfType == null || iconInfos.itemsOfType.length == 0) {
            return;
        }

        SurfaceTransaction transaction = new SurfaceTransaction();

        if (firstDrag) {
            for (AppTarget target : iconInfos.allItems) {
                // The first frame sets layers for all targets, not only the matching ones, and
                // shows them.
                int layer = target.type == direction ? Integer.MAX_VALUE : target.layer;
                transaction.setLayer(target.surface, layer);
                transaction.show(target.surface);
            }

            firstDrag = false;
        }

        // clipRect is refreshed and applied only when an inset is given; an inset bottom of 100 on
        // a 2340-high source keeps rows 0 to 2240.
        if (inset != null) {
            // Crop the bottom inset off the source window.
            clipRect.left = (int) sourceRecF.left;
            clipRect.right = (int) sourceRecF.right;
            clipRect.top = (int) sourceRecF.top;
            clipRect.bottom = (int) (sourceRecF.bottom - inset.bottom);
        }
        for (AppTarget target : iconInfos.itemsOfType) {
            if (target.activityType == 2) {
                continue;
            }

            if (recF == null) {
                continue;
            }

            // Maps the full-display rect onto recF and then adds the target's offset; for recF
            // 270, 409.5, 810, 1579.5 on a 1080 by 2340 source that is a 0.5 scale and a shift of
            // 270, 409.5.
            matrix.setRectToRect(sourceRecF, recF, Matrix.ScaleToFit.FILL);
            matrix.postTranslate(target.offset.x, target.offset.y);
            if (inset != null) {
                transaction.setWindowCrop(target.surface, clipRect);
            }
            transaction.setMatrix(target.surface, matrix);

            if (sDebugRoundCorner) {
                transaction.setCornerRadius(target.surface, radius);
            }
            transaction.setAlpha(target.surface, alpha);
        }
        transaction.setEarlyWakeup();
        transaction.apply();
    }

    /**
     * Returns |offset| / edge capped at 1, with edge positive; an offset of -760.5 against 1521
     * gives 0.5.
     */
    private float clampProgress(float offset, float edge) {
        float p = Math.abs(offset) / edge;
        if (p < 0) {
            p = 0;
        } else if (p >= 1) {
            p = 1;
        }
        return p;
    }

    private void clearIconInfos() {
        iconInfos = null;
    }

    /**
     * Sets appIcon and turns returnToIcon off when no icon comes back; for the listed packages
     * this happens in the event's callback, for others directly from the launch-state helper with
     * taskId.
     */
    private void retrieveAppIcon(ActivityManager.RunningTaskInfo taskInfo) {
        String pkg = taskInfo.baseActivity.getPackageName();
        if (sSpecialPackages.contains(pkg)) {

            EventBus.getDefault().post(new AppIconRetrieveEvent(isCurrentTask,
                    taskInfo.baseActivity, new AppIconRetrieveEvent.IconCallback() {
                @Override
                public void onIconRetrieved(Bitmap bitmap) {
                    appIcon = bitmap;
                    // disable return icon if the app icon can't be retrieved.
                    if (appIcon == null) {
                        UpSlideLog.logDebug(TAG, "retrieveAppIcon 1: can not retrieve the app icon.");
                        returnToIcon = false;
                    }
                }
            }));
        } else {
            appIcon = RecentsManager.getLaunchStateHelper().getAppIconBitmap(taskInfo.baseActivity.getPackageName(), taskId);
            // disable return icon if the app icon can't be retrieved.
            if (appIcon == null) {
                UpSlideLog.logDebug(TAG, "retrieveAppIcon 2: can not retrieve the app icon.");
                returnToIcon = false;
            }
        }
    }

    /**
     * Frame callback from the animators: the rect to map the window onto, alpha, corner radius,
     * and an optional inset whose bottom is cropped off.
     */
    public interface AnimationCallback {
        void onUpdate(RectF rectF, float alpha, float radius, RectF inset);
    }
}
