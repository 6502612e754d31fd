/*
 * Bus event carrying whether up-slide is shown, as a single flag.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class UpSlideStateEvent extends EventBus.Event {
    public boolean shown;

    public UpSlideStateEvent(boolean shown) {
        this.shown = shown;
    }
}
