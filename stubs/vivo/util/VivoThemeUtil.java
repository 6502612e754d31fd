package vivo.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Stand-in for the vendor ROM's theme helper (vivo.util.VivoThemeUtil): resolves a colour
 * attribute against the context's theme.
 */
public class VivoThemeUtil {

    private VivoThemeUtil() {
    }

    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
