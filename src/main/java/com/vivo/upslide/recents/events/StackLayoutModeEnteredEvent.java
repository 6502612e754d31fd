package com.vivo.upslide.recents.events;

/**
 * The card stack has entered its stack layout mode.
 */
public class StackLayoutModeEnteredEvent extends EventBus.Event {
}
