/*
 * Bus event whose withAnim flag starts false; only a direct field assignment changes it.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class DismissRecentsWithAnimEvent extends EventBus.Event {
    public boolean withAnim = false;

    public DismissRecentsWithAnimEvent() {
    }
}
