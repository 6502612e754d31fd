package com.vivo.upslide.event.secondswipe;

import com.vivo.upslide.recents.events.EventBus;

public class ShowBottomSlideArrowEvent extends EventBus.Event {
    /**
     * Fields are public and mutable; receivers read them directly.
     */
    public ShowBottomSlideArrowEvent(int position, int size) {
        this.position = position;
        this.size = size;
    }

    public int position;
    public int size;
}
