/*
 * Merges bursts of display focus and rotation notifications into one update of DisplayUtils and
 * the UpSlideHelper. onFocusChange and onRotationChange each append a pooled DisplayEvent to a
 * shared list and post a message delayed by 50 ms. The first message handled removes every queued
 * message of both kinds. It then scans the list newest to oldest, keeping the latest focus change
 * and the latest rotation for displays 0 and 4096, and writes them into DisplayUtils. Finally it
 * recycles and clears the list and notifies the UI. Every list access sits inside synchronized
 * (events), so the entry points may run on a thread other than the handler's.
 */
package com.vivo.upslide.multidisplay;

import android.os.Handler;
import android.os.Message;
import android.util.Pools;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class DisplayEventProcessor {
    private UpSlideHelper ui;
    private DisplayUtils displayUtils;
    /**
     * Pending events in arrival order with the newest at the end, which is why both handlers scan
     * from the last index.
     */
    private ArrayList<DisplayEvent> events = new ArrayList<>();
    /**
     * Message codes; each handler run removes both kinds, so one run consumes a whole burst.
     */
    private static final int MSG_DISPLAY_FOCUS_CHANGE = 2000;
    private static final int MSG_DISPLAY_ROTATION_CHANGE = 2001;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this processor, so
     * both handlers run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_DISPLAY_FOCUS_CHANGE:
                    DisplayEventProcessor.this.handleFocusChange((DisplayEvent) message.obj);
                    break;
                case MSG_DISPLAY_ROTATION_CHANGE:
                    DisplayEventProcessor.this.handleRotationChange((DisplayEvent) message.obj);
            }

        }
    };

    public DisplayEventProcessor(UpSlideHelper ui, DisplayUtils displayUtils) {
        this.ui = ui;
        this.displayUtils = displayUtils;
    }

    /**
     * Records a focus change and schedules handling 50 ms later; later events arriving in that
     * window are folded into the same run because the handler drops all queued messages.
     */
    public void onFocusChange(int displayId) {
        UpSlideLog.logDebug("DisplayEventProcessor", "onDisplayFocusChange >> displayId: " + displayId);
        synchronized (this.events) {
            DisplayEvent event = DisplayEvent.obtainFocusEvent(displayId);
            this.events.add(event);
            Message message = this.handler.obtainMessage();
            message.what = MSG_DISPLAY_FOCUS_CHANGE;
            message.obj = event;
            this.handler.sendMessageDelayed(message, 50L);
        }
    }

    /**
     * Handles a burst started by a focus change: applies the newest focus and per-display
     * rotations to DisplayUtils, then calls onDisplayChanged2 with the focused display's rotation
     * and true.
     */
    private void handleFocusChange(DisplayEvent eventData) {
        boolean foundFocusEvent = false;
        boolean foundFirstRotationEvent = false;
        boolean foundSecondRotationEvent = false;
        UpSlideLog.logDebug("DisplayEventProcessor", "handleDisplayFocusChange >> displayId: " + eventData.displayId);
        synchronized (this.events) {
            this.dumpEvents();
            // Removing the queued messages means events already in the list are consumed now and
            // are not handled a second time by their own messages.
            this.handler.removeMessages(MSG_DISPLAY_FOCUS_CHANGE);
            this.handler.removeMessages(MSG_DISPLAY_ROTATION_CHANGE);

            // Scanning backwards, the first match of each kind is the newest. For [focus 4096
            // @100, rot(0,1) @110, rot(0,3) @120] this applies rotation 3 for display 0, skips
            // rotation 1, then sets focus to 4096.
            for (int idx = this.events.size() - 1; idx >= 0; --idx) {
                DisplayEvent event = (DisplayEvent) this.events.get(idx);
                // A focus event counts only if it is not older than the event carried by this
                // message; eventData is one of the listed events, so its timestamp is read before
                // the list is recycled below.
                if (foundFocusEvent == false && event.type == 0 && event.timestamp >= eventData.timestamp) {
                    this.displayUtils.setFocusedDisplayId(event.displayId);
                    this.logEvent("handleDisplayFocusChange >> found focus change event >> focusDisplayId: " + event.displayId);
                    foundFocusEvent = true;
                } else if (foundFirstRotationEvent == false && event.type == 1 && event.displayId == 0) {
                    this.displayUtils.updateScreenRotation2(event.displayId, event.rotation);
                    this.logEvent("handleDisplayFocusChange >> found primary display rotate event >> event: " + event);
                    foundFirstRotationEvent = true;
                } else if (foundSecondRotationEvent == false && event.type == 1 && event.displayId == 4096) {
                    this.displayUtils.updateScreenRotation2(event.displayId, event.rotation);
                    this.logEvent("handleDisplayFocusChange >> found second display rotate event >> event: " + event);
                    foundSecondRotationEvent = true;
                }
            }

            // Every listed event goes back to the pool, eventData included, so nothing may read
            // eventData after this loop.
            Iterator iterator = this.events.iterator();

            while (iterator.hasNext()) {
                DisplayEvent displayEvent = (DisplayEvent) iterator.next();
                displayEvent.recycle();
            }

            // Clearing after recycling keeps the list from holding instances the pool may hand out
            // again.
            this.events.clear();
        }

        // The UI is notified outside the lock, after DisplayUtils already holds the new focus and
        // rotations.
        UpSlideLog.logDebug("DisplayEventProcessor", "handleDisplayFocusChange >> update ui, focusDisplayId: " + this.displayUtils.getFocusedDisplayId() + ", rotation: " + this.displayUtils.getFocusedRotation());
        this.ui.onDisplayChanged2(this.displayUtils.getFocusedRotation(), true);
    }

    /**
     * Same scheduling as onFocusChange, but the event carries the new rotation for displayId.
     */
    public void onRotationChange(int displayId, int rotation) {
        UpSlideLog.logDebug("DisplayEventProcessor", "onRotationChange >> displayId: " + displayId + ", rotation: " + rotation);
        synchronized (this.events) {
            DisplayEvent event = DisplayEvent.obtainRotationEvent(displayId, rotation);
            this.events.add(event);
            Message message = this.handler.obtainMessage();
            message.what = MSG_DISPLAY_ROTATION_CHANGE;
            message.obj = event;
            this.handler.sendMessageDelayed(message, 50L);
        }
    }

    /**
     * Handles a burst started by a rotation change; unlike handleFocusChange it takes the newest
     * focus event regardless of timestamp and chooses between a full display change and a
     * rotation-only update for the UI.
     */
    private void handleRotationChange(DisplayEvent eventData) {
        DisplayEvent secondRotationEvent = null;
        DisplayEvent primaryRotationEvent = null;
        int focusDisplayId = this.displayUtils.getFocusedDisplayId();
        UpSlideLog.logDebug("DisplayEventProcessor", "handleRotationChange >> eventData: " + eventData);
        // The triggering rotation is stored at once, before the scan; a newer rotation for the
        // same display found in the list overwrites it later.
        this.displayUtils.updateScreenRotation2(eventData.displayId, eventData.rotation);
        boolean foundPrimaryRotation = false;
        boolean foundSecondRotation = false;
        boolean foundFocusEvent = false;
        synchronized (this.events) {
            this.dumpEvents();
            this.handler.removeMessages(MSG_DISPLAY_FOCUS_CHANGE);
            this.handler.removeMessages(MSG_DISPLAY_ROTATION_CHANGE);

            for (int idx = this.events.size() - 1; idx >= 0; --idx) {
                DisplayEvent event = (DisplayEvent) this.events.get(idx);
                if (foundFocusEvent == false && event.type == 0) {
                    focusDisplayId = event.displayId;
                    this.logEvent("handleRotationChange >> found focus change event >> focusDisplayId: " + focusDisplayId);
                    foundFocusEvent = true;
                } else if (foundPrimaryRotation == false && event.type == 1 && event.displayId == 0) {
                    this.logEvent("handleRotationChange >> found primary display rotate event >> event: " + event);
                    // Copied into a fresh, unpooled event because the pooled one is recycled
                    // inside the lock, before the values are applied below.
                    primaryRotationEvent = new DisplayEvent(event.type, event.displayId, event.rotation);
                    foundPrimaryRotation = true;
                } else if (foundSecondRotation == false && event.type == 1 && event.displayId == 4096) {
                    this.logEvent("handleRotationChange >> found second display rotate event >> event: " + event);
                    secondRotationEvent = new DisplayEvent(event.type, event.displayId, event.rotation);
                    foundSecondRotation = true;
                }
            }

            Iterator iterator = this.events.iterator();

            while (iterator.hasNext()) {
                DisplayEvent displayEvent = (DisplayEvent) iterator.next();
                displayEvent.recycle();
            }

            this.events.clear();
        }

        UpSlideLog.logDebug("DisplayEventProcessor", "handleRotationChange >> foundFocusEvent: " + foundFocusEvent);
        // With a focus change in the batch, focus and rotations are applied and the UI gets
        // onDisplayChanged2 with false, the flag handleFocusChange passes as true.
        if (foundFocusEvent) {
            this.logEvent("handleRotationChange >> found focus change event. update focus display and screen rotation");
            this.displayUtils.setFocusedDisplayId(focusDisplayId);
            if (foundPrimaryRotation && null != primaryRotationEvent) {
                this.displayUtils.updateScreenRotation2(primaryRotationEvent.displayId, primaryRotationEvent.rotation);
            }

            if (foundSecondRotation && null != secondRotationEvent) {
                this.displayUtils.updateScreenRotation2(secondRotationEvent.displayId, secondRotationEvent.rotation);
            }

            UpSlideLog.logDebug("DisplayEventProcessor", "handleRotationChange >> found focus change event, update ui - focusDisplayId: " + this.displayUtils.getFocusedDisplayId() + ", rotation: " + this.displayUtils.getFocusedRotation());
            this.ui.onDisplayChanged2(this.displayUtils.getFocusedRotation(), false);
        } else {
            if (foundPrimaryRotation && null != primaryRotationEvent) {
                this.displayUtils.updateScreenRotation2(primaryRotationEvent.displayId, primaryRotationEvent.rotation);
            }

            if (foundSecondRotation && null != secondRotationEvent) {
                this.displayUtils.updateScreenRotation2(secondRotationEvent.displayId, secondRotationEvent.rotation);
            }

            // Without a focus change the UI is told only if the focused display's own rotation was
            // in the batch; for example, focus on 4096 with only a display 0 rotation queued
            // updates stored state but notifies nothing.
            if (this.displayUtils.getFocusedDisplayId() == 0 && foundPrimaryRotation || this.displayUtils.getFocusedDisplayId() == 4096 && foundSecondRotation) {
                UpSlideLog.logInfo("DisplayEventProcessor", "handleRotationChange >> not found focus change event. update ui focusDisplayId: " + this.displayUtils.getFocusedDisplayId() + ", rotation: " + this.displayUtils.getFocusedRotation());
                this.ui.onDisplayRotationChanged(this.displayUtils.getFocusedDisplayId(), this.displayUtils.getFocusedRotation());
            }
        }

    }

    /**
     * Logs every pending event; both callers hold the events lock while it iterates.
     */
    private void dumpEvents() {
        UpSlideLog.logInfo("DisplayEventProcessor", "===============dumpEvents begin========================");
        Iterator iterator = this.events.iterator();

        while (iterator.hasNext()) {
            DisplayEvent event = (DisplayEvent) iterator.next();
            UpSlideLog.logInfo("DisplayEventProcessor", "event >> " + event);
        }

        UpSlideLog.logInfo("DisplayEventProcessor", "===============dumpEvents end========================");
    }

    private void logEvent(String message) {
        UpSlideLog.logInfo("DisplayEventProcessor", message);
    }

    /**
     * One queued notification; type 0 is a focus change and 1 a rotation, as toString labels them.
     * Instances come from a shared pool and return to it on recycle.
     */
    static class DisplayEvent {
        int type;
        int displayId;
        int rotation;
        /**
         * Wall-clock creation time, compared by handleFocusChange against the triggering event.
         */
        long timestamp;
        /**
         * Thread-safe pool that keeps up to three released events; releases beyond that are not
         * kept.
         */
        static final Pools.Pool<DisplayEvent> POOL = new Pools.SynchronizedPool(3);

        /**
         * Focus-event constructor; rotation defaults to 0.
         */
        public DisplayEvent(int type, int displayId) {
            this(type, displayId, 0);
        }

        public DisplayEvent(int type, int displayId, int rotation) {
            this.type = type;
            this.displayId = displayId;
            this.rotation = rotation;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Once recycled, the instance may be handed out again by the obtain methods, so callers
         * must drop their reference.
         */
        public void recycle() {
            POOL.release(this);
        }

        /**
         * Reuses a pooled instance when one is available, overwriting type, id and timestamp;
         * rotation keeps the reused instance's old value, which the handlers read only from type-1
         * events.
         */
        static DisplayEvent obtainFocusEvent(int displayId) {
            DisplayEvent event = POOL.acquire();
            if (event == null) {
                event = new DisplayEvent(0, displayId);
            } else {
                event.type = 0;
                event.displayId = displayId;
                event.timestamp = System.currentTimeMillis();
            }

            return event;
        }

        /**
         * Like obtainFocusEvent, but sets type 1 and the rotation as well.
         */
        static DisplayEvent obtainRotationEvent(int displayId, int rotation) {
            DisplayEvent event = POOL.acquire();
            if (event == null) {
                event = new DisplayEvent(1, displayId, rotation);
            } else {
                event.type = 1;
                event.displayId = displayId;
                event.rotation = rotation;
                event.timestamp = System.currentTimeMillis();
            }

            return event;
        }

        /**
         * Any type other than 0 prints as rotation.
         */
        public String toString() {
            return "Event @" + Objects.hashCode(this) +
                    " {" +
                    "type=" + (this.type == 0 ? "focus" : "rotation") +
                    ", displayId=" + this.displayId +
                    ", rotation=" + this.rotation +
                    ", timestamp=" + this.timestamp +
                    '}';
        }
    }
}
