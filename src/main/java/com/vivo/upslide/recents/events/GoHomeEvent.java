package com.vivo.upslide.recents.events;

/**
 * Asks recents to go home. emptyRecents tells that the stack has no task left.
 */
public class GoHomeEvent extends EventBus.Event {
    public boolean emptyRecents;
    public boolean isGoogleTest;
    public boolean launchedFromHome;
    public Runnable callback;

    public GoHomeEvent() {
    }

    public GoHomeEvent(boolean emptyRecents) {
        this.emptyRecents = emptyRecents;
    }
}
