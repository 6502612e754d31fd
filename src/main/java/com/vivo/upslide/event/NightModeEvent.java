/*
 * Bus event carrying the night-mode state as a single enabled flag.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class NightModeEvent extends EventBus.Event {
    public boolean enabled;

    public NightModeEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
