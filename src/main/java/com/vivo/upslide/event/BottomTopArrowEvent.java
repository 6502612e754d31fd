/*
 * Bus event with no fields; its type alone is the message.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class BottomTopArrowEvent extends EventBus.Event {
    public BottomTopArrowEvent() {
    }
}
