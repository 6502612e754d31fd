/*
 * Plays a transition in which a SimulationView shows a cropped bitmap and moves from the end rect
 * to a target derived from the source rect. Meanwhile alpha, bottom inset, scale and corner radius
 * each follow their own delayed sub-timeline. The constructor sets linear timings, then a
 * background task reads a theme XML flag and replaces them with curved ones; when the flag is on,
 * it also sets an icon-based crop scale. prepare must come before start, because it fixes the
 * inset source rect and the crop that computeBounds and the view use. Start and end send EventBus
 * events that show and later hide the view.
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
import android.view.animation.LinearInterpolator;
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
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SimulationAnimation extends BaseTransitionAnimator {
    private Interpolator interpolator;
    private long duration;
    private SimulationView simulationView;
    private ActivityManager.RunningTaskInfo taskInfo;
    private boolean isLauncher;
    /**
     * Source rect from prepare, inset on each side by (1 - scale) / 2 of its size. computeBounds
     * builds the animation target from it.
     */
    private RectF startRect2 = new RectF();
    /**
     * Crop factor used by prepare. It stays 1 unless the background task finds the redraw flag,
     * and that task writes it on its own thread.
     */
    private float scale = 1.0f;
    private Interpolator bottomInterpolator;
    private long bottomDuration;
    private long bottomDelay;
    private Interpolator sizeInterpolator;
    private Interpolator positionInterpolator;
    private Interpolator alphaInterpolator;
    private long sizeDuration;
    private long sizeDelay;
    private long positionDuration;
    private long positionDelay;
    private long alphaDuration;
    private long alphaDelay;
    /**
     * Per-frame bounds handed to the callback. Only bottom changes, growing toward the bottom that
     * computeBounds produced.
     */
    private final RectF animatedBounds = new RectF();
    private boolean iconsNeedRedraw;
    private Bitmap bitmap;
    public SimulationAnimation(final Context context, WindowAnimationHelper.AnimationCallback listener) {
        super(context, listener);
        interpolator = new LinearInterpolator();
        duration = 350;
        bottomDuration = 145;
        bottomDelay = 0;
        bottomInterpolator = new LinearInterpolator();
        sizeDuration = 100;
        sizeDelay = 45;
        sizeInterpolator = new LinearInterpolator();
        positionDuration = 145;
        positionDelay = 0;
        positionInterpolator = new LinearInterpolator();
        alphaDuration = 145;
        alphaDelay = 100;
        alphaInterpolator = new LinearInterpolator();
        if (simulationView == null) {
            simulationView = new SimulationView(context);
        }
        // Until this task finishes, the fields keep the linear defaults above, so a prepare or
        // start that runs first uses those.
        BackgroundExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                //检测是否支持动态边角
                String filePath = "/data/bbkcore/theme/launcher/iconsize.xml";
                String iconNeedRedraw = null;
                // The first path takes precedence, and the second is read only when it is absent.
                // A missing or unreadable file leaves the value null, which counts as no redraw.
                if (new File(filePath).exists()) {
                    iconNeedRedraw = readXmlValue(filePath, "iconsneedredraw");
                } else {
                    iconNeedRedraw = readXmlValue("/oem/etc/theme/launcher/iconsize.xml",
                            "iconsneedredraw");
                }
                // Only the exact text "1" turns redraw on. That adds the icon-derived crop scale
                // and makes start aim the corner radius at the icon radius setting.
                iconsNeedRedraw = "1".equals(iconNeedRedraw);
                if (iconsNeedRedraw ) {
                    scale = computeInitialScale();
                    duration = 350;
                    interpolator = new PathInterpolator(0.12f, 0.45f, 0.2f, 1.0f);
                    bottomDuration = 145;
                    bottomDelay = 0;
                    bottomInterpolator = new PathInterpolator(0.19f, 0.36f, 0.34f, 0.77f);
                    sizeDuration = 100;
                    sizeDelay = 45;
                    sizeInterpolator = new LinearInterpolator();
                    positionDuration = 145;
                    positionDelay = 0;
                    positionInterpolator = new PathInterpolator(0.19f, 0.36f, 0.34f, 0.77f);
                    alphaDuration = 154;
                    alphaDelay = 30;
                    alphaInterpolator = new PathInterpolator(0.3f, 0.0f, 0.7f, 1.0f);

                } else {
                    // Same curves as the redraw branch but with no crop, so prepare keeps the full
                    // bitmap.
                    scale = 1.0f;
                    duration = 350;
                    interpolator = new PathInterpolator(0.12f, 0.45f, 0.2f, 1.0f);
                    bottomDuration = 145;
                    bottomDelay = 0;
                    bottomInterpolator = new PathInterpolator(0.19f, 0.36f, 0.34f, 0.77f);
                    sizeDuration = 100;
                    sizeDelay = 45;
                    sizeInterpolator = new LinearInterpolator();
                    positionDuration = 145;
                    positionDelay = 0;
                    positionInterpolator = new PathInterpolator(0.19f, 0.36f, 0.34f, 0.77f);
                    alphaDuration = 154;
                    alphaDelay = 30;
                    alphaInterpolator = new PathInterpolator(0.3f, 0.0f, 0.7f, 1.0f);
                }
            }
        });

    }
    /**
     * Crops rect and bitmap by the same centred factor. With scale 0.8, rect 0,0,100,200 becomes
     * 10,20,90,180, and a 100x100 bitmap gives the 80x80 region starting at 10,10.
     */
    public void prepare(Bitmap bitmap, Rect rect, ActivityManager.RunningTaskInfo taskInfo, boolean isLauncher) {
        this.bitmap = bitmap;
        startRect2.set(rect.left + rect.width() * (1 - scale)/2,
                rect.top + rect.height() * (1 - scale)/2,
                rect.right - rect.width() * (1 - scale)/2,
                rect.bottom - rect.height() * (1 - scale)/2);
        this.taskInfo = taskInfo;
        this.isLauncher = isLauncher;
        int x = (int) (bitmap.getWidth() * (1 - scale)/2);
        int y = (int) (bitmap.getHeight() * (1 - scale)/2);
        int width =  (int)(bitmap.getWidth() * scale);
        int height = (int)(bitmap.getHeight() * scale);
        simulationView.setSimulation(Bitmap.createBitmap(bitmap, x, y, width, height));
    }
    @Override
    public void start(RectF startRect, final RectF endRect, Runnable endAction) {
        super.start(startRect, endRect, endAction);
        RectF animateRectF = new RectF(this.startRect);
        final RectF animateBounds = new RectF(0, 0, 0, 0);
        computeBounds(animateRectF, animateBounds);
        this.animatedBounds.set(animateBounds);
        final float roundRadius = DimenUtils.getInstance(context).getRoundRadius();
        // With redraw on, the corner radius heads to the start width times the icon setting over
        // 160; width 200 and the default 45 give 56.25. Otherwise it stays at the display radius.
        final float toRadius = iconsNeedRedraw ? this.startRect.width() * getIconScale() : roundRadius;
        // Frames run from endRect to the target rect. Each sub-effect below is timed by play time,
        // not by this animator's interpolated fraction.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new RectFEvaluator(),
                this.endRect, animateRectF);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectF value = (RectF) animation.getAnimatedValue();
                long animaTime = animation.getCurrentPlayTime();
                if (simulationView != null) {
                    simulationView.updateBounds(value);
                }
                if (simulationView != null) {
                    float alpha = alphaInterpolator.getInterpolation(
                            computeProgress(animaTime, alphaDelay, alphaDuration));
                    simulationView.setAlpha(alpha);
                }
                // With the timings set in the constructor, the bottom inset rises from 0 to the
                // computed bottom over the first 145 ms.
                animatedBounds.bottom = animateBounds.bottom *
                        bottomInterpolator.getInterpolation(
                                computeProgress(animaTime, bottomDelay,bottomDuration));
                // This local scale is separate from the crop field. It falls linearly from 1 to 0
                // between 45 and 145 ms, reaching 0.5 at 95 ms.
                float scale = 1 - sizeInterpolator.getInterpolation(
                        computeProgress(animaTime, sizeDelay, sizeDuration));
                // The radius moves from roundRadius to toRadius as the position curve goes from 0
                // to 1. When the two radii are equal it stays fixed.
                float radius = toRadius - roundRadius;
                float position = radius * positionInterpolator.getInterpolation(
                        computeProgress(animaTime, positionDelay, positionDuration));
                listener.onUpdate(value, scale, roundRadius + position, animatedBounds);
            }
        });
        valueAnimator.addListener(new BaseAnimatorListener() {
            @Override
            public void onStart(Animator animation) {
                // Shows the view through the event bus and sends a LauncherAppEvent for the task's
                // base activity with false; onEnd sends the same event with true.
                EventBus.getDefault().send(new SimulationViewEvent(true, simulationView));
                if (taskInfo != null) {
                    EventBus.getDefault().send(new LauncherAppEvent(isLauncher, taskInfo.baseActivity, false));
                }
            }
            @Override
            public void onEnd(Animator animation) {
                if (taskInfo != null) {
                    EventBus.getDefault().send(new LauncherAppEvent(isLauncher, taskInfo.baseActivity, true));
                }
                // Hiding the view is posted 50 ms later on the view, so endAction below runs
                // before the hide event is sent.
                simulationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().send(new SimulationViewEvent(false, simulationView));
                    }
                }, 50);
                if (SimulationAnimation.this.endAction != null) {
                    SimulationAnimation.this.endAction.run();
                }
            }
        });
        valueAnimator.start();
    }
    /**
     * Maps play time onto one sub-timeline's 0 to 1 range. With delay 45 and duration 100, 30 ms
     * gives 0, 95 ms gives 0.5, and 200 ms is clamped to 1.
     */
    private float computeProgress(long animatorTime, long delay, long duration) {
        float result = 0.0f;
        if (animatorTime < delay) {
            result = 0.0f;
        } else {
            result = (animatorTime - delay)/ (float) duration;
            if (result >= 1.0f) {
                result = 1.0f;
            }
        }
        return result;
    }
    /**
     * Keeps startRect2's left, top and right but gives the rect startRect's aspect ratio.
     * bounds.bottom becomes startRect's height minus the height startRect would have at
     * startRect2's aspect. For startRect 1080x2340 and startRect2 100,200,300,600, the target
     * bottom is about 633.3 and bounds.bottom is 180.
     */
    public void computeBounds(RectF rectF, RectF bounds) {
        RectF targetRect = startRect2;
        RectF simulationRect = new RectF();
        simulationRect.left = targetRect.left;
        simulationRect.top = targetRect.top;
        simulationRect.right = targetRect.right;
        float height = startRect.height()/startRect.width() * targetRect.width();
        simulationRect.bottom = targetRect.top + height;
        rectF.set(simulationRect);
        bounds.bottom = startRect.height() - targetRect.height() / targetRect.width() * startRect.width();
    }
    private float getIconScale() {
        // The setting's value over 160, so the default 45 gives 0.28125.
        return SettingsUtils.SystemSettings.getInt(context, "variable_icons_raduis", 45)/160f;
    }
    /**
     * Scans the Settings app icon in row order for its first pixel with non-zero alpha. It returns
     * 1 minus twice that row over the height, so a 192-pixel icon first opaque in row 12 gives
     * 0.875. A missing or fully transparent icon gives 1.
     */
    private float computeInitialScale() {
        float initialScale = 1.0f;
        Bitmap bitmap = RecentsManager.getLaunchStateHelper().getAppIconBitmap("com.android.settings", UserHandle.myUserId());
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int height = 0;
            for (int i = 0; i < pixels.length; i++) {
                if (Color.alpha(pixels[i]) != 0) {
                    height = i/bitmap.getWidth();
                    break;
                }
            }
            initialScale = 1.0f - (float)(height * 2)/bitmap.getHeight();
        }
        return initialScale;
    }
    /**
     * Returns the text of the last element named targetAttrName, since each match overwrites the
     * previous one. If parsing throws, the stack trace is printed and whatever was found before
     * the failure, possibly null, is returned.
     */
    private String readXmlValue(String xmlPath, String targetAttrName) {
        String attrValue = null;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = parserFactory.newPullParser();
            InputStream inputStream = new FileInputStream(xmlPath);
            pullParser.setInput(inputStream, "utf-8");
            int eventType = pullParser.getEventType();
            while (eventType !=  XmlPullParser.END_DOCUMENT) {
                String nodeName = pullParser.getName();
                if (eventType == XmlPullParser.START_TAG &&
                        targetAttrName.equals(nodeName)) {
                    attrValue = pullParser.nextText();
                }
                eventType = pullParser.next();
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attrValue;
    }
}
