/*
 * Bus event that carries a component and a fromRecents flag, together with a callback whose
 * onPositionRetrieved takes a Rect, so a receiver can reply with an icon position.
 */
package com.vivo.upslide.event;

import android.content.ComponentName;
import android.graphics.Rect;

import com.vivo.upslide.recents.events.EventBus;

public class AppIconPositionRetrieveEvent extends EventBus.Event {
    public boolean fromRecents;
    public ComponentName component;
    public PositionCallback callback;

    public AppIconPositionRetrieveEvent(boolean fromRecents, ComponentName component, PositionCallback callback) {
        this.fromRecents = fromRecents;
        this.component = component;
        this.callback = callback;
    }

    public interface PositionCallback {
        void onPositionRetrieved(Rect position);
    }
}
