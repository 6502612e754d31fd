/*
 * Transparent edge strip that takes raw touches and decides whether they are a swipe for this app
 * or input to hand back. It buffers move points, fixes a swipe direction once movement passes
 * touchSlop, and forwards matching gestures to the SideSlideTouchListener. A tap, a long press or
 * a swipe in another direction is replayed through InputEventUtils: as a simulated tap, or as one
 * down event that carries the buffered points, plus an up event on release. The dropped flag
 * limits each gesture to one replay, and the long-press runnable is posted on down and removed on
 * move, up or cancel.
 */
package com.vivo.upslide.navigation.sideslide.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.vivo.upslide.event.ConfigurationChangedEvent;
import com.vivo.upslide.navigation.sideslide.SideSlideTouchListener;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.InputEventUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;

public class SideSlideGestureBar extends FrameLayout {

    private boolean enjoyLayerComposition;
    /**
     * Also picks the long-press timeout, the landscape slop and the window tag used for injected
     * events.
     */
    private int edgeType;                       // 1: left, 2: right, 4: bottom
    private SideSlideTouchListener callback;
    private int availableSwipeDirection = 0;
    private int horizontalSwipeAngle = 45;
    /**
     * Set once per gesture: 1 up, 2 down, 3 left, 4 right; compared with availableSwipeDirection.
     */
    private int swipeDirection = 0;             // 0: not decided yet
    private float touchSlop;

    private boolean multiTouch;
    private boolean longPressed;
    private boolean pendingClick;
    private boolean batchSent;
    private boolean dropped;

    private int deviceId;
    private long downTime;
    private long eventTime;
    private long longPressTimeout = 150L;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    private ArrayList<PointF> points = new ArrayList<>();

    public SideSlideGestureBar(Context context, int edgeType) {
        super(context);
        this.edgeType = edgeType;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The bottom bar waits for the system long-press timeout; the side bars keep 150 ms.
        if (edgeType == 4) {
            longPressTimeout = ViewConfiguration.getLongPressTimeout();
        }

        setBackgroundColor(Color.TRANSPARENT);
    }

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;

