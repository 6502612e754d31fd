package com.vivo.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the vendor ROM's icon renderer (com.vivo.content.ImageUtil): draws an app icon
 * into a square bitmap of the requested size (or the launcher icon size). The ROM's theme
 * decorations (the badge and the adaptive-icon crop that the boolean arguments ask for) are left
 * out.
 */
public class ImageUtil {

    private static ImageUtil instance;

    private final int iconSize;

    private ImageUtil(Context context) {
        iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public static synchronized ImageUtil getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ImageUtil(app != null ? app : context);
        }
        return instance;
    }

    public Bitmap createIconBitmap(Drawable icon, Resources resources, int size) {
        return draw(icon, size);
    }

    public Bitmap createIconBitmap(Drawable icon, Resources resources, int size, boolean withBadge) {
        return draw(icon, size);
    }

    public Bitmap createRedrawIconBitmap(Drawable icon) {
        return draw(icon, iconSize);
    }

    public Bitmap createRedrawIconBitmap(Drawable icon, boolean cropAdaptive) {
        return draw(icon, iconSize);
    }

    private static Bitmap draw(Drawable icon, int size) {
        if (icon == null || size <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Rect old = icon.copyBounds();
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        icon.setBounds(old);
        return bitmap;
    }
}
