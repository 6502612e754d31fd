/*
 * Bus event for a launch from the keyguard. The constructor sets launchType and options and clears
 * handled, while intent stays null until it is assigned directly.
 */
package com.vivo.upslide.event;

import android.content.Intent;
import android.os.Bundle;

import com.vivo.upslide.recents.events.EventBus;

public class LaunchFromKeyguardEvent extends EventBus.Event {
    public Intent intent;
    public int launchType;
    public Bundle options;
    public boolean handled;

    public LaunchFromKeyguardEvent(int launchType, Bundle options) {
        this.launchType = launchType;
        this.options = options;
        this.handled = false;
    }
}
