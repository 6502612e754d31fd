/*
 * Shows one recent task as an icon and a label, with a lock badge and a button that adds the task
 * to the speed-up white list or removes it. bind attaches a Task, reset returns the row to its
 * empty default, and the container sets the highlight and keyguard flags. Taps and screen pinning
 * hand a runnable to the up-slide helper as pending and then ask it to hide the transparent view.
 * launchTask starts the task through keyguard-specific routes when the keyguard is showing and
 * through the launch state helper otherwise, recording a data-collection event either way.
 */
package com.vivo.upslide.recents.icon_recents;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.MiniProgrammerUtils;

import java.util.HashMap;

/**
 * A custom view containing task info, with an icon on left and the title on right.
 */
public class IconRecentsItemView extends FrameLayout {
    private ImageView iconView;
    private ImageView lockView;
    private TextView labelView;
    private View containerView;
    private ImageView whiteListButton;
    private Task boundTask;
    private boolean highlighted = false;
    private boolean keyguardShowing = false;

    public IconRecentsItemView(Context context) {
        this(context, null);
    }

    public IconRecentsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRecentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconRecentsItemView(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = (ImageView) findViewById(R.id.recent_item_icon);
        labelView = (TextView) findViewById(R.id.recent_item_label);
        lockView = (ImageView) findViewById(R.id.recent_item_lock);
        containerView = findViewById(R.id.recent_item_container);
        whiteListButton = (ImageView) findViewById(R.id.add_to_white_list);

        // Turns off the platform's force-dark recoloring for the button and the label so their own
        // colors are kept.
        whiteListButton.setForceDarkAllowed(false);
        labelView.setForceDarkAllowed(false);

        // Must follow the findViewById calls, because reset and setupListeners use those views.
        reset();
        setupListeners();
    }

    private void setupListeners() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while no task is bound or the content container is hidden.
                if (boundTask == null || containerView.getVisibility() != VISIBLE) {
                    return;
                }

                UpSlideLog.logDebug("IconRecentsItemView", "Launch task " + boundTask.title);


