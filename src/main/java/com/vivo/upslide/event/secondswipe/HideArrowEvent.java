/*
 * Event posted on the EventBus that carries no data beyond its own type.
 */
package com.vivo.upslide.event.secondswipe;

import com.vivo.upslide.recents.events.EventBus;

public class HideArrowEvent extends EventBus.Event {
}
