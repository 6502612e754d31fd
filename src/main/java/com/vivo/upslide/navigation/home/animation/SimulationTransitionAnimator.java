/*
 * Plays a transition in which a SimulationView showing a cropped bitmap covers the window while
 * its rect animates over 520 ms from endRect to an icon-aligned rect. Each frame sets the view's
 * bounds and alpha and sends the listener the rect, a fade, a corner radius and a clip rect. The
 * view is shown by event when the animation starts and hidden 50 ms after it ends.
 * prepareSimulation must run before start, which reads its scaled rect, bitmap and task. A
 * background task reads the icon-redraw flag and, if it is set, computes iconScale from the
 * settings app icon; until then iconScale is 1.
 */
package com.vivo.upslide.navigation.home.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.UserHandle;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.event.LauncherAppEvent;
import com.vivo.upslide.event.SimulationViewEvent;
import com.vivo.upslide.navigation.home.BaseAnimatorListener;
import com.vivo.upslide.navigation.home.SimulationView;
import com.vivo.upslide.navigation.home.WindowAnimationHelper;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.misc.RectFEvaluator;
import com.vivo.upslide.utils.BackgroundExecutor;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.SettingsUtils;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SimulationTransitionAnimator extends BaseTransitionAnimator {

    private static final String ANIM_ICON_CONFIG = "/data/bbkcore/theme/launcher/iconsize.xml";
    private static final String ORI_ANIM_ICON_CONFIG = "/oem/etc/theme/launcher/iconsize.xml";
    private static final String ANIM_ICON_ITEM = "iconsneedredraw";

    /**
     * All phases read the same main-animation play time through computeProgress, each with its own
     * delay and length.
     */
    private long mainDuration;
    private Interpolator mainInterpolator;

    private long bottomDuration;
    private long bottomDelay;
    private Interpolator bottomInterpolator;

    private long fadeDuration;
    private long fadeDelay;
    private Interpolator fadeInterpolator;

    private long scaleDuration;
    private long scaleDelay = 0;
    private Interpolator scaleInterpolator;

    private long alphaDuration;
    private long alphaDelay;
    private Interpolator alphaInterpolator;

    private SimulationView simulationView;
    private final RectF simulationRect = new RectF();
    private Bitmap simulationBitmap;

    private boolean isLauncherApp;
    private ActivityManager.RunningTaskInfo taskInfo;

    private boolean useIconSizeRedraw;

    // 根据 bitmap 计算 scale
    private float iconScale = 1.0f;
    private RectF scaledRect = new RectF();

    public SimulationTransitionAnimator(Context context, WindowAnimationHelper.AnimationCallback listener) {
        super(context, listener);
        initTimings();
        if (simulationView == null) {
            simulationView = new SimulationView(context);
            simulationView.setElevation(-10f);
        }

        // 读取是否需要变签
        BackgroundExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                String iconsNeedReDraw = null;
                File xmlFile = new File(ANIM_ICON_CONFIG);
                if (xmlFile.exists()) {
                    iconsNeedReDraw = readIconSizeConfig(ANIM_ICON_CONFIG, ANIM_ICON_ITEM);
                } else {
                    iconsNeedReDraw = readIconSizeConfig(ORI_ANIM_ICON_CONFIG, ANIM_ICON_ITEM);
                }
                useIconSizeRedraw = "1".equals(iconsNeedReDraw);

                if (useIconSizeRedraw) {
                    iconScale = computeIconScale();
                } else {
                    iconScale = 1.0f;
                }
            }
        });
    }

    /**
     * Within the 520 ms run: bottom clip 0–180 ms, fade 150–500 ms, radius 0–240 ms on the main
     * curve, and view alpha 150–270 ms.
     */
    public void initTimings() {
        mainDuration = 520;
        mainInterpolator = new PathInterpolator(0.3f, 0.3f, 0.04f, 1.0f);

        bottomDuration = 180;
        bottomDelay = 0;
        bottomInterpolator = new PathInterpolator(0.2f, 0f, 0.8f, 1.0f);

        fadeDuration = 350;
        fadeDelay = 150;
        fadeInterpolator = new PathInterpolator(0.3f, 0.2f, 0.5f, 1.0f);

        scaleDuration = 240;
        scaleDelay = 0;
        scaleInterpolator = mainInterpolator;

        alphaDuration = 120;
        alphaDelay = 150;
        alphaInterpolator = new PathInterpolator(0.12f, 0.2f, 0.8f, 1.0f);
    }

    /**
     * Example: with iconScale 0.9 and a 200×200 bitmap, the crop starts at (10, 10) and is
     * 180×180. A 100 px target rect is inset 5 px per side. The bitmap must be non-null.
     */
    public void prepareSimulation(Bitmap bitmap, Rect targetRect, ActivityManager.RunningTaskInfo taskInfo, boolean isLauncher) {
        simulationBitmap = bitmap;

        scaledRect.set(targetRect.left + targetRect.width() * (1 - iconScale) / 2f,
                targetRect.top + targetRect.height() * (1 - iconScale) / 2f,
                targetRect.right - targetRect.width() * (1 - iconScale) / 2f,
                targetRect.bottom - targetRect.height() * (1 - iconScale) / 2f);

        this.taskInfo = taskInfo;
        this.isLauncherApp = isLauncher;

        int x = (int) (bitmap.getWidth() * (1 - iconScale) / 2f);
        int y = (int) (bitmap.getHeight() * (1 - iconScale) / 2f);
        int width = (int) (bitmap.getWidth() * iconScale);
        int height = (int) (bitmap.getHeight() * iconScale);
        simulationView.setSimulation(Bitmap.createBitmap(bitmap, x, y, width, height));
    }

    @Override
    public void start(final RectF startRect, final RectF endRect, final Runnable endAction) {
        super.start(startRect, endRect, endAction);

        // computeBounds overwrites this copy, so the animation ends at the icon-aligned rect
        // rather than at startRect.
        final RectF fromRect = new RectF(startRect);

        // 图标模拟页的圆角使用屏幕倒角
        final float radius = DimenUtils.getInstance(context).getRoundRadius();
        // 如果变签，目标圆角按图标圆角计算，否则使用屏幕倒角
        final float roundRadius = useIconSizeRedraw ? startRect.width() * getIconRadiusScale() : radius;

        // computeBounds reads this.startRect, so super.start must run first. Example: startRect
        // 1080×2340 and scaledRect (100,500,280,680) give fromRect (100,500,280,890) and
        // bounds.bottom 2340 - 1080 = 1260.
        final RectF bounds = new RectF(0, 0, 0, 0);
        computeBounds(fromRect, bounds);
        simulationRect.set(bounds);

        ValueAnimator animator = ValueAnimator.ofObject(new RectFEvaluator(), endRect, fromRect);
        animator.setDuration(mainDuration);
        animator.setInterpolator(mainInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectF rect = (RectF) animation.getAnimatedValue();
                long duration = animation.getCurrentPlayTime();

                if (null != simulationView) {
                    simulationView.updateBounds(rect);
                }

                if (simulationView != null) {
                    // The view stays fully transparent until 150 ms and then rises to full alpha
                    // by 270 ms.
                    float alpha = alphaInterpolator.getInterpolation(computeProgress(duration, alphaDelay, alphaDuration));
                    simulationView.setAlpha(alpha);
                }

                // 底部向上收缩，收缩幅度(0 ~ bounds.bottom)
                simulationRect.bottom = bounds.bottom * bottomInterpolator.getInterpolation(computeProgress(duration, bottomDelay, bottomDuration));

                // 过渡
                float progress = fadeInterpolator.getInterpolation(computeProgress(duration, fadeDelay, fadeDuration));
                // simulationRect keeps left, top and right at 0, while its bottom grows from 0 to
                // bounds.bottom over the first 180 ms.
                float fade = 1.0f - progress;

                // 圆角
                float currentRadius = radius + (roundRadius - radius) * scaleInterpolator.getInterpolation(computeProgress(duration, scaleDelay, scaleDuration));

                listener.onUpdate(rect, fade, currentRadius, simulationRect);
            }
        });

        // At the start the view is shown and a LauncherAppEvent is sent with false. At the end the
        // event is sent with true, the end action runs at once, and the view is hidden 50 ms
        // later.
        animator.addListener(new BaseAnimatorListener() {
            @Override
            public void onStart(Animator animation) {
                EventBus.getDefault().send(new SimulationViewEvent(true, simulationView));

                if (taskInfo != null) {
                    EventBus.getDefault().send(new LauncherAppEvent(isLauncherApp, taskInfo.baseActivity, false));
                }

            }

            @Override
            public void onEnd(Animator animation) {
                if (taskInfo != null) {
                    EventBus.getDefault().send(new LauncherAppEvent(isLauncherApp, taskInfo.baseActivity, true));
                }

                simulationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().send(new SimulationViewEvent(false, simulationView));
                    }
                }, 50);

                if (SimulationTransitionAnimator.this.endAction != null) {
                    SimulationTransitionAnimator.this.endAction.run();
                }
            }
        });
        animator.start();
    }

    /**
     * The first parameter is the elapsed play time; the result is 0 before startMs and is clamped
     * to 1 after startMs plus durationMs.
     */
    private float computeProgress(long duration, long startMs, long durationMs) {
        if (duration < startMs) {
            return 0;
        }
        float progress = (float) (duration - startMs) / durationMs;
        if (progress >= 1) {
            progress = 1;
        }
        return progress;
    }

    /**
     * 计算模拟图标页最底端向上平移1次后的边界
     *
     * @param scaledBounds   写入与图标顶部对齐、按起始边界宽高比缩放后的边界
     * @param originalBounds 只写入 bottom：模拟图标底部要平移的距离
     */
    public void computeBounds(RectF scaledBounds, RectF originalBounds) {
        RectF newBounds = this.scaledRect;

        RectF originalScaledBounds = new RectF();
        originalScaledBounds.left = newBounds.left;
        originalScaledBounds.top = newBounds.top;
        originalScaledBounds.right = newBounds.right;
        // The bottom keeps startRect's height-to-width ratio at the scaled rect's width; for
        // example, 2340/1080 × 180 = 390.
        originalScaledBounds.bottom = newBounds.top + startRect.height() * 1 / startRect.width() * newBounds.width();
        scaledBounds.set(originalScaledBounds);

        // 第一次平移后需要再次平移的值，模拟图标底部要平移此值大小
        float offsetY = startRect.height() - newBounds.height() * 1 / newBounds.width() * startRect.width();
        originalBounds.bottom = offsetY;
    }

    private float getIconRadiusScale() {
        // The default setting 45 gives 45 / 160 = 0.28125 of the start width.
        int globeRadius = SettingsUtils.SystemSettings.getInt(context, "variable_icons_raduis", 45);
        return globeRadius / 160.0f;
    }

    // 按设置图标顶部第一行不透明像素计算图标缩放比例
    private float computeIconScale() {
        // Example: a 192 px icon whose first opaque pixel is in row 12 gives 1 - 24/192 = 0.875. A
        // fully transparent icon leaves alphaRow at 0 and gives scale 1.
        Bitmap bitmap = RecentsManager.getLaunchStateHelper().getAppIconBitmap("com.android.settings", UserHandle.myUserId());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int alphaRow = 0;
        // Pixels are row-major, so the first non-transparent index divided by the width gives its
        // row.
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) != 0) {
                int row = i / bitmap.getWidth();
                alphaRow = row;
                break;
            }
        }

        float scale = 1.0f - (float) (alphaRow * 2) / bitmap.getHeight();
        return scale;
    }

    /**
     * Returns the text of the last matching tag; it is null when nothing matches or when any
     * exception occurs.
     */
    private String readIconSizeConfig(String xmlPath, String itemName) {
        String value = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPull = factory.newPullParser();
            xmlPull.setInput(new FileInputStream(xmlPath), "utf-8");
            int eventCode = xmlPull.getEventType();

            while (eventCode != XmlPullParser.END_DOCUMENT) {
                String tagName = xmlPull.getName();
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        if (itemName.equals(tagName)) {
                            value = xmlPull.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventCode = xmlPull.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


}
