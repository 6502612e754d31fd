/*
 * EventBus event carrying a display id and a rotation.
 */
package com.vivo.upslide.multidisplay.events;

import com.vivo.upslide.recents.events.EventBus;

public class ChangeDisplayEvent extends EventBus.Event {
    public int displayId;
    public int rotation;
}
