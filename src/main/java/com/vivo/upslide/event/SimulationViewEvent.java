/*
 * Bus event pairing a visibility flag with the View it concerns, which is held by reference.
 */
package com.vivo.upslide.event;

import android.view.View;

import com.vivo.upslide.recents.events.EventBus;

public class SimulationViewEvent extends EventBus.Event {
    public boolean visible;
    public View view;

    public SimulationViewEvent(boolean visible, View view) {
        this.visible = visible;
        this.view = view;
    }
}
