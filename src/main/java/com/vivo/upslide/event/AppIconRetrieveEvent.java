/*
 * Bus event that carries a component and a fromRecents flag, together with a callback whose
 * onIconRetrieved takes a Bitmap, so a receiver can reply with the icon.
 */
package com.vivo.upslide.event;

import android.content.ComponentName;
import android.graphics.Bitmap;

import com.vivo.upslide.recents.events.EventBus;

public class AppIconRetrieveEvent extends EventBus.Event {
    public boolean fromRecents;
    public ComponentName component;
    public IconCallback callback;

    public AppIconRetrieveEvent(boolean fromRecents, ComponentName component, IconCallback callback) {
        this.fromRecents = fromRecents;
        this.component = component;
        this.callback = callback;
    }

    public interface IconCallback {
        void onIconRetrieved(Bitmap icon);
    }
}
