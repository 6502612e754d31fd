/*
 * Bus event carrying one enabled flag, taken from the constructor argument.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class EnableOnKeyguardEvent extends EventBus.Event {
    public boolean enabled;

    public EnableOnKeyguardEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
