/*
 * Records the conditions under which the Recents activity was started: screen rotation, target
 * stack size, split-screen task ids, the gesture that opened it, a first-task snapshot, and two
 * nested holders for system flags and stack info. reset() puts it into the "stopped, nothing
 * known" state, and copyFrom duplicates another instance. The two nested objects are always
 * non-null after the constructor, reset or copyFrom, so callers can read through them directly.
 */
package com.vivo.upslide.recents;

import android.view.Surface;

import com.vivo.upslide.recents.model.ThumbnailData;

/**
 * 记录Recents Activity启动时的一些状态
 */
public class VivoRecentsActivityLaunchState {

    public int screenOrientationWhenLaunch; //屏幕方向，取Surface.ROTATION_0，ROTATION_90...
    /**
     * Width and height of the target stack; reset sets both to -1.
     */
    public int targetStackWidth;
    public int targetStackHeight;
    public boolean hasDockedTaskWhenLaunch; //启动Recents时是否存在分屏
    public int dockedStackLastTaskId;
    public int fullscreenStackLastTaskId;
    /**
     * reset sets this to true, so a reset state reads as a stopped activity.
     */
    public boolean isRecentsActivityStopped;
    /**
     * Shared by reference in copyFrom, so two states can point at the same snapshot object.
     */
    public ThumbnailData firstTaskSnapshot;
    public boolean launchedWithGesture;
    public boolean verticalGesture;
    public SystemState systemState;
    public SystemStackInfo systemStackInfo;
    public boolean primaryDisplay;
    public boolean requestedOrientation; //App是否请求了requestedOrientation
    public boolean showInHome;
    public boolean currentAppBlacklisted; //当前最上层应用是否是黑名单
    public boolean hasDualPane; //是否双屏并排显示

    /**
     * Only allocates the nested holders. The primitives take Java defaults (0 and false), which
     * differ from reset(): for example isRecentsActivityStopped and primaryDisplay are false here
     * but true after reset, and the size and ids are 0 rather than -1. Call reset() when the reset
     * values are required.
     */
    public VivoRecentsActivityLaunchState() {
        systemState = new SystemState();
        systemStackInfo = new SystemStackInfo();
    }

    /**
     * Replaces the nested holders with new instances instead of clearing them in place, so any
     * reference to the old systemState or systemStackInfo taken earlier keeps the old values.
     */
    public void reset() {
        screenOrientationWhenLaunch = Surface.ROTATION_0;
        targetStackWidth = -1;
        targetStackHeight = -1;
        hasDockedTaskWhenLaunch = false;
        dockedStackLastTaskId = -1;
        fullscreenStackLastTaskId = -1;
        isRecentsActivityStopped = true;
        firstTaskSnapshot = null;
        launchedWithGesture = false;
        verticalGesture = false;

        systemState = new SystemState();
        systemStackInfo = new SystemStackInfo();
        primaryDisplay = true;
        requestedOrientation = false;
        showInHome = false;
        currentAppBlacklisted = false;
        hasDualPane = false;
    }

    /**
     * A null argument resets. Otherwise primitives are copied and the two nested holders are
     * filled in place through their own copyFrom. That copy does not include
     * SystemState.fromUpSlide, which stays at this object's value. A null nested holder in the
     * source resets the matching holder here.
     */
    public void copyFrom(VivoRecentsActivityLaunchState state) {
        if (state == null) {
            reset();
            return;
        }
        screenOrientationWhenLaunch = state.screenOrientationWhenLaunch;
        targetStackWidth = state.targetStackWidth;
        targetStackHeight = state.targetStackHeight;
        hasDockedTaskWhenLaunch = state.hasDockedTaskWhenLaunch;
        dockedStackLastTaskId = state.dockedStackLastTaskId;
        fullscreenStackLastTaskId = state.fullscreenStackLastTaskId;
        isRecentsActivityStopped = state.isRecentsActivityStopped;
        firstTaskSnapshot = state.firstTaskSnapshot;
        launchedWithGesture = state.launchedWithGesture;
        verticalGesture = state.verticalGesture;
        systemState.copyFrom(state.systemState);
        systemStackInfo.copyFrom(state.systemStackInfo);
        primaryDisplay = state.primaryDisplay;
        requestedOrientation = state.requestedOrientation;
        showInHome = state.showInHome;
        currentAppBlacklisted = state.currentAppBlacklisted;
        hasDualPane = state.hasDualPane;
    }

    @Override
    public String toString() {
        return "VivoRecentsActivityLaunchState{" +
                "screenOrientationWhenLaunch=" + screenOrientationWhenLaunch +
                ", targetStackWidth=" + targetStackWidth +
                ", targetStackHeight=" + targetStackHeight +
                ", hasDockedTaskWhenLaunch=" + hasDockedTaskWhenLaunch +
                ", dockedStackLastTaskId=" + dockedStackLastTaskId +
                ", fullscreenStackLastTaskId=" + fullscreenStackLastTaskId +
                ", isRecentsActivityStopped=" + isRecentsActivityStopped +
                ", firstTaskSnapshot=" + firstTaskSnapshot +
                ", launchedWithGesture=" + launchedWithGesture +
                ", verticalGesture=" + verticalGesture +
                ", systemState=" + systemState +
                ", systemStackInfo=" + systemStackInfo +
                ", primaryDisplay=" + primaryDisplay +
                ", requestedOrientation=" + requestedOrientation +
                ", showInHome=" + showInHome +
                ", currentAppBlacklisted=" + currentAppBlacklisted +
                '}';
    }
}
