/*
 * Returns the drawable for a resource id from Context.getDrawable, but when that is the very
 * instance the caller passed in, builds a separate VectorDrawable for the same id. spec is used
 * only in log lines, and if VectorDrawable.create throws, the instance from getDrawable is
 * returned.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

/**
 * 当context.getDrawable返回的对象与已有drawable相同时，
 * 通过VectorDrawable.create构建新的对象。
 */
public class CreateDrawableUtils {

    /**
     * 若获取到的drawable与传入的是同一个对象，则新建一个对象返回
     */
    public static Drawable createDrawableIfNeeded(Context context, String spec,
                                                  int id, Drawable drawable) {
        Context targetContext = context;
        Drawable answer = targetContext.getDrawable(id);
        // Reference comparison: only the identical object triggers a rebuild, not an equal one.
        if (drawable == answer) {
            UpSlideLog.logDebug("CreateDrawableUtils", "same object, create spec = " + spec);
            try {
                // On an exception answer is not reassigned, so the shared instance from
                // getDrawable is still returned.
                answer = VectorDrawable.create(context.getResources(), id);
            } catch (Exception e) {
                UpSlideLog.logDebug("CreateDrawableUtils",
                        "createDrawableIfNeeded error, e = " + e);
            }
        }
        return answer;
    }
}
