package com.vivo.upslide.recents.events;

/**
 * The clear-all animation has finished.
 */
public class SpeedUpAnimationFinishedEvent extends EventBus.Event {
}
