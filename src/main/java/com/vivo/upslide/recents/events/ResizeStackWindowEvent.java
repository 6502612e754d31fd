package com.vivo.upslide.recents.events;

/**
 * The recents stack window is resized.
 */
public class ResizeStackWindowEvent extends EventBus.Event {
}
