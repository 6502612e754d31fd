/*
 * Full-screen container that turns key releases into a callback. On ACTION_UP of back, menu or
 * home it calls KeyListener.onBackKey, and every key event still goes on to FrameLayout's normal
 * dispatch.
 */
package com.vivo.upslide.navigation.sideslide.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.vivo.upslide.utils.UpSlideLog;

public class SideSlideDisplayPanel extends FrameLayout {
    private KeyListener keyListener;

    public SideSlideDisplayPanel(Context context, KeyListener keyListener) {
        super(context);
        this.keyListener = keyListener;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        UpSlideLog.logDebug("SideSlideDisplayPanel", "dispatchKeyEvent: event=" + event);

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
                // Only the release triggers the callback, so a press and release give one call.
                if (event.getAction() == KeyEvent.ACTION_UP && keyListener != null) {
                    keyListener.onBackKey();
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    public interface KeyListener {
        void onBackKey();
    }
}
