/*
 * Bus event carrying a single enabled flag for the fine-tuning night mode.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class FineTuningNightModeEvent extends EventBus.Event {
    public boolean enabled;

    public FineTuningNightModeEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
