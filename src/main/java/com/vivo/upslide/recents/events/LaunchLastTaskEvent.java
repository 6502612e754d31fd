package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.Task;

/**
 * Launches the task the user came from.
 */
public class LaunchLastTaskEvent extends EventBus.Event {
    public final Task task;

    public LaunchLastTaskEvent(Task task) {
        this.task = task;
    }
}
