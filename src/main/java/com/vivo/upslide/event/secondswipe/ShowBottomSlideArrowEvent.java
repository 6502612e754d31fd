/*
 * EventBus event carrying two ints fixed at construction, a gesture-bar edge and an arrow
 * position, exposed as public fields.
 */
package com.vivo.upslide.event.secondswipe;

import com.vivo.upslide.recents.events.EventBus;

public class ShowBottomSlideArrowEvent extends EventBus.Event {
    public ShowBottomSlideArrowEvent(int gestureBarEdge, int arrowPosition) {
        this.gestureBarEdge = gestureBarEdge;
        this.arrowPosition = arrowPosition;
    }

    public int gestureBarEdge;
    public int arrowPosition;
}
