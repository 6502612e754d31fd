/*
 * Bus event with no fields; receivers act on its type alone.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class CollectDataEvent extends EventBus.Event {
    public CollectDataEvent() {
    }
}
