/*
 * Holds a mutable snapshot of window-stack state: the top package and user id of the primary
 * stack, whether the home, multi-window launcher and freeform stacks are visible, and the last
 * task id of the fullscreen stack. Values are set field by field by callers. copyFrom and reset
 * keep it consistent with a freshly built instance, because a null source falls back to the same
 * defaults the initializers give.
 */
package com.vivo.upslide.recents;

/**
 * systemui中关于分屏和平行视界模式的stack信息
 */
public class SystemStackInfo {
    public String primaryStackTopPkg = null; //主stack的最顶层应用pkg
    public int primaryStackUserId = -1; //主stack的最顶层应用的userId

    public boolean isHomeStackVisible = true; //home stack是否可见
    public boolean isMultiWndLauncherVisible = false; //multi wnd launcher stack是否可见

    public int fullscreenStackLastTaskId = -1; //全屏stack最后一个taskId
    public boolean isFreeFormStackVisible = false; //freeform stack是否可见


    /**
     * Copies all six fields; passing null resets instead, so callers need no null check. The
     * package String reference is shared, not duplicated.
     */
    public void copyFrom(SystemStackInfo other) {
        if (other == null) {
            reset();
            return;
        }
        primaryStackTopPkg = other.primaryStackTopPkg;
        primaryStackUserId = other.primaryStackUserId;

        isHomeStackVisible = other.isHomeStackVisible;
        isMultiWndLauncherVisible = other.isMultiWndLauncherVisible;

        fullscreenStackLastTaskId = other.fullscreenStackLastTaskId;
        isFreeFormStackVisible = other.isFreeFormStackVisible;
    }

    /**
     * Repeats the field initializer values, so after reset() the object equals a newly constructed
     * one: home stack visible (true), other stacks not visible, both ids -1.
     */
    public void reset() {
        primaryStackTopPkg = null;
        primaryStackUserId = -1;

        isHomeStackVisible = true;
        isMultiWndLauncherVisible = false;

        fullscreenStackLastTaskId = -1;
        isFreeFormStackVisible = false;
    }

    @Override
    public String toString() {
        return "SystemStackInfo{" +
                "primaryStackTopPkg='" + primaryStackTopPkg + '\'' +
                ", primaryStackUserId=" + primaryStackUserId +

                ", isHomeStackVisible=" + isHomeStackVisible +
                ", isMultiWndLauncherVisible=" + isMultiWndLauncherVisible +

                ", fullscreenStackLastTaskId=" + fullscreenStackLastTaskId +
                ", isFreeFormStackVisible=" + isFreeFormStackVisible +
                '}';
    }
}
