/*
 * Wraps one ImageView of the indicator together with the drawables it can show and its stored
 * alpha and translation. The drawable depends on a mode and a dark flag, visibility on
 * IndicatorState's disable flags, and the starting alpha on the shared static defaultAlpha.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.vivo.upslide.utils.UpSlideLog;

public class IndicatorItem {

    protected String key;
    private ImageView imageView;
    private Drawable[] primaryDrawables = new Drawable[2];
    private Drawable[] secondaryDrawables = new Drawable[2];
    private float translation;
    private float alpha = defaultAlpha;
    /**
     * Static, so one change from HomeIndicatorView.setDimmedAlpha affects every item and every
     * later reset.
     */
    public static float defaultAlpha = 0.3f;

    public IndicatorItem(Drawable[] primary, Drawable[] secondary) {
        this.primaryDrawables = primary;
        this.secondaryDrawables = secondary;
    }

    public void attachImage(ImageView image, int mode, boolean dark) {
        imageView = image;
        if (imageView != null) {
            imageView.setForceDarkAllowed(false);
        }
        updateDrawable(mode,dark);
    }

    /**
     * Modes 1 and 3 use index 1, any other mode index 0; the secondary array is used when dark.
     */
    public void updateDrawable(int mode, boolean dark) {
        switch (mode) {
            case 1:
            case 3:
                if(imageView != null) imageView.setImageDrawable(dark ? secondaryDrawables[1] : primaryDrawables[1]);
                break;
            default:
                if(imageView != null) imageView.setImageDrawable(dark ? secondaryDrawables[0] : primaryDrawables[0]);
                break;
        }
        // Reapplies the stored alpha so it carries over to the new drawable.
        setAlpha(alpha);
    }

    public void updateVisibility() {
        if (imageView != null) {
            boolean invisible = IndicatorState.isDisabledFlagSet(IndicatorState.flagForKey(key));
            // INVISIBLE keeps the image's space in the layout, so the other images do not shift.
            imageView.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
            UpSlideLog.logInfo("Indicator","disable: invisible= " + invisible + ", mKey= " + key);
        }
    }


    public void setTranslation(float trans,int width) {
        translation = trans;
        if (imageView != null) {
            if (width == 0) {
                imageView.setTranslationX(translation);
            } else if (width == 1 ) {
                imageView.setTranslationY(translation);
            }
        }
    }

    public void resetTranslation() {
        if (imageView != null) {
            imageView.setTranslationX(0.0F);
            imageView.setTranslationY(0.0F);
        }
    }

    public void setAlpha(float f) {
        alpha = f;
        // Maps 0..1 to 0..255 and truncates: 0.3 gives 76.
        if(imageView != null) imageView.setImageAlpha((int)(255F * f));
    }

    public void resetAlpha() {
        setAlpha(defaultAlpha);
    }


    public boolean isShown() {
        // Both the image and its direct parent must be VISIBLE; an image without a View parent
        // counts as not shown.
        if (imageView != null && imageView.getParent() != null && imageView.getParent() instanceof View) {
            return imageView.getVisibility() == View.VISIBLE && ((View) imageView.getParent()).getVisibility() == View.VISIBLE;
        } else {
            return false;
        }
    }

}
