package com.vivo.upslide.recents.model;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One recent task: its key, and the title, icon and thumbnail loaded for it by RecentsModel.
 */
public class Task {

    /** The views bound to a task hear of its data here. */
    public interface TaskCallbacks {
        void onTaskDataLoaded(Task task, ThumbnailData thumbnailData);

        void onTaskDataUnloaded();

        void onTaskInfoUpdated(Task task);
    }

    /** Identifies a task; used as a map key. */
    public static class TaskKey {
        public final int id;
        public final int windowingMode;
        public final Intent baseIntent;
        public final ComponentName sourceComponent;
        public final int userId;
        /** The speed-up whitelist's user type: the user id (999 for a clone app). */
        public final int type;
        public final ComponentName topActivity;
        /** Position in the stack, oldest first. */
        public int index;

        public TaskKey(int id, int windowingMode, Intent baseIntent,
                ComponentName sourceComponent, int userId, ComponentName topActivity) {
            this.id = id;
            this.windowingMode = windowingMode;
            this.baseIntent = baseIntent;
            this.sourceComponent = sourceComponent;
            this.userId = userId;
            this.type = userId;
            this.topActivity = topActivity;
        }

        public ComponentName getComponent() {
            return baseIntent.getComponent();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TaskKey)) {
                return false;
            }
            TaskKey other = (TaskKey) o;
            return id == other.id && windowingMode == other.windowingMode
                    && userId == other.userId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, windowingMode, userId);
        }

        @Override
        public String toString() {
            return "id=" + id + " user=" + userId + " component=" + getComponent();
        }
    }

    public TaskKey key;
    /** The task's affiliation group; tasks of one group are removed together. */
    public int affiliationTaskId;
    public String title;
    public Drawable icon;
    public ThumbnailData thumbnail;
    public ComponentName topActivity;
    public boolean isLocked;
    public boolean isLoaded;
    public boolean isDockable;
    public boolean isResizeable;
    public boolean supportsMultiWindow;
    public boolean isThumbnailCached;
    public boolean thumbnailRequested;
    public boolean blurWhenFirst;
    public boolean needsBlur;
    public boolean forceBlur;
    boolean available = true;

    private final ArrayList<TaskCallbacks> callbacks = new ArrayList<>();

    public Task(TaskKey key, int affiliationTaskId, String title) {
        this.key = key;
        this.affiliationTaskId = affiliationTaskId;
        this.title = title;
        this.topActivity = key.topActivity;
    }

    public void setCallback(TaskCallbacks cb) {
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    public void removeCallback(TaskCallbacks cb) {
        callbacks.remove(cb);
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onTaskInfoUpdated(this);
        }
    }

    /** False when the task's app is gone or disabled. */
    public boolean isAvailable() {
        return available;
    }

    public boolean hasThumbnail() {
        return thumbnail != null && thumbnail.thumbnail != null;
    }

    public Bitmap getThumbnailBitmap() {
        return thumbnail != null ? thumbnail.thumbnail : null;
    }

    /** Binds new data and tells the bound views. */
    public void notifyTaskDataLoaded(ThumbnailData thumbnailData, Drawable applicationIcon) {
        icon = applicationIcon;
        thumbnail = thumbnailData;
        isLoaded = true;
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onTaskDataLoaded(this, thumbnailData);
        }
    }

    public void notifyTaskDataUnloaded() {
        isLoaded = false;
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onTaskDataUnloaded();
        }
    }

    /** A newer snapshot of this task arrived. */
    public void updateSnapshot(ThumbnailData thumbnailData, Drawable applicationIcon) {
        if (thumbnailData != null) {
            thumbnailData.isUpdated = true;
        }
        notifyTaskDataLoaded(thumbnailData, applicationIcon);
    }

    /** Same affiliation group. */
    public boolean isRelatedTo(Task t) {
        return t != null && (key.id == t.key.id || affiliationTaskId == t.affiliationTaskId);
    }

    /** Same app of the same user. */
    public boolean isSameGroup(Task t) {
        return t != null && key.userId == t.key.userId
                && Objects.equals(packageOf(this), packageOf(t));
    }

    /** Another task of the same app and user, shown only once in lists. */
    public boolean isSimilarTo(Task t) {
        return isSameGroup(t);
    }

    public boolean isSimilar(Task t) {
        return isSimilarTo(t);
    }

    private static String packageOf(Task t) {
        ComponentName cn = t.key.getComponent();
        return cn != null ? cn.getPackageName() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Task && key.equals(((Task) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "[" + key + "] " + title;
    }
}
