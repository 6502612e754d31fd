/*
 * Bus event naming an indicator by key and index; AnimationHelper looks the item up by index
 * alone.
 */
package com.vivo.upslide.navigation.homeindicator;

import com.vivo.upslide.recents.events.EventBus;

public class IndicatorAnimationEvent extends EventBus.Event {

    public String key;
    public int index;

    public IndicatorAnimationEvent(String key, int index) {
        this.key = key;
        this.index = index;
    }

}
