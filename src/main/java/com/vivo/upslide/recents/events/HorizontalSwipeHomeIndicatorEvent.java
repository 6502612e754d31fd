package com.vivo.upslide.recents.events;

/**
 * A horizontal swipe on the home indicator while recents shows; leftSwipe gives its direction.
 */
public class HorizontalSwipeHomeIndicatorEvent extends EventBus.Event {
    public final boolean leftSwipe;

    public HorizontalSwipeHomeIndicatorEvent(boolean leftSwipe) {
        this.leftSwipe = leftSwipe;
    }
}
