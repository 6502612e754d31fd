/*
 * Bus event with a launcher visibility flag, a component and a fromLauncher flag. The
 * constructor's third argument, localLauncher, is the value stored in fromLauncher.
 */
package com.vivo.upslide.event;

import android.content.ComponentName;

import com.vivo.upslide.recents.events.EventBus;

public class LauncherAppEvent extends EventBus.Event {

    public boolean launcherVisible;
    public ComponentName component;
    public boolean fromLauncher;

    public LauncherAppEvent(boolean launcherVisible, ComponentName component, boolean localLauncher) {
        this.launcherVisible = launcherVisible;
        this.component = component;
        this.fromLauncher = localLauncher;
    }
}
