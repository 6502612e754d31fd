package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.ThumbnailData;

/**
 * The system took a new snapshot of a task.
 */
public class TaskSnapshotChangedEvent extends EventBus.Event {
    public final int taskId;
    public final ThumbnailData snapshot;

    public TaskSnapshotChangedEvent(int taskId, ThumbnailData snapshot) {
        this.taskId = taskId;
        this.snapshot = snapshot;
    }
}
