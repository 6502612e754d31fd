package com.vivo.upslide.recents.model;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The tasks of a stack, oldest first: the last one is the front-most task. Right to left they run
 * the other way (frontFirst), as TaskStackLayoutAlgorithm and IconRecentsManager read them there.
 */
public class StackSnapshot {

    public interface Callbacks {
        void onStackTaskAdded(StackSnapshot stack, Task task);

        void onStackTaskRemoved(StackSnapshot stack, Task removedTask, Task newFrontMostTask,
                boolean fromUser);

        void onStackChanged(StackSnapshot stack);
    }

    private final ArrayList<Task> tasks = new ArrayList<>();
    private Callbacks callbacks;
    boolean frontFirst;

    public void setCallbacks(Callbacks cb) {
        callbacks = cb;
    }

    /** Replaces the tasks; their keys get their index in the stack. */
    void setTasks(List<Task> newTasks, boolean notify) {
        tasks.clear();
        tasks.addAll(newTasks);
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).key.index = i;
        }
        if (notify && callbacks != null) {
            callbacks.onStackChanged(this);
        }
    }

    public int getTaskCount() {
        return tasks.size();
    }

    /** A copy: callers may reorder or trim it. */
    public ArrayList<Task> getTasks() {
        return new ArrayList<>(tasks);
    }

    public List<Task> getAllTasks() {
        return getTasks();
    }

    public int indexOfTask(Task task) {
        return tasks.indexOf(task);
    }

    public Task findTaskWithId(int taskId) {
        for (Task t : tasks) {
            if (t.key.id == taskId) {
                return t;
            }
        }
        return null;
    }

    public Task getFrontMostTask(boolean includeFreeform) {
        for (int n = tasks.size(), i = 0; i < n; i++) {
            Task t = tasks.get(frontFirst ? i : n - 1 - i);
            if (includeFreeform || t.key.windowingMode != 5) {
                return t;
            }
        }
        return null;
    }

    public void removeTask(Task task, boolean animate, boolean fromUser) {
        if (tasks.remove(task)) {
            Task newFront = getFrontMostTask(false);
            if (callbacks != null) {
                callbacks.onStackTaskRemoved(this, task, newFront, fromUser);
            }
        }
    }

    public void dump(String prefix, PrintWriter writer) {
        writer.print(prefix);
        writer.print("StackSnapshot numTasks=");
        writer.println(tasks.size());
        for (Task t : tasks) {
            writer.print(prefix);
            writer.print("  ");
            writer.println(t);
        }
    }
}
