/*
 * Bus event holding a type code plus the alpha, scale and duration that the constructor chooses
 * from it.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class OnRecentsToHomeEvents extends EventBus.Event {
    public int type;

    public float alpha;

    public float scale;

    public int duration;

    /**
     * The no-argument form uses type -1 and the same values as the default case: alpha 0, scale
     * 0.9 and duration 250.
     */
    public OnRecentsToHomeEvents() {
        this.type = -1;
        this.alpha = 0.0f;
        this.scale = 0.9f;
        this.duration = 250;
    }

    public OnRecentsToHomeEvents(int type) {
        this.type = type;
        // Types 0 to 3 pick fixed presets, and any other code gets the defaults. For example, type
        // 3 yields alpha 0, scale 0.85 and duration 520.
        switch (type) {
            case 0:
                alpha = 0.99f;
                scale = 1.0f;
                duration = 250;
                break;
            case 1:
                alpha = 0.0f;
                scale = 1.2f;
                duration = 250;
                break;
            case 2:
                alpha = 0.99f;
                scale = 0.85f;
                duration = 350;
                break;
            case 3:
                alpha = 0.0f;
                scale = 0.85f;
                duration = 520;
                break;
            default:
                alpha = 0.0f;
                scale = 0.9f;
                duration = 250;
                break;
        }
    }
}
