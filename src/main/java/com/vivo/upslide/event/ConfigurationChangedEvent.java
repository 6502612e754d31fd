/*
 * Bus event wrapping an Android Configuration, which is kept by reference as passed rather than
 * copied.
 */
package com.vivo.upslide.event;

import android.content.res.Configuration;

import com.vivo.upslide.recents.events.EventBus;

public class ConfigurationChangedEvent extends EventBus.Event {
    public Configuration configuration;

    public ConfigurationChangedEvent(Configuration configuration) {
        this.configuration = configuration;
    }
}
