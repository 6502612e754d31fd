package com.vivo.upslide.utils;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

public class InputEventUtils {
    /**
     * Calls InputManager.injectMotionEventToBelow(MotionEvent, int, String) by reflection, with 0
     * as the int argument. Any failure, including a missing method, is logged and the event is
     * dropped.
     */
    public static void injectMotionEvent(Context context, MotionEvent event, String packageName) {
        UpSlideLog.logDebug("InputEventUtils", "injectMotionEventToBelow: event=" + event);
        try {
            InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            Method method = im.getClass().getDeclaredMethod("injectMotionEventToBelow", MotionEvent.class, int.class, String.class);
            method.invoke(im, event, 0, packageName);
        } catch (Exception e) {
            UpSlideLog.logWarn("InputEventUtils", "injectMotionEventToBelow: e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * The same MotionEvent instance is sent as DOWN, then changed to UP and sent again 20 ms later
     * on the view's handler, so it must not be recycled in between.
     */
    public static void simulateTap(View view, float x, float y, long downTime, int displayId, String packageName) {
        final MotionEvent event = createTouchEvent(x, y, downTime, displayId);

        // down
        event.setAction(MotionEvent.ACTION_DOWN);
        injectMotionEvent(view.getContext(), event, packageName);

        // up
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                event.setAction(MotionEvent.ACTION_UP);
                injectMotionEvent(view.getContext(), event, packageName);
            }
        }, 20);
    }

    /**
     * Builds a single-finger touchscreen event: pointer id 0, pressure and size 1, event time
     * equal to downTime, on the given display.
     */
    public static MotionEvent createTouchEvent(float startX, float startY, long downTime, int displayId) {
        MotionEvent.PointerProperties pointerPropertiesArray[] = new MotionEvent.PointerProperties[1];
        pointerPropertiesArray[0] = new MotionEvent.PointerProperties();
        pointerPropertiesArray[0].id = 0;
        pointerPropertiesArray[0].toolType = MotionEvent.TOOL_TYPE_FINGER;

        MotionEvent.PointerCoords pointerCoordsArray[] = new MotionEvent.PointerCoords[1];
        pointerCoordsArray[0] = new MotionEvent.PointerCoords();
        pointerCoordsArray[0].x = startX;
        pointerCoordsArray[0].y = startY;
        pointerCoordsArray[0].pressure = 1.0f;
        pointerCoordsArray[0].size = 1.0f;

        return MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1,
            pointerPropertiesArray, pointerCoordsArray, 0, 0, 1.0f,
            1.0f, displayId, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
