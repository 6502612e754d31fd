/*
 * Bus event carrying the indicator's new visibility as a single boolean flag.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class IndicatorVisibilityChangedEvent extends EventBus.Event {
    public boolean visible;

    public IndicatorVisibilityChangedEvent(boolean visible) {
        this.visible = visible;
    }
}
