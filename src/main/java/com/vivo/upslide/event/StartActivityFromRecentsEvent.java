/*
 * Bus event with no fields; its type alone is the message.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class StartActivityFromRecentsEvent extends EventBus.Event {
    public StartActivityFromRecentsEvent() {
    }
}
