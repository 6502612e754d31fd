package com.vivo.upslide.recents.events;

/**
 * Sent when the recents stack has emptied in multi-window mode; carries the display rotation the
 * recents view lays itself out for.
 */
public class EmptyRecentEvent extends EventBus.Event {
    public final int rotation;

    public EmptyRecentEvent(int rotation) {
        this.rotation = rotation;
    }
}
