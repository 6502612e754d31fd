package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.Task;

/**
 * A task was removed from the icon recents strip of the panel.
 */
public class TaskRemovedInIconRecentsEvent extends EventBus.Event {
    public final Task task;

    public TaskRemovedInIconRecentsEvent(Task task) {
        this.task = task;
    }
}
