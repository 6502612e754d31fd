/*
 * EventBus event carrying one final visibility flag, set at construction.
 */
package com.vivo.upslide.multidisplay.events;

import com.vivo.upslide.recents.events.EventBus;

public class DisplayUpdateEvent extends EventBus.Event {
    public final boolean visible;

    public DisplayUpdateEvent(boolean visible) {
        this.visible = visible;
    }
}
