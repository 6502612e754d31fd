/*
 * Shows toast-styled text without calling Toast.show. It takes the view built by Toast.makeText
 * and adds it to the window manager as a system window, then removes it after a delay. The view's
 * tag marks whether it is still attached: showToast sets it, and both the delayed runnable and
 * removeToast clear it. As a result, the runnable skips a view that removeToast already took down.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.DisplayUtils;

import java.lang.reflect.Field;

public class ToastHelper {
    public static View showToast(Context context, @StringRes int id) {
        return showToast(context, context.getResources().getText(id));
    }

    /**
     * Uses a 2000 ms display time.
     */
    public static View showToast(Context context, CharSequence text) {
        return showToast(context, text, 2000);
    }

    /**
     * duration is the delay in milliseconds before removal; LENGTH_SHORT only satisfies makeText,
     * because the Toast itself is never shown.
     */
    public static View showToast(Context context, CharSequence text, int duration) {
        Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        final View toast = t.getView();

        final KeyguardStateHelper keyguardHelper = KeyguardStateHelper.getInstance(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = com.android.internal.R.style.Animation_Toast;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.setTitle("UpSlideToast");
        // The window is neither focusable nor touchable, so touches pass through to whatever is
        // below it; it also keeps the screen on while it is displayed.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        // The keyguard offset is used only when the keyguard is both locked and secure; otherwise
        // the platform's default toast offset applies.
        if(keyguardHelper.isKeyguardLocked() && keyguardHelper.isSecure()) {
            params.y = context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_toast_y_on_keyguard);
        } else {
            params.y = context.getResources().getDimensionPixelSize(com.android.internal.R.dimen.toast_y_offset);
        }
        params.gravity = context.getResources().getInteger(com.android.internal.R.integer.config_toastDefaultGravity);
        try {
            // Reflectively sets the preferedDisplay field to 2 when the focused display id is
            // non-zero and to 1 otherwise. If that fails, it logs the error and still shows the
            // toast.
            Field field = WindowManager.LayoutParams.class.getField("preferedDisplay");
            field.setAccessible(true);
            int displayId = DisplayUtils.getInstance(context).getFocusedDisplayId();
            field.set(params, (displayId != 0 ? 2 : 1));
        } catch (Exception ex) {
            UpSlideLog.logError("UpSlideToast", "show(), set field occur exception: " + ex);
        }
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(toast, params);
        toast.setTag("show");
        toast.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // A null tag means removeToast already took the view down, so a second removal
                    // is skipped.
                    if (toast.getTag() != null) {
                        toast.setTag(null);
                        windowManager.removeViewImmediate(toast);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, duration);
        return toast;
    }

    /**
     * Clears the tag before removing, so the pending delayed removal does nothing; any exception
     * is printed and swallowed.
     */
    public static void removeToast(View view) {
        try{
            WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
            view.setTag(null);
            wm.removeViewImmediate(view);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
