package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.Task;

/**
 * A card swiped up far enough removes its task.
 */
public class TaskMoveUpEnoughEvent extends EventBus.Event {
    public final Task task;

    public TaskMoveUpEnoughEvent(Task task) {
        this.task = task;
    }
}
