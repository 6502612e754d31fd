/*
 * Mutable record of how recents was launched (entry point, gesture, target task and visible
 * counts), plus a nested vendor state that is reset and copied along with it. reset returns every
 * field to its empty value, with launchedToTaskId at -1 rather than 0. copyFrom mirrors another
 * record field by field, or resets when given null.
 */
package com.vivo.upslide.recents;

public class RecentsLaunchState {
    public boolean launchedWithAltTab;
    public boolean launchedFromApp;
    public boolean launchedFromHome;
    public boolean launchedViaDragGesture;
    public boolean launchedViaDockGesture;
    public int launchedToTaskId;
    public int launchedNumVisibleTasks;
    public int launchedNumVisibleThumbnails;

    /**
     * Never reassigned here. copyFrom copies into this nested instance, so a reference taken to
     * it, like the one RecentsActivity keeps, stays tied to this record.
     */
    public VivoRecentsActivityLaunchState vivoLaunchState
            = new VivoRecentsActivityLaunchState();

    public void reset() {
        launchedWithAltTab = false;
        launchedFromApp = false;
        launchedFromHome = false;
        launchedViaDragGesture = false;
        launchedViaDockGesture = false;
        launchedToTaskId = -1;
        launchedNumVisibleTasks = 0;
        launchedNumVisibleThumbnails = 0;

        vivoLaunchState.reset();
    }

    /**
     * The nested state is copied through its own copyFrom rather than by sharing the other
     * record's object.
     */
    public void copyFrom(RecentsLaunchState launchState) {
        if (launchState == null) {
            reset();
        } else {
            launchedWithAltTab = launchState.launchedWithAltTab;
            launchedFromApp = launchState.launchedFromApp;
            launchedFromHome = launchState.launchedFromHome;
            launchedViaDragGesture = launchState.launchedViaDragGesture;
            launchedViaDockGesture = launchState.launchedViaDockGesture;
            launchedToTaskId = launchState.launchedToTaskId;
            launchedNumVisibleTasks = launchState.launchedNumVisibleTasks;
            launchedNumVisibleThumbnails = launchState.launchedNumVisibleThumbnails;

            vivoLaunchState.copyFrom(launchState.vivoLaunchState);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("RecentsActivityLaunchState{")
                .append("launchedWithAltTab=").append(launchedWithAltTab)
                .append(", launchedFromApp=").append(launchedFromApp)
                .append(", launchedFromHome=").append(launchedFromHome)
                .append(", launchedViaDragGesture=").append(launchedViaDragGesture)
                .append(", launchedViaDockGesture=").append(launchedViaDockGesture)
                .append(", launchedToTaskId=").append(launchedToTaskId)
                .append(", launchedNumVisibleTasks=").append(launchedNumVisibleTasks)
                .append(", launchedNumVisibleThumbnails=").append(launchedNumVisibleThumbnails)
                .append(", vivoLaunchState=").append(vivoLaunchState)
                .append('}').toString();
    }
}
