/*
 * EventBus event reporting a change to one shortcut setting, identified by settingId, with its
 * enabled and expanded state. The fields are public and mutable.
 */
package com.vivo.upslide.shortcuts.event;

import com.vivo.upslide.recents.events.EventBus;

public class ShortCutSettingChangedEvent extends EventBus.Event {
    public int settingId;
    public boolean enabled;
    public boolean expanded;

    public ShortCutSettingChangedEvent(int settingId, boolean enabled, boolean expanded) {
        this.settingId = settingId;
        this.enabled = enabled;
        this.expanded = expanded;
    }
}
