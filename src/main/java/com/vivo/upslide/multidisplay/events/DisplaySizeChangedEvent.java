/*
 * EventBus event with no fields, so only its type is delivered.
 */
package com.vivo.upslide.multidisplay.events;

import com.vivo.upslide.recents.events.EventBus;

public class DisplaySizeChangedEvent extends EventBus.Event {
}
