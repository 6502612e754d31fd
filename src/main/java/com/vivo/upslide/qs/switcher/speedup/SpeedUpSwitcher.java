/*
 * Implements a quick-settings tile that runs a speed-up through the shared SpeedUpHelper and shows
 * a spinning icon while it runs. On a click, if the recents activity is running, the work is
 * handed to it by a package-local broadcast. Otherwise the code loads the recent tasks itself,
 * checks whether any of them could be removed, and passes that flag to the helper. After either
 * path the tile is disabled and two rotating drawables spin. The animation ends when
 * onSpeedUpEnded arrives or when an 8 second fallback timer fires, and while the tile is disabled
 * refreshState leaves it untouched.
 */
package com.vivo.upslide.qs.switcher.speedup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.SystemStackInfo;
import com.vivo.upslide.recents.misc.SpeedUpHelper;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.ui.RotatingCircleDrawable;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedUpSwitcher extends BaseSwitcher {
    /**
     * Checked at the start of every click; a true value turns the click into a logged no-op.
     */
    private boolean longClickActive;
    /**
     * Spinner put on this tile's own text view during a speed-up; built in bindState and rebuilt
     * in startAnimation if it is null.
     */
    private RotatingCircleDrawable startDrawable;
    /**
     * Second spinner made from the same bitmap, handed to styleListener instead of the local text
     * view.
     */
    private RotatingCircleDrawable endDrawable;

    /**
     * Fallback that ends the animation 8 s after a click; stopAnimation removes it first, so it
     * only runs if the end signal never reaches onSpeedUpEnded.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            stopAnimation();
            hideSpeedUp();
        }
    };

    private SpeedUpHelper speedUpHelper;

    public SpeedUpSwitcher(Context context, int titleRes, String spec) {
        super(context, titleRes, spec);
        longClickActive = false;
        startDrawable = null;
        endDrawable = null;
        // Shared helper whose in-progress flag gates clicks, so a new speed-up cannot start while
        // one is running.
        speedUpHelper = RecentsManager.getSpeedUpHelper();
    }

    @Override
    public void refreshState() {
        refreshSwitcher();
    }

    public void startSpeedUp() {
        // Disabling before the animation starts makes refreshState refuse updates, so a refresh
        // cannot put the static icon over the spinner mid-run.
        setDisabled(true);
        startAnimation();
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void bindState() {
        icon = loadIcon("SpeedUpSwitcher", R.drawable.vivo_upslide_switcher_speed_up, icon);
        normalIcon = null;
        selectedIcon = null;
        Drawable iconLocal = icon;
        // Compound drawables need explicit bounds; the intrinsic size is used so the icon is drawn
        // at its natural size.
        iconLocal.setBounds(0, 0, iconLocal.getIntrinsicWidth(), iconLocal.getIntrinsicHeight());

        SwitcherStyle state = new SwitcherStyle();
        state.icon = iconLocal;
        state.text = textView.getText();
        state.color = textColor;
        applyStyle(state);

        // Both spinners share one bitmap instance, rasterised once here.
        Bitmap bmp = createSpeedUpBitmap();
        startDrawable = new RotatingCircleDrawable(bmp);
        endDrawable = new RotatingCircleDrawable(bmp);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (longClickActive) {
                    UpSlideLog.logInfo("SpeedUpSwitcher", "click speed up switcher during long click, return");
                    return;
                }

                // Clicks during a running speed-up are dropped with no feedback and no event
                // report.
                if (!speedUpHelper.isInProgress()) {
                    SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
                    final SystemStackInfo stackInfo = new SystemStackInfo();
                    // queryStackState also fills stackInfo, and its isHomeStackVisible is read
                    // further down in this branch.
                    if (!ssp.queryStackState(stackInfo)) { // Recent Activity is Not Running
                        RecentsModel recentsModel = RecentsManager.getRecentsModel();
                        if (recentsModel == null) {
                            return;
                        }

                        TaskStack stack = recentsModel.createTaskStack(context);
                        final ActivityManager.RunningTaskInfo runningTaskInfo = ssp.getTopRunningTask();
                        // An empty stack is seeded from the top running task's id before loading;
                        // with no top task it stays as built.
                        if (!stack.hasTasks() && runningTaskInfo != null) {
                            recentsModel.preloadTasks(stack, runningTaskInfo.id, false, false);
                        }

                        TaskStack.StackOptions options = new TaskStack.StackOptions();
                        // Only task metadata is needed for the package and lock checks below, so
                        // icons and thumbnails are not loaded.
                        options.loadIcons = false;
                        options.loadThumbnails = false;
                        recentsModel.loadTasks(context, stack, options);

                        List<Task> tasks = getUniqueTasks(stack.getTaskList().getTasks());

                        // Get Top application task or home task since they are always excluded from speed up
                        final String topPackageName = RecentsManager.getLaunchStateHelper().getPrimaryTopPackage();
                        // When the top package is null the home package is left null too, so
                        // neither equals() check below can match.
                        String homePackageName = topPackageName != null ? RecentsManager.getLaunchStateHelper().getHomeStackTopPackage() : null;

                        // Skip the last task unless the home stack is visible
                        int tasksSize = !stackInfo.isHomeStackVisible ? tasks.size() - 1 : tasks.size();
                        boolean hasTaskToRemove = false;
                        // Only whether a removable task exists matters, so the scan stops at the
                        // first unlocked task whose package is neither top nor home.
                        for (int i = 0; i < tasksSize; i++) {
                            final Task t = tasks.get(i);
                            final String taskPackageName = t.key.getComponent().getPackageName();
                            if (!t.isLocked && !(taskPackageName.equals(topPackageName) || taskPackageName.equals(homePackageName))) {
                                hasTaskToRemove = true;
                                break;
                            }
                        }
                        UpSlideLog.logDebug("SpeedUpSwitcher", "onClick >> hasTaskToRemove = " + hasTaskToRemove);
                        speedUpHelper.launchSpeedUp(null, hasTaskToRemove, false);
                    } else { // Recent Activity is Running
                        UpSlideLog.logDebug("SpeedUpSwitcher", "Entrust the RecentTaskActivity to do Speeding-up.");
                        Intent speedUpIntent = new Intent("vivo.intent.action.LAUNCH_SPEED_UP");
                        // Restricting the broadcast to this app's own package keeps the receiver
                        // local to the recents activity.
                        speedUpIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(speedUpIntent);
                    }

                    // Both branches reach here. The fallback is posted after startSpeedUp so the
                    // next stopAnimation can cancel it.
                    startSpeedUp();

                    handler.postDelayed(resetRunnable, 8000L);
                    reportEvent("SpeedUpSwitcher", "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
        // This tile has no long-click action.
        longClickListener = null;
    }

    /**
     * Scans from the end of the list, keeps the first task of each similar group, stops after 20
     * kept tasks, then reverses back to list order. Example: [A1, B, A2] with A1 similar to A2
     * keeps A2, then B, skips A1, giving [A2, B], which is reversed to [B, A2].
     */
    private List<Task> getUniqueTasks(List<Task> tasks) {
        List<Task> realTasks = new ArrayList<>();
        for (int i = tasks.size() - 1; i >= 0; i--) {
            final Task task = tasks.get(i);
            // Group into the same grouped tasks
            if (!containsSimilarTask(realTasks, task)) {
                realTasks.add(task);
                if (realTasks.size() >= 20) {
                    break;
                }
            }
        }

        // Re-order the tasks from start to end
        Collections.reverse(realTasks);
        return realTasks;
    }

    /**
     * Linear scan over the kept tasks; because getUniqueTasks caps them at 20, the scan stays
     * short.
     */
    private boolean containsSimilarTask(List<Task> realTasks, Task task) {
        for (Task t : realTasks) {
            final boolean isSimilar = task.isSimilar(t);
            if (isSimilar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while the tile is disabled, meaning a speed-up animation is running. stopAnimation
     * re-enables the tile and refreshes its style, and then the static icon is set back on the
     * text view.
     */
    public void onSpeedUpEnded(Intent intent) {
        if (isDisabled()) {
            stopAnimation();

            Drawable localIcon = icon;
            if (localIcon != null) {
                localIcon.setBounds(0, 0, localIcon.getIntrinsicHeight(),
                        localIcon.getIntrinsicHeight());

                textView.setCompoundDrawables(null, localIcon, null, null);
            }

            notifyStateChanged();
        }
    }

    /**
     * Called from the fallback timer after stopAnimation; it only tells listeners the state
     * changed.
     */
    private void hideSpeedUp() {
        notifyStateChanged();
    }

    private void refreshSwitcher() {
        // While a speed-up animation runs the tile is held in its spinning look, so refreshes are
        // refused and logged.
        if (isDisabled()) {
            UpSlideLog.logInfo("SpeedUpSwitcher", "Switcher_" + context.getResources().getString(titleRes)
                    + " is in intermediate state, forbid update.");
            return;
        }

        Drawable localIcon = icon;
        if (localIcon != null) {
            localIcon.setBounds(0, 0, localIcon.getIntrinsicWidth(), localIcon.getIntrinsicHeight());
        }

        SwitcherStyle state = new SwitcherStyle();
        state.icon = localIcon;
        state.text = textView.getText();
        state.color = textColor;
        applyStyle(state);
    }

    /**
     * Puts the start spinner on the local text view and, when a style listener exists, sends the
     * end spinner out through it and starts that one too.
     */
    private void startAnimation() {
        UpSlideLog.logInfo("SpeedUpSwitcher", "start speed up animation");
        if (startDrawable == null) {
            Bitmap bmp = createSpeedUpBitmap();
            startDrawable = new RotatingCircleDrawable(bmp);
        }

        if (endDrawable == null) {
            Bitmap bmp = createSpeedUpBitmap();
            endDrawable = new RotatingCircleDrawable(bmp);
        }

        if (startDrawable != null) {
            startDrawable.setBounds(0, 0, startDrawable.getIntrinsicHeight(), startDrawable.getIntrinsicHeight());
            textView.setCompoundDrawables(null, startDrawable, null, null);
            startDrawable.start();

            // The end spinner is only started when there is a style listener to display it.
            if (styleListener != null && endDrawable != null) {
                SwitcherStyle state = new SwitcherStyle();
                endDrawable.setBounds(0, 0, endDrawable.getIntrinsicHeight(), endDrawable.getIntrinsicHeight());
                state.icon = endDrawable;
                state.text = textView.getText();
                state.color = textColor;

                styleListener.onStyleChanged(spec, state);
                endDrawable.start();
            }
        } else {
            UpSlideLog.logInfo("SpeedUpSwitcher", "mVivoRotateDrawable is null!");
        }
    }

    private void stopAnimation() {
        // Removing the fallback first keeps a pending timer from stopping a later speed-up early.
        handler.removeCallbacks(resetRunnable);

        if (startDrawable != null && startDrawable.isSpinning()) {
            startDrawable.stop();
        }

        if (endDrawable != null && endDrawable.isSpinning()) {
            endDrawable.stop();
        }

        // setDisabled(false) must come before refreshState, or refreshSwitcher would refuse the
        // update.
        setDisabled(false);
        refreshState();
    }

    /**
     * Draws the speed-up drawable into an ARGB_8888 bitmap at its intrinsic size;
     * Bitmap.createBitmap throws if that width or height is zero or less.
     */
    private Bitmap createSpeedUpBitmap() {
        Drawable drawable = context.getDrawable(R.drawable.vivo_upslide_stat_sys_speed_up);

        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
