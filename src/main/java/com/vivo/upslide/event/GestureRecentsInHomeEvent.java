package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class GestureRecentsInHomeEvent extends EventBus.Event {

    public boolean inHome;

    public boolean animated;

    /**
     * Both flags have no defaults and are always given at construction.
     */
    public GestureRecentsInHomeEvent(boolean inHome, boolean animated) {
        this.inHome = inHome;
        this.animated = animated;
    }
}
