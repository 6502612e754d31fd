/*
 * Bus event carrying the new child-mode state in a single enabled flag.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class ChildModeChangedEvent extends EventBus.Event {
    public boolean enabled;

    public ChildModeChangedEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
