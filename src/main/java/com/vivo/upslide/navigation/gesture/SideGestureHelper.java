package com.vivo.upslide.navigation.gesture;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.vivo.upslide.UpSlideGestureDetector;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * The back area of the bottom gesture bar in the custom gesture styles: a swipe up from the zone
 * whose key is BACK goes back once it passes its distance or is flung.
 */
public class SideGestureHelper {
    private static final String TAG = "SideGestureHelper";
    private static SideGestureHelper instance;

    private Context context;
    private float density;
    private float downRawY;
    private VelocityTracker velocityTracker;

    private SideGestureHelper(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    public static SideGestureHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SideGestureHelper.class) {
                if (instance == null) {
                    instance = new SideGestureHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Style 1 has no back area; the default style leaves its zones to the gesture detector.
     */
    public boolean isEnabled() {
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        return config.isGestureEnabled() && config.isGestureNavCustom() && !config.isGestureNavStyle1();
    }

    public boolean isInGestureArea(float rawX, float rawY) {
        UpSlideGestureDetector detector = UpSlideGestureDetector.getInstance();
        if (detector == null) {
            return false;
        }
        int region = detector.getNavigationRegion(rawX, rawY);
        return NavigationConfiguration.getInstance(context).resolveKeyCode(region) == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Up or cancel ends the gesture. Back is sent when the finger went up at least 40 dp from its
     * down point, or left upward faster than 400 dp/s.
     */
    public void dispatchTouch(MotionEvent event, boolean fromGestureBar) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float velocityY = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityY = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                float distance = downRawY - event.getRawY();
                UpSlideLog.logDebug(TAG, "dispatchTouch: up, distance=" + distance + ", velocityY=" + velocityY
                        + ", fromGestureBar=" + fromGestureBar);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && (distance >= 40 * density || velocityY < -400 * density)) {
                    NavigationConfiguration.getInstance(context).toggleNavigationFunction(KeyEvent.KEYCODE_BACK);
                }
                break;
            default:
                break;
        }
    }
}
