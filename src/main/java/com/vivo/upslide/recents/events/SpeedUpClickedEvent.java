package com.vivo.upslide.recents.events;

/**
 * The clear-all button or broadcast asks to clear the unlocked tasks.
 */
public class SpeedUpClickedEvent extends EventBus.Event {
}
