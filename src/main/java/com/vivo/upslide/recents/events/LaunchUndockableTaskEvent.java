package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.Task;

/**
 * A task that can not be docked is launched while docked; pendingAction runs once the notice is
 * done.
 */
public class LaunchUndockableTaskEvent extends EventBus.Event {
    public final Task task;
    public final Runnable pendingAction;

    public LaunchUndockableTaskEvent(Task task, Runnable pendingAction) {
        this.task = task;
        this.pendingAction = pendingAction;
    }
}
