/*
 * Bus event carrying the new rotation value as a plain int.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class RotationChangedEvent extends EventBus.Event {
    public int rotation;

    public RotationChangedEvent(int rotation) {
        this.rotation = rotation;
    }
}