                // The launch is deferred through launchAfterCollapse instead of running
                // immediately.
                launchAfterCollapse(new Runnable() {
                    @Override
                    public void run() {
                        launchTask();
                    }
                });
            }
        });

        whiteListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UpSlideLog.logDebug("IconRecentsItemView", "Add to white list " + boundTask.title);
                Task task = boundTask;

                String pkgName = task.key.getComponent().getPackageName();
                int taskType = task.key.type;
                // The white list key mirrors IconRecentsContainer.onSpeedUpChanged: package name
                // and task type, or for hybrid tasks the app id and the hybrid type, giving up if
                // the app id is empty.
                if (MiniProgrammerUtils.isHybridTask(task)) {
                    if (task == null) {
                        UpSlideLog.logDebug("IconRecentsItemView", "hybrid get appId failed, task is null");
                        return;
                    }

                    pkgName = MiniProgrammerUtils.getAppIdOfTask(task);
                    if (TextUtils.isEmpty(pkgName)) {
                        UpSlideLog.logDebug("IconRecentsItemView", "hybrid get appId failed, appId is null");
                        return;
                    }
                    // white list type of hybrid apps
                    taskType = 6;
                }

                WhiteListHelper whiteListHelper = RecentsManager.getWhiteListHelper();
                // Toggles membership: a locked task is removed from the white list and any other
                // task is added. Both paths log a data-collection event with the task title.
                if (task.isLocked) {
                    // already has this ,so need remove
                    whiteListHelper.removeAppFromSpeedUpWhiteList(pkgName, taskType);
                    HashMap<String, String> dataMaps = new HashMap<>();
                    dataMaps.clear();
                    dataMaps.put("option", "whiteList");
                    dataMaps.put("potition", "0");
                    dataMaps.put("action", "lock");
                    dataMaps.put("applabel", task.title);
                    trackEvent(dataMaps);
                } else {
                    whiteListHelper.addAppToSpeedUpWhiteList(pkgName, taskType);
                    HashMap<String, String> dataMaps = new HashMap<>();
                    dataMaps.clear();
                    dataMaps.put("option", "whiteList");
                    dataMaps.put("potition", "0");
                    dataMaps.put("action", "lock");
                    dataMaps.put("applabel", task.title);
                    trackEvent(dataMaps);
                }
            }
        });
    }

    public void performScreenPinning() {
        // Pinning is refused on the keyguard; otherwise the task is launched and the policy helper
        // is asked to show its exit dialog for the task id.
        if (keyguardShowing) {
            UpSlideLog.logDebug("IconRecentsItemView", "Forbid on Keyguard");
            return;
        } else {
            UpSlideLog.logDebug("IconRecentsItemView",
                    "Perform screen pinning " + boundTask.title);
        }

        launchAfterCollapse(new Runnable() {
            @Override
            public void run() {
                launchTask();
                RecentsManager.getRecentsPolicyHelper().showExitDialog(boundTask.key.id);

                HashMap<String, String> dataMaps = new HashMap<String, String>();
                dataMaps.put("option", "screenPinning");
                dataMaps.put("position", "0");
                trackEvent(dataMaps);
            }
        });
    }

    private void launchAfterCollapse(Runnable action) {
        // The runnable is set before the hide call so that it is already pending when the helper
        // hides the transparent view.
        RecentsManager.getIconRecentsManager().transparentView.getUpSlideHelper().setPendingRunnable(action);

        RecentsManager.getIconRecentsManager().transparentView.getUpSlideHelper().hideTransparentView();
    }

    private void launchTask() {
        if (keyguardShowing) {
            // On the keyguard, two packages open through secure-launch intents. Every other task
            // is sent on the event bus as a LaunchFromKeyguardEvent carrying its id, windowing
            // mode and title.
            String pkgName = boundTask.key.getComponent().getPackageName();
            if ("com.android.camera".equals(pkgName)) {
                launchCamera();
            } else if ("com.android.bbkcalculator".equals(pkgName)) {
                launchCalculator();
            } else {
                // other apps are launched through the keyguard
                Bundle extraBundle = new Bundle();
                extraBundle.putInt("id", boundTask.key.id);
                extraBundle.putInt("windowingMode", boundTask.key.windowingMode);
                extraBundle.putString("title", boundTask.title);
                LaunchFromKeyguardEvent launchFromKeyguardEvent = new LaunchFromKeyguardEvent(
                        1, extraBundle);
                EventBus.getDefault().send(launchFromKeyguardEvent);
            }
            HashMap<String, String> dataMaps = new HashMap<String, String>();
            dataMaps.put("applabel", boundTask.title);
            CollectDataHelper.getInstance(getContext()).collect("221",
                    "22116", dataMaps);
        } else {
            if (boundTask.supportsMultiWindow) {
                DisplayUtils displayUtils = DisplayUtils.getInstance(getContext());
                if (displayUtils.isPrimaryFocused()) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setLaunchWindowingMode(4);
                }
            }
            // Outside the keyguard, the task is launched from its key and title through the launch
            // state helper, with null as the last argument.
            RecentsManager.getLaunchStateHelper().launchRecentTask(getContext(),
                    boundTask.key, boundTask.title,
                    null);
            HashMap<String, String> dataMaps = new HashMap<String, String>();
            dataMaps.put("applabel", boundTask.title);
            CollectDataHelper.getInstance(getContext()).collect("221",
                    "22116", dataMaps);
        }
    }

    public void bind(Task task) {
        // A null task is ignored and leaves any earlier binding in place.
        if (task != null) {
            boundTask = task;
            labelView.setText(task.title);
            DeviceUtils.fixTextLocale(labelView);
            iconView.setImageDrawable(task.icon);
            // The lock badge uses GONE here, while the container's onSpeedUpChanged later switches
            // it between VISIBLE and INVISIBLE.
            lockView.setVisibility(task.isLocked ? VISIBLE : GONE);
            lockView.setForceDarkAllowed(false);
        }
    }

    public Task getBoundTask() {
        return boundTask;
    }

    public void setHighlighted(boolean highLights) {
        highlighted = highLights;
    }

    public boolean isLaunchable() {
        // A row is launchable only when a policy helper exists, no lock task is active and the row
        // is highlighted; updateTopItem grants the highlight to the first row alone, and only
        // while locking is enabled.
        if (RecentsManager.getRecentsPolicyHelper() != null
                && !RecentsManager.getRecentsPolicyHelper().isLockTaskActive()) {
            return highlighted;    
        }

        return false;
    }

    /**
     * Undoes every per-task change, including the fade to alpha 0 applied by IconRecentsContainer,
     * so the row can be bound again.
     */
    public void reset() {
        setAlpha(1.0f);
        iconView.setImageDrawable(null);
        labelView.setText(null);
        containerView.setVisibility(VISIBLE);
        labelView.setAlpha(1.0f);
        lockView.setVisibility(GONE);
        whiteListButton.setVisibility(View.INVISIBLE);
        boundTask = null;
        highlighted = false;
    }

    public void hideAddButton() {
        // The null check covers calls made before onFinishInflate has looked the button up.
        if (whiteListButton != null && whiteListButton.getVisibility() != INVISIBLE) {
            whiteListButton.setVisibility(INVISIBLE);
        }
    }

    public void showAddButton() {
        if (whiteListButton != null && whiteListButton.getVisibility() != VISIBLE
                && boundTask != null) {
            // The icon is chosen from the lock state at the moment the button is shown, and it is
            // not refreshed while the button stays visible.
            if (boundTask.isLocked) {
                whiteListButton.setImageDrawable(
                        getContext().getDrawable(R.drawable.remove_from_white_list));
            } else {
                whiteListButton.setImageDrawable(
                        getContext().getDrawable(R.drawable.add_to_white_list));
            }
            whiteListButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Calling super keeps click handling working, and returning true consumes every event so
        // the row keeps receiving the rest of a gesture.
        super.onTouchEvent(event);
        return true;
    }

    public void setIsKeyguardShowing(boolean isKeyguardShowing) {
        this.keyguardShowing = isKeyguardShowing;
    }

    private void trackEvent(HashMap<String, String> dataMaps) {
        CollectDataHelper.getInstance(getContext()).collect("1063",
                "106347", dataMaps);
    }

    private void launchCamera() {
        Intent intent = new Intent(
                "android.media.action.VIVO_STILL_IMAGE_CAMERA_SECURE");
        // NEW_TASK is required when an activity is started from a context that may not be an
        // Activity; CLEAR_TOP clears any activities above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }

    private void launchCalculator() {
        Intent intent = new Intent("vivo.intent.action.VIVO_CALCULATOR_SECURE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }

    public void applyDarkTextColor() {
        // Does nothing before the label has been looked up.
        if (labelView != null) {
            labelView.setTextColor(getContext().getColor(
                    R.color.vivo_upslide_switcher_text_color_dark));
        }
    }
}
