package com.vivo.upslide.recents.events;

/**
 * Asks to enter or leave split screen; action names the reason (e.g. "reas_rct" from recents).
 */
public class LaunchSplitScreenEvent extends EventBus.Event {
    public final String action;

    public LaunchSplitScreenEvent(String action) {
        this.action = action;
    }
}
