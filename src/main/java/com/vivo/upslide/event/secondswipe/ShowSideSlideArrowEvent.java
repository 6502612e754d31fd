/*
 * EventBus event whose public edge and x/y fields are set after creation.
 */
package com.vivo.upslide.event.secondswipe;

import com.vivo.upslide.recents.events.EventBus;

public class ShowSideSlideArrowEvent extends EventBus.Event {
    public int gestureBarEdge;
    public float x;
    public float y;
}
