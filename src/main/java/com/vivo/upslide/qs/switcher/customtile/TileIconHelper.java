package com.vivo.upslide.qs.switcher.customtile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vivo.upslide.R;

/**
 * Draws a third-party tile's icon in the size and look of the built-in switcher icons: the icon
 * centred in a square of the content size, on a filled circle when the tile is active.
 */
public class TileIconHelper {

    public static Drawable createIcon(Context context, Drawable icon, int size, boolean active) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (active) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(context.getColor(R.color.color_internet_center_light));
            paint.setAlpha(0x33);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        int inset = size / 4;
        icon.setBounds(inset, inset, size - inset, size - inset);
        icon.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
