package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.Task;

/**
 * A card pulled down far enough (or its whitelist button tapped) locks or unlocks its task.
 * Only the pull-down gesture counts for the gesture tip: the button tap arrives as cancelled.
 */
public class TaskMoveDownEnoughEvent extends EventBus.Event {
    public final Task task;
    public final boolean cancelled;

    public TaskMoveDownEnoughEvent(Task task, boolean byGesture) {
        this.task = task;
        this.cancelled = !byGesture;
    }
}
