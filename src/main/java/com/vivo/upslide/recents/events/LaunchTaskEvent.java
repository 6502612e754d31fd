package com.vivo.upslide.recents.events;

import com.vivo.upslide.recents.model.Task;

/**
 * Launches a task from recents. launchType: 1 = a gesture to another task, 2 = a tap on a card,
 * 3 = multi-window. lastExitX and lastExitY are handed to the launch animation as its
 * strict-priority flag and clip ratio.
 */
public class LaunchTaskEvent extends EventBus.Event {
    public final Task task;
    public int launchType;
    public boolean fromGesture;
    public int velocity;
    public int targetWindowingMode;
    public Runnable finishedCallback;
    public Runnable postLaunchRunnable;
    public boolean lastExitX;
    public float lastExitY;

    public LaunchTaskEvent(Task task) {
        this.task = task;
    }
}
