/*
 * Holds shared animation helpers and color math for recents: two Property adapters let animators
 * drive a Drawable's alpha and bounds, shared evaluators interpolate Rect and RectF values, and
 * two static methods compare and mix colors. The evaluators and TEMP_RECT are single static
 * instances, so every caller shares and overwrites the same result objects.
 */
package com.vivo.upslide.recents.misc;

import android.animation.RectEvaluator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.IntProperty;
import android.util.Property;

public class ColorUtils {
    public static final Property<Drawable, Integer> DRAWABLE_ALPHA_PROPERTY =
            new IntProperty<Drawable>("drawableAlpha") {
        @Override
        public void setValue(Drawable d, int alpha) {
            d.setAlpha(alpha);
        }

        @Override
        public Integer get(Drawable d) {
            return d.getAlpha();
        }
    };

    public static final Property<Drawable, Rect> DRAWABLE_BOUNDS_PROPERTY =
            new Property<Drawable, Rect>(Rect.class, "drawableBounds") {
                @Override
                public void set(Drawable drawable, Rect bounds) {
                    drawable.setBounds(bounds);
                }

                @Override
                public Rect get(Drawable object) {
                    return object.getBounds();
                }
            };

    public static final RectFEvaluator RECT_F_EVALUATOR = new RectFEvaluator();
    /**
     * Built with a reuse Rect, so each evaluation writes into that one Rect instead of allocating
     * a new one.
     */
    public static final RectEvaluator RECT_EVALUATOR = new RectEvaluator(new Rect());

    public static final Rect TEMP_RECT = new Rect();

    /**
     * Linearizes each sRGB channel of both colors, weights them into relative luminance l1 and l2,
     * and returns (l2 + 0.05) / (l1 + 0.05). The result is below 1 when color2 is darker: color1
     * white and color2 black gives 0.05 / 1.05 ≈ 0.048, and swapping them gives 21.
     */
    public static float contrastRatio(int color1, int color2) {
        float red = Color.red(color1) / 255f;
        red = red < 0.03928f ? red/ 12.92f : (float) Math.pow((red + 0.055f) / 1.055f, 2.4f);

        float green = Color.green(color1) / 255f;
        green = green < 0.03928f ? green/ 12.92f : (float) Math.pow((green + 0.055f) / 1.055f, 2.4f);

        float blue = Color.blue(color1) / 255f;
        blue = blue < 0.03928f ? blue/ 12.92f : (float) Math.pow((blue + 0.055f) / 1.055f, 2.4f);

        float l1 = 0.2126f * red + 0.7152f * green + 0.0722f * blue;

        red = Color.red(color2) / 255f;
        red = red < 0.03928f ? red/ 12.92f : (float) Math.pow((red + 0.055f) / 1.055f, 2.4f);

        green = Color.green(color2) / 255f;
        green = green < 0.03928f ? green/ 12.92f : (float) Math.pow((green + 0.055f) / 1.055f, 2.4f);

        blue = Color.blue(color2) / 255f;
        blue = blue < 0.03928f ? blue/ 12.92f : (float) Math.pow((blue + 0.055f) / 1.055f, 2.4f);

        float l2 = 0.2126f * red + 0.7152f * green + 0.0722f * blue;

        return Math.abs((l2 + 0.05f) / (l1 + 0.05f));
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2, per channel, truncated to int; alpha is
     * dropped, so the result is always opaque. Example: red 200 and 100 at ratio 0.25 gives 50 +
     * 75 = 125.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1.0f - ratio;
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
