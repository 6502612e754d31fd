/*
 * Animates a window rect from endRect to the rect set by prepareSimulation over 250 ms. Each frame
 * sends the rect, a fade value and a corner radius to the listener, and the end action runs at the
 * end. A background task reads an XML flag once; when it is "1", the radius moves from the screen
 * corner radius toward an icon-style radius. prepareSimulation must run before start, or the
 * target stays an all-zero RectF.
 */
package com.vivo.upslide.navigation.home.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.navigation.home.WindowAnimationHelper;
import com.vivo.upslide.recents.misc.RectFEvaluator;
import com.vivo.upslide.utils.BackgroundExecutor;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.SettingsUtils;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconTransitionAnimator extends BaseTransitionAnimator {

    /**
     * The first path is read when the file exists; otherwise the second path is the fallback.
     */
    private static final String ANIM_ICON_CONFIG = "/data/bbkcore/theme/launcher/iconsize.xml";
    private static final String ORI_ANIM_ICON_CONFIG = "/oem/etc/theme/launcher/iconsize.xml";
    private static final String ANIM_ICON_ITEM = "iconsneedredraw";

    // 两个阶段的过渡效果插值器
    private static final Interpolator fadeInInterpolator = new PathInterpolator(0.3f, 0.3f, 0.3f, 1.0f);
    /**
     * fadeInInterpolator paces the rect motion; this one paces the fade from 1 toward 0.
     */
    private static final Interpolator fadeOutInterpolator = new PathInterpolator(0.28f, 0.8f, 0.2f, 1.0f);
    
    /**
     * Used only for the corner radius, so the radius reaches its target at 145 ms while the rect
     * runs for 250 ms.
     */
    private long duration = 145;
    private long delay = 0;
    private Interpolator scaleInterpolator;

    private RectF targetRect = new RectF();
    /**
     * Nothing in this class changes iconScale, so the inset in prepareSimulation is zero and
     * targetRect copies the given rect.
     */
    private float iconScale = 1.0f;
    
    /**
     * Written by the background task; start sees false until that task has run.
     */
    private boolean useIconSizeRedraw;

    public IconTransitionAnimator(Context context, WindowAnimationHelper.AnimationCallback listener) {
        super(context, listener);
        
        scaleInterpolator = new PathInterpolator(0.19f, 0.36f, 0.34f, 0.77f);
        
        // 读取是否需要变签
        BackgroundExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                String iconsNeedReDraw = null;
                File xmlFile = new File(ANIM_ICON_CONFIG);
                if (xmlFile.exists())
                    iconsNeedReDraw = readIconSizeConfig(ANIM_ICON_CONFIG, ANIM_ICON_ITEM);
                else
                    iconsNeedReDraw = readIconSizeConfig(ORI_ANIM_ICON_CONFIG, ANIM_ICON_ITEM);
                // "1".equals yields false when no value was read (null).
                useIconSizeRedraw = "1".equals(iconsNeedReDraw);
            }
        });
    }

    @Override
    public void start(final RectF startRect, final RectF endRect, final Runnable endAction) {
        super.start(startRect, endRect, endAction);

        final float radius = DimenUtils.getInstance(context).getRoundRadius();
        // Example: with a 180 px wide startRect and the default setting 45, the target radius is
        // 180 × 45 / 160 = 50.625.
        final float roundRadius =
                useIconSizeRedraw? (startRect.width() * getIconRadiusScale()) : radius;

        // The evaluator runs from endRect to targetRect, so the window travels to the icon rect.
        ValueAnimator animator = ValueAnimator.ofObject(new RectFEvaluator(), endRect, targetRect);
        animator.setDuration(250);
        animator.setInterpolator(fadeInInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectF rect = (RectF) animation.getAnimatedValue();
                long playTime = animation.getCurrentPlayTime();
                // Example: at 125 ms of 250 the raw progress is 0.5; fade is 1 minus its
                // interpolated value, and the radius curve is already done after 145 ms.
                float progress = fadeOutInterpolator.getInterpolation(computeProgress(playTime, 0, 250));
                float fade = 1.0f - progress;

                // calculate round radius
                float currentRadius = radius + (roundRadius - radius) * scaleInterpolator.getInterpolation(computeProgress(playTime, delay, duration));
                listener.onUpdate(rect, fade, currentRadius, null);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (IconTransitionAnimator.this.endAction != null) {
                    IconTransitionAnimator.this.endAction.run();
                }
            }
        });
        animator.start();
    }

    /**
     * The first parameter is the elapsed play time. Progress is 0 before startMs and is capped at
     * 1; for example, 200 ms with start 0 and length 145 gives 1.38, clamped to 1.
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
     * Insets each side by (1 - iconScale) / 2 of the rect's size. Example: scale 0.9 on a 100 px
     * wide rect trims 5 px on each side.
     */
    public void prepareSimulation(Bitmap bitmap, Rect targetRect, ActivityManager.RunningTaskInfo taskInfo, boolean isLauncher) {
        this.targetRect.set(targetRect.left + targetRect.width() * (1 - iconScale) / 2f,
                targetRect.top + targetRect.height() * (1 - iconScale) / 2f,
                targetRect.right - targetRect.width() * (1 - iconScale) / 2f,
                targetRect.bottom - targetRect.height() * (1 - iconScale) / 2f);
    }
    
    private float getIconRadiusScale () {
        // The default setting 45 gives a scale of 0.28125 of the icon width.
        int globeRadius = SettingsUtils.SystemSettings.getInt(context, "variable_icons_raduis", 45);
        return globeRadius / 160.0f;
    }

    /**
     * Returns the text of the last tag named itemName. The result is null when no tag matches or
     * when any exception is thrown.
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
