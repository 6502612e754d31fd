/*
 * Bus event carrying whether the status bar is expanded, as a single flag.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class StatusBarStateEvent extends EventBus.Event {
    public boolean expanded;

    public StatusBarStateEvent(boolean expanded) {
        this.expanded = expanded;
    }
}
