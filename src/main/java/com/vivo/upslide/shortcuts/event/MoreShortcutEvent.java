/*
 * EventBus event carrying a visibility flag for the more-shortcuts entry.
 */
package com.vivo.upslide.shortcuts.event;

import com.vivo.upslide.recents.events.EventBus;

public class MoreShortcutEvent extends EventBus.Event {
    public final boolean visible;

    public MoreShortcutEvent(boolean visible) {
        this.visible = visible;
    }
}
