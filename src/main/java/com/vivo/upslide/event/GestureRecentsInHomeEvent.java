/*
 * Bus event carrying two independent flags, enter and toStackLayout, both taken from the
 * constructor in that order.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class GestureRecentsInHomeEvent extends EventBus.Event {

    public boolean enter;

    public boolean toStackLayout;

    public GestureRecentsInHomeEvent(boolean enter, boolean toStackLayout) {
        this.enter = enter;
        this.toStackLayout = toStackLayout;
    }
}
