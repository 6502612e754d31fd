/*
 * Carries a single visibility flag as an event posted through EventBus.
 */
package com.vivo.upslide;

import com.vivo.upslide.recents.events.EventBus;

public class RecentsVisibilityChangedEvent extends EventBus.Event {
    public boolean visible;

    public RecentsVisibilityChangedEvent(boolean visible) {
        this.visible = visible;
    }
}
