package com.vivo.upslide.recents.model;

/**
 * A stack of recent tasks as RecentsModel preloads and loads it.
 */
public class TaskStack {

    /** How much of a stack RecentsModel.loadTasks loads. */
    public static class StackOptions {
        public int runningTaskId = -1;
        /** Tasks (from the front) whose title and icon load; 0 loads all. */
        public int visibleTaskCount;
        /** Tasks (from the front) whose thumbnail loads; 0 loads all. */
        public int visibleThumbnailCount;
        /** Tasks whose icon loads, for the icon strip; 0 leaves visibleTaskCount in charge. */
        public int numVisibleTasks;
        public int scrollToIndex = -1;
        public int loadTarget;
        /** Loaded data only warms the model's caches; tasks pick it up when they bind. */
        public boolean onlyLoadForCache;
        /** Only the running task's thumbnail is loaded (a preload while an app is paused). */
        public boolean onlyLoadPausedActivities;
        public boolean loadThumbnails = true;
        public boolean loadIcons = true;
    }

    private final StackSnapshot snapshot = new StackSnapshot();
    boolean loaded;

    /**
     * Called when the stack is built for a recents launch. Where recents came from is kept in the
     * launch state (RecentsLaunchState.launchedFromApp), which is what the views read.
     */
    public void prepareLaunch(boolean launchedFromApp, boolean forLaunch) {
    }

    public StackSnapshot getSnapshot() {
        return snapshot;
    }

    public StackSnapshot getStack() {
        return snapshot;
    }

    public StackSnapshot getTaskList() {
        return snapshot;
    }

    public Task findTask(int taskId) {
        return snapshot.findTaskWithId(taskId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasTasks() {
        return snapshot.getTaskCount() > 0;
    }

    public boolean isEmpty() {
        return !hasTasks();
    }
}
