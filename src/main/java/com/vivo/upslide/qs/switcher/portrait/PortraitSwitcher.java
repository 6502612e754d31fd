/*
 * Runs a tile that toggles screen rotation lock and reflects it with icons and day or night Lottie
 * animations. initListeners registers a rotation-policy listener, so lock changes made anywhere
 * call updateState, and then sets up icons and compositions. A click is ignored while an animation
 * runs. Otherwise it reads the lock state, animates, flips the lock and broadcasts the new state.
 * Restyling is skipped while FlagHolder reports enabled. On some feature combinations, attaching
 * the controller auto-clicks the tile to lock rotation.
 */
package com.vivo.upslide.qs.switcher.portrait;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.android.internal.view.RotationPolicy;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.utils.FlagHolder;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class PortraitSwitcher extends BaseSwitcher {
    private static final String TAG = "PortraitSwitcher";

    public PortraitSwitcher(Context context, int titleRes, String oldSpecArgument) {
        super(context, titleRes, oldSpecArgument);
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void bindState() {
        // normalIcon is shown when rotation is locked, and icon when it is unlocked; there is no
        // pending look.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_portrait_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_portrait_off, icon);
        selectedIcon = null;
    }

    /**
     * Each composition field is filled asynchronously once its file loads, and its listener then
     * detaches.
     */
    public void applyTextLayout() {
        tabName = "anim_portrait_switcher_on.json";
        opName = "anim_portrait_switcher_off.json";
        extraName = "anim_portrait_switcher_on_night.json";
        specArgument = "anim_portrait_switcher_off_night.json";
        statusName = null;

        enterAnimator = animationLoader.load(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                // Don't invoke again.
                enterAnimator.removeListener(this);
            }
        });

        exitAnimator = animationLoader.load(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                // Don't invoke again.
                exitAnimator.removeListener(this);
            }
        });

        enableAnimator = animationLoader.load(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                // Don't invoke again.
                enableAnimator.removeListener(this);
            }
        });

        disableAnimator = animationLoader.load(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                // Don't invoke again.
                disableAnimator.removeListener(this);
            }
        });
    }

    @Override
    public void initListeners() {
        // The listener is registered before the icons are bound, but it only restyles through
        // updateState, which reads the icons when a change arrives.
        RotationPolicy.registerRotationPolicyListener(context, new RotationListener());
        bindState();
        applyTextLayout();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimating()) {
                    UpSlideLog.logDebug(TAG, "Click during Animation running, return");
                } else {
                    // The animation choice follows the pre-click state. Locked leads to the
                    // disable (night) or exit composition, since the click unlocks; unlocked leads
                    // to enable (night) or enter.
                    boolean locked = RotationPolicy.isRotationLocked(context);
                    UpSlideLog.logInfo(TAG, "mPortraitClickListener.onClick(), on = " + locked);
                    LottieComposition composition = locked ?
                            (controller.isNightModeUsed() ? disableComposition : exitComposition) :
                            (controller.isNightModeUsed() ? enableComposition : enterComposition);
                    playAnimation(locked, composition);
                    // The lock is set to the opposite of the state read above, so one click always
                    // flips it.
                    RotationPolicy.setRotationLockForAccessibility(context, !locked, "UpSlide");
                    Intent intent = new Intent("status.bar.portrait.changed");
                    // The extra holds the new state: 0 when the click locks rotation and 1 when it
                    // unlocks it. For example, locked false leads to locking and sends 0.
                    intent.putExtra("state", !locked ? 0 : 1);
                    context.sendBroadcast(intent);
                    // The report value is "1" when the click locks rotation and "0" when it
                    // unlocks it.
                    if (locked) {
                        reportEvent(TAG, "0", "0");
                    } else {
                        reportEvent(TAG, "0", "1");
                    }
                }
            }
        };
    }

    @Override
    public void initData() {
        // Clearing the long-click listener leaves this tile with no long-press action.
        longClickListener = null;
    }

    private void updateState() {
        // While the flag is enabled, the tile keeps its current look and rotation changes are not
        // shown.
        if (FlagHolder.getEnabled()) {
            UpSlideLog.logInfo(TAG, "Switcher_" + context.getResources().getString(titleRes) + " is in shut down state, forbid update.");
            return;
        }
        boolean locked = RotationPolicy.isRotationLocked(context);
        UpSlideLog.logInfo(TAG, "update Switcher_" + context.getResources().getString(titleRes) + ", on is " + locked);
        // A locked state gets normalIcon and activeColor, and an unlocked state gets icon and
        // textColor. The current label text is kept.
        Drawable changedIcon = locked ? normalIcon : icon;
        if (changedIcon != null) {
            changedIcon.setBounds(0, 0, changedIcon.getIntrinsicWidth(),
                    changedIcon.getIntrinsicHeight());
        }
        SwitcherStyle s = new SwitcherStyle();
        s.text = textView.getText();
        s.color = locked ? activeColor : textColor;
        s.icon = changedIcon;
        applyStyle(s);
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        // The auto-click happens only when rotation is currently unlocked, so it can only lock
        // rotation, never unlock it. It runs after the base attach, because the click path reads
        // controller for night mode.
        if ((SystemFeatures.isCmccRwb() || SystemFeatures.isCmccRw()) && SystemFeatures.isMtbfTest() && !RotationPolicy.isRotationLocked(context)) {
            clickListener.onClick(null);
        }
    }

    private class RotationListener extends RotationPolicy.RotationPolicyListener {
        @Override
        public void onChange() {
            // This is called for each rotation-policy change and re-reads the lock state rather
            // than tracking it.
            updateState();
        }
    }

    public final void onBusEvent(CollectDataEvent event) {
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                // The lock state is read when the posted task runs, and it is reported as "1" for
                // locked and "0" for unlocked.
                boolean locked = RotationPolicy.isRotationLocked(context);
                HashMap<String, String> map = new HashMap<>();
                map.put("option", "collectData");
                map.put("tab", TAG);
                map.put("status", locked? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }
}
