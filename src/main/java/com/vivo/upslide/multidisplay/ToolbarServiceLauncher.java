/*
 * Starts a named service in another package with a fixed action, tagging the intent with this
 * app's package as the sender.
 */
package com.vivo.upslide.multidisplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ToolbarServiceLauncher {
    /**
     * An explicit component, so the intent reaches only that service.
     */
    public static final ComponentName TOOLBAR_COMPONENT = new ComponentName("com.vivo.backtoolbar",
            "com.vivo.backtoolbar.service.ToolbarService");

    /**
     * Errors thrown by startService reach the caller, since nothing here catches them.
     */
    public static void toggleTopTask(Context context) {
        Intent intent = new Intent("com.vivo.backtoolbar.multidisplay.TOGGLE_TOP_TASK");
        intent.setComponent(TOOLBAR_COMPONENT);
        intent.putExtra("extra_from_app", "com.vivo.upslide");
        context.startService(intent);
    }
}
