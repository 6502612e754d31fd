/*
 * Bus event carrying a vibration strength, taken from the constructor argument.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class VibrateEvent extends EventBus.Event {

    public int strength = 1;

    public VibrateEvent(int strength) {
        this.strength = strength;
    }
}
