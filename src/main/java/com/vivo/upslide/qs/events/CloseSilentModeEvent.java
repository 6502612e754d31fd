package com.vivo.upslide.qs.events;

import com.vivo.upslide.recents.events.EventBus;

/**
 * Asks the silent-mode tile to restore the ringer mode it saved.
 */
public class CloseSilentModeEvent extends EventBus.Event {
}
