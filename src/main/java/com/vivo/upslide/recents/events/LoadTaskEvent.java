package com.vivo.upslide.recents.events;

/**
 * Asks the stack to load the data of the task recents was launched over.
 */
public class LoadTaskEvent extends EventBus.Event {
}