            pendingClick = false;
            UpSlideLog.logDebug("SideSlideGestureBar", "PRESS PRESS PRESS");
            // Replays the buffered down and moves; later moves return early in onMove because
            // longPressed stays set.
            dropMotionEvent(1);
        }
    };

    public void setCallback(SideSlideTouchListener callback) {
        this.callback = callback;
    }

    public void setAvailableSwipeDirection(int availableDirection) {
        availableSwipeDirection = availableDirection;
    }

    public void setHorizontalSwipeAngle(int angle) {
        horizontalSwipeAngle = angle;
    }

    public void setCanEnjoyLayerComposition(boolean enjoyLayerComposition) {
        this.enjoyLayerComposition = enjoyLayerComposition;

        if (mParent != null) {
            mParent.requestTransparentRegion(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mParent.requestTransparentRegion(this);
    }


    @Override
    public boolean gatherTransparentRegion(Region region) {
        // When the flag is off, the bar's window rectangle is merged into the transparent region
        // with UNION and false is returned; otherwise the default handling applies. Both callers
        // of requestTransparentRegion make the parent collect this again.
        if (!enjoyLayerComposition) {
            if (region != null) {
                int width = getWidth();
                int height = getHeight();

                if (width > 0 && height > 0) {
                    int[] location = new int[2];
                    getLocationInWindow(location);
                    int left = location[0];
                    int top = location[1];
                    region.op(left, top, left + width, height + top, Region.Op.UNION);
                }
            }

            return false;
        }

        return super.gatherTransparentRegion(region);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UpSlideLog.logDebug("SideSlideGestureBar", "onConfigurationChanged");

        if (edgeType == 1 || edgeType == 2) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Side bars need twice the slop in landscape before a move counts.
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
            } else {
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            }
        }

        if (edgeType == 4) {
            EventBus.getDefault().send(new ConfigurationChangedEvent(newConfig));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        eventTime = event.getEventTime();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onDown(event, rawX, rawY);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event, rawX, rawY);
                break;
            case MotionEvent.ACTION_UP:
                onUp(event, rawX, rawY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (swipeDirection == 0) {
                    multiTouch = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                onCancel(event, rawX, rawY);
                break;
            default:
                break;
        }

        lastX = rawX;
        lastY = rawY;

        // Consumes every event, including ones the switch ignores, so the whole gesture stays with
        // this view.
        return true;
    }

    private void onDown(MotionEvent event, float rawX, float rawY) {
        points.clear();
        downTime = event.getDownTime();
        deviceId = event.getDeviceId();
        multiTouch = false;
        downX = rawX;
        downY = rawY;
        swipeDirection = 0;
        pendingClick = true;
        longPressed = false;
        dropped = false;
        batchSent = false;
        postDelayed(longPressRunnable, longPressTimeout);
        if (callback != null) {
            callback.onTouchDown(edgeType, event);
        }
    }

    private void onMove(MotionEvent event, float rawX, float rawY) {
        // Every move is buffered, even within slop, so a later replay can rebuild the whole path.
        points.add(new PointF(rawX, rawY));
        float xDistance = rawX - downX;
        float yDistance = rawY - downY;
        float xDistanceAbsolute = Math.abs(xDistance);
        float yDistanceAbsolute = Math.abs(yDistance);

        // Small moves, a second finger before the direction is set, or a long press stop here
        // without reaching the callback.
        if (xDistanceAbsolute < touchSlop && yDistanceAbsolute < touchSlop
                || multiTouch || longPressed) {
            return;
        }

        pendingClick = false;
        longPressed = false;
        removeCallbacks(longPressRunnable);

        if (swipeDirection == 0) {
            // horizontal swipe and angle.
            if (yDistanceAbsolute / xDistanceAbsolute < Math.tan(Math.toRadians(horizontalSwipeAngle))) {
                swipeDirection = xDistance > 0 ? 4 : 3;
            } else {
                // vertical swipe
                swipeDirection = yDistance > 0 ? 2 : 1;
            }

            UpSlideLog.logDebug("SideSlideGestureBar", "handleMove: mSwipeDirection=" + swipeDirection);

        }

        if (isSwipeDirectionMatched()) {
            if (callback != null) {
                callback.onTouchMove(edgeType, event);
            }
        }
        // Otherwise, send the pressing down event
        else {
            // Only the first call replays; the dropped flag makes later mismatching moves do
            // nothing.
            dropMotionEvent(2);
        }
    }

    private void onUp(MotionEvent event, float rawX, float rawY) {
    removeCallbacks(longPressRunnable);

    // No move passed slop and no long press fired, so the touch is replayed as a tap at the down
    // point.
    if (pendingClick) {
      UpSlideLog.logDebug("SideSlideGestureBar", "CLICK CLICK CLICK");
      dropMotionEvent(0);
    } else if (batchSent) {
      UpSlideLog.logDebug(
          "SideSlideGestureBar", "Has send bach move with down, but has receive up.");
      // event will be released, so here we clone it before send.
      MotionEvent upEvent = MotionEvent.obtain(event);
      upEvent.setLocation(rawX, rawY);
      InputEventUtils.injectMotionEvent(getContext(), upEvent, getWindowTag(edgeType));
    }

    if (callback != null) {
      callback.onTouchUp(edgeType, event);
    }
  }

  private void onCancel(MotionEvent event, float rawX, float rawY) {
    removeCallbacks(longPressRunnable);

    if (callback != null) {
      // Cancel reaches the callback the same way as up but injects nothing.
      callback.onTouchUp(edgeType, event);
    }
  }

  private boolean isSwipeDirectionMatched() {
    return swipeDirection == availableSwipeDirection;
  }

  // reason: 0 click, 1 long press, 2 move in an unavailable direction
  private void dropMotionEvent(int reason) {
    if (dropped) {
      return;
    }

    UpSlideLog.logDebug("SideSlideGestureBar", "dropMotionEvent: reason=" + reason);

    dropped = true;
    switch (reason) {
      case 0:
        InputEventUtils.simulateTap(this, downX, downY, downTime, deviceId, getWindowTag(edgeType));
        break;
      case 1:
        sendBatchedEvents();
        break;
      case 2:
        sendBatchedEvents();
        break;
      default:
        break;
    }
  }

  private void sendBatchedEvents() {
    batchSent = true;
    MotionEvent downEvent = InputEventUtils.createTouchEvent(downX, downY, downTime, deviceId);
    // Spreads the buffered points evenly up to the last event time: 4 points over 100 ms get
    // offsets 25, 50, 75 and 100 ms. With no points the down event is sent alone.
    long duration = eventTime - downTime;
    for (int i = 0; i < points.size(); i++) {
      downEvent.addBatch(downTime + (long) (((float)(i+1) / points.size()) * duration),
              points.get(i).x, points.get(i).y, 1.0f, 1.0f, 0);
    }
    InputEventUtils.injectMotionEvent(getContext(), downEvent, getWindowTag(edgeType));
  }

  private String getWindowTag(int edgeType) {
    String resultTag;
    switch (edgeType) {
      case 1:
        resultTag = "SideSlideGestureBar-Left";
        break;
      case 2:
        resultTag = "SideSlideGestureBar-Right";
        break;
      case 4:
        resultTag = "SideSlideGestureBar-Bottom";
        break;
      // Any other edge type shares the bottom bar's tag.
      default:
        resultTag = "SideSlideGestureBar-Bottom";
        break;
    }

    return resultTag;
  }
}
