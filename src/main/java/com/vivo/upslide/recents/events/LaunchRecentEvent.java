package com.vivo.upslide.recents.events;

/**
 * Recents starts (launch true) or stops showing.
 */
public class LaunchRecentEvent extends EventBus.Event {
    public final boolean launch;

    public LaunchRecentEvent(boolean launch) {
        this.launch = launch;
    }
}
