/*
 * Bus event carrying the launcher's visibility as a single boolean flag.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class LauncherVisibilityEvent extends EventBus.Event {
    public boolean visible;

    public LauncherVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
