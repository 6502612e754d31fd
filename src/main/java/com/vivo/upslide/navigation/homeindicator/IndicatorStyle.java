/*
 * Base for the indicator styles: it owns three items for the start, center and end slots, binds
 * them to image views, tints them dark or light, and assigns navigation keys to them. Subclasses
 * only fill the shared drawable arrays in loadDrawables, which the constructor calls before
 * building the items. Key order changes reach the items only after attachToView, because
 * updateKeyOrder does nothing without a view and otherwise runs on that view's thread.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;

public abstract class IndicatorStyle {
    /**
     * Static, so each new style overwrites the entries for all instances. Items already built hold
     * the fresh arrays initIndicators made, so they keep their own drawables. The first index is
     * the row, the second the slot: 0 start, 1 center, 2 end.
     */
    protected static final Drawable[][] whiteDrawables = new Drawable[2][3];
    protected static final Drawable[][] darkDrawables = new Drawable[2][3];
    protected Context context;
    protected Resources resources;
    NavigationConfiguration navigationManager;
    protected View indicatorView;
    protected String keyStart;
    protected String keyCenter;
    protected String keyEnd;
    private ArrayList<IndicatorItem> indicators = new ArrayList<>();
    /**
     * Starts true, so a new style uses the dark set until setIconsDark changes it.
     */
    private boolean iconsDark = true;
    protected int indicatorMode = 0;
    protected IndicatorItem startIndicator, centerIndicator, endIndicator;
    private AnimationHelper animationHelper;

    public IndicatorStyle(final Context context) {
        // The context must be set before initIndicators, since the subclass loadDrawables reads
        // it.
        this.context = context;
        resources = this.context.getResources();
        navigationManager = NavigationConfiguration.getInstance(this.context);
        initIndicators();
    }

    private void initIndicators() {
        loadDrawables();
        startIndicator = new IndicatorItem(
                new Drawable[]{whiteDrawables[0][0], whiteDrawables[1][0]},
                new Drawable[]{darkDrawables[0][0], darkDrawables[1][0]});
        centerIndicator = new IndicatorItem(
                new Drawable[]{whiteDrawables[0][1], whiteDrawables[1][1]},
                new Drawable[]{darkDrawables[0][1], darkDrawables[1][1]});
        endIndicator = new IndicatorItem(
                new Drawable[]{whiteDrawables[0][2], whiteDrawables[1][2]},
                new Drawable[]{darkDrawables[0][2], darkDrawables[1][2]});

        indicators.add(startIndicator);
        indicators.add(centerIndicator);
        indicators.add(endIndicator);

        // The helper gets the list in start, center, end order. setIndicatorMode later passes the
        // mode to it as the selected index.
        animationHelper = new AnimationHelper(context, indicators);
    }

    public void attachToView(final View indicatorView) {
        this.indicatorView = indicatorView;
        centerIndicator.attachImage((ImageView) this.indicatorView.findViewById(R.id.indicator_center), indicatorMode, iconsDark);
        // Start and end go to the left and right views in modes 0 and 2 or under the custom
        // gesture navigation, and otherwise to top and bottom. The mode in force at this call
        // decides, and setIndicatorMode does not rebind them.
        if (indicatorMode == 0 || indicatorMode == 2 || (navigationManager.isGestureNavMode() && navigationManager.isGestureNavCustom())) {
            startIndicator.attachImage((ImageView) this.indicatorView.findViewById(R.id.indicator_left), indicatorMode, iconsDark);
            endIndicator.attachImage((ImageView) this.indicatorView.findViewById(R.id.indicator_right), indicatorMode, iconsDark);
        } else {
            startIndicator.attachImage((ImageView) this.indicatorView.findViewById(R.id.indicator_top), indicatorMode, iconsDark);
            endIndicator.attachImage((ImageView) this.indicatorView.findViewById(R.id.indicator_bottom), indicatorMode, iconsDark);
        }
    }

    private void applyIndicatorTint() {
        UpSlideLog.logInfo("IndicatorStyle", "applyIndicatorTint: mIsIconsDark= " + iconsDark);
        for (IndicatorItem item : indicators) {
            item.updateDrawable(indicatorMode, iconsDark);
        }
    }

    public void setIconsDark(boolean isDark, boolean force) {
        UpSlideLog.logInfo("IndicatorStyle", "setIconsDark: mIsIconsDark= " + iconsDark + ", dark= " + isDark + ", force= " + force);
        // Unchanged darkness is ignored unless force is set, so repeated calls with the same value
        // do no work.
        if (iconsDark != isDark || force) {
            iconsDark = isDark;
            applyIndicatorTint();
        }
    }

    public void onKeysOrderChanged(final String keyOrder) {
        if (keyOrder != null) {
            keyStart = null;
            keyCenter = null;
            keyEnd = null;
            // The limit of 3 keeps at most three parts. "back;home;recent" fills every slot,
            // "back;home" leaves keyEnd null, and "a;b;c;d" makes keyEnd "c;d". An empty string
            // yields a single empty key.
            final String[] keys = keyOrder.split(";", 3);
            if (keys.length > 0) {
                keyStart = keys[0];
            }
            if (keys.length > 1) {
                keyCenter = keys[1];
            }
            if (keys.length > 2) {
                keyEnd = keys[2];
            }
            updateKeyOrder();
            UpSlideLog.logInfo("IndicatorStyle", "onKeysOrderChanged: order= " + keyOrder + ", mKeyStart= " + keyStart + ", mKeyCenter= " + keyCenter + ", mKeyEnd= " + keyEnd);
        }
    }

    private void updateKeyOrder() {
        if (indicatorView != null) {
            // The runnable reads the key fields when it runs, so the latest values win if they
            // change between posting and running.
            indicatorView.post(new Runnable() {
                @Override
                public void run() {
                    // In these modes the key order is reversed
                    if (indicatorMode == 1 || (indicatorMode == 3 && NavigationConfiguration.getInstance(context).shouldPreventAccident())) {
                        endIndicator.key = keyStart;
                        centerIndicator.key = keyCenter;
                        startIndicator.key = keyEnd;
                    } else {
                        startIndicator.key = keyStart;
                        centerIndicator.key = keyCenter;
                        endIndicator.key = keyEnd;
                    }
                    refreshIndicators();
                }
            });
        }
    }

    public void refreshIndicators() {
        for (IndicatorItem item : indicators) {
            item.updateVisibility();
        }
    }

    public void updateVisibility() {
        // While an animation sequence runs, the alphas are left to it.
        if (!animationHelper.isSequenceRunning()) {
            for (IndicatorItem item : indicators) {
                item.resetAlpha();
            }
        }
    }

    public void setIndicatorMode(int indicatorMode) {
        // The same mode is a no-op, so neither the helper nor the key order is touched.
        if (this.indicatorMode != indicatorMode) {
            this.indicatorMode = indicatorMode;
            if (animationHelper != null) {
                animationHelper.setSelectedIndex(this.indicatorMode);
            }
            updateKeyOrder();
        }
    }

    public void destroy() {
        if (animationHelper != null) {
            animationHelper.release();
        }
        // After this the list-based loops do nothing, but the three item fields stay set.
        indicators.clear();
    }

    protected abstract void loadDrawables();
}
