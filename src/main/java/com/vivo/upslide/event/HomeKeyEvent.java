/*
 * Bus event with no fields; receivers act on its type alone.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class HomeKeyEvent extends EventBus.Event {
    public HomeKeyEvent() {
    }
}
