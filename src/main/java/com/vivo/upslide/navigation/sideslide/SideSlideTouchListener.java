/*
 * Callback for the down, move and up phases of a touch, each carrying an int tag.
 */
package com.vivo.upslide.navigation.sideslide;

import android.view.MotionEvent;

public interface SideSlideTouchListener {
    void onTouchDown(int action, MotionEvent event);

    void onTouchMove(int action, MotionEvent event);

    void onTouchUp(int action, MotionEvent event);
}
