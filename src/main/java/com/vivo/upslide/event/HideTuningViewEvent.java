/*
 * Bus event whose private visibility int is set by the constructor and can only be read through
 * getVisibility.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class HideTuningViewEvent extends EventBus.Event {

    private int visibility;

    public int getVisibility() {
        return visibility;
    }

    public HideTuningViewEvent(int visibility) {
        this.visibility = visibility;
    }
}
