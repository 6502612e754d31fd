/*
 * Quick-settings tile that switches the torch through FlashlightController2 and listens to that
 * controller's callbacks. A click calls setFlashlight, which asks the controller for the opposite
 * state. The controller reports back through onFlashlightChanged, which writes 1/0 to both
 * settings keys and posts a tile redraw through refreshState. FlashlightSettingsObserver then
 * reads those keys, but the guards in turnOn and turnOff make that echo a no-op. attachController
 * must run before any click, because setFlashlight reads multiDisplay, which is only assigned
 * there.
 */
package com.vivo.upslide.qs.switcher.flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.utils.FlashlightController2;
import com.vivo.upslide.utils.UpSlideLog;

public class FlashlightSwitcher extends BaseSwitcher
        implements FlashlightController2.FlashlightListener {
    private Drawable disabledIcon2;

    private AlertDialog dialog;
    // Camera in use can not use FlashLight
    private boolean cameraForbidden = false;
    private FlashlightController2 flashlightController = new FlashlightController2(context);
    /**
     * Last availability reported by the controller. When false, the icon is dimmed and no click
     * animation plays.
     */
    private boolean available = true;
    /**
     * True unless sys.boot_completed was not "1" when attachController ran; onReboot sets it back
     * to true.
     */
    private boolean bootCompleted = true;
    /**
     * Bound to the looper of the thread that builds the switcher. refreshState posts redraws here,
     * and the settings observer receives its callbacks here.
     */
    private Handler uiHandler = new Handler();
    private FlashlightSettingsObserver settingsObserver;
    private DisplayUtils multiDisplay;

    public FlashlightSwitcher(Context context, int index, String packageName) {
        super(context, index, packageName);
        flashlightController.addListener(this);
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        bootCompleted = "1".equals(SystemProperties.get("sys.boot_completed"));
        // Before boot completes, both keys are reset to 0. Otherwise a stale 1 would switch the
        // torch on when registerObservers replays "back_flashlight_state".
        if (!bootCompleted) {
            Settings.System.putInt(context.getContentResolver(), "FlashState", 0);
            Settings.System.putInt(context.getContentResolver(), "back_flashlight_state", 0);
        }
        settingsObserver = new FlashlightSettingsObserver(this, uiHandler, context);
        // The replay inside registerObservers can already call turnOn or turnOff on this switcher.
        settingsObserver.registerObservers();
        multiDisplay = DisplayUtils.getInstance(context);
    }

    @Override
    public void refreshState() {
        // Reads the state on the calling thread, then applies the captured value on uiHandler. A
        // later toggle therefore gets its own post rather than changing this one.
        final boolean flashState = isFlashlightOn();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateSwitcher(flashState);
            }
        });
    }

    @Override
    public void bindState() {
        normalIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_flashlight_on);
        icon = loadIcon("FlashlightSwitcher", R.drawable.vivo_upslide_switcher_flashlight_off, icon);
        selectedIcon = null;
        disabledIcon2 = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_flashlight_off);
        // 255 * 0.3f is 76.5, which the int cast truncates to 76.
        disabledIcon2.setAlpha((int) (255 * 0.3f));
    }

    /**
     * Starts four asynchronous Lottie loads. Each listener stores its composition and then removes
     * itself, so it fires only once. Until a result arrives, the matching composition field keeps
     * its previous value, and that value is what a click would play.
     */
    public void loadAnimations() {
        // The four inherited name fields hold the asset files: on, off, night on and night off.
        tabName = "anim_flashlight_switcher_on.json";
        opName = "anim_flashlight_switcher_off.json";
        extraName = "anim_flashlight_switcher_on_night.json";
        specArgument = "anim_flashlight_switcher_off_night.json";
        enterAnimator = animationLoader.loadAnimation(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                enterComposition = result;
                enterAnimator.removeListener(this);
            }
        });
        exitAnimator = animationLoader.loadAnimation(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                exitComposition = result;
                exitAnimator.removeListener(this);
            }
        });
        enableAnimator = animationLoader.loadAnimation(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                enableComposition = result;
                enableAnimator.removeListener(this);
            }
        });
        disableAnimator = animationLoader.loadAnimation(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                disableComposition = result;
                disableAnimator.removeListener(this);
            }
        });
    }

    @Override
    public void initListeners() {
        bindState();
        loadAnimations();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpSlideLog.logInfo("FlashlightSwitcher", "mFlashlightClickListener.onClick()");
                // While the camera holds the flash, a click sends no event and changes nothing.
                if (cameraForbidden) {
                    UpSlideLog.logDebug("FlashlightSwitcher", "Forbided in camera");
                } else {
                    // flashState is the state before the click. The reported value is "1" when the
                    // click turns the torch on and "0" when it turns it off.
                    boolean flashState = isFlashlightOn();
                    if (flashState) {
                        reportEvent("FlashlightSwitcher", "0", "0");
                    } else {
                        reportEvent("FlashlightSwitcher", "0", "1");
                    }

                    // Passes the current state, and setFlashlight requests the opposite one.
                    setFlashlight(flashState);

                    // Animates only when the controller has a camera id and the flash is
                    // available. Otherwise the tile changes only through the controller callback.
                    if (flashlightController.getCameraId() != null
                            && available) {
                        LottieComposition source = null;
                        // Going from on to off picks the off animation, and going from off to on
                        // picks the on animation; night mode selects the night file. Example:
                        // torch off and night mode in use gives enableComposition, loaded from
                        // anim_flashlight_switcher_on_night.json.
                        if (flashState) {
                            if (controller.isNightModeUsed()) {
                                source = disableComposition;
                            } else {
                                source = exitComposition;
                            }
                        } else {
                            if (controller.isNightModeUsed()) {
                                source = enableComposition;
                            } else {
                                source = enterComposition;
                            }
                        }

                        playAnimation(flashState, source);
                    }
                }
            }
        };
    }

    @Override
    public void initData() {
        // The tile has no long-press action.
        longClickListener = null;
    }

    @Override
    public void refresh() {
        updateSwitcher(isFlashlightOn());
    }

    /**
     * The on state uses normalIcon and activeColor, the off state uses icon and textColor. The
     * chosen drawable is changed in place: alpha 76 while the camera forbids use or the flash is
     * unavailable, 255 otherwise. The label text is carried over unchanged from textView.
     */
    private void updateSwitcher(boolean flashState) {
        UpSlideLog.logInfo("FlashlightSwitcher", "update Switcher_"
                + context.getResources().getString(titleRes) + ", flashState is " + flashState);
        Drawable drawable = flashState ? normalIcon : icon;
        if (drawable != null) {
            if (cameraForbidden || !available) {
                drawable.setAlpha((int) (255 * 0.3f));
            } else {
                drawable.setAlpha(255);
            }
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.text = textView.getText();
        switcherStyle.color = flashState ? activeColor : textColor;
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }

    private void setFlashlight(boolean flashState) {
        // Switching off always goes straight to the controller. Switching on does so only when the
        // focused display id is not 4096; on that display a confirmation dialog is shown and the
        // torch stays off.
        if (flashState || multiDisplay.getFocusedDisplayId() != 4096) {
            flashlightController.setFlashlight(!flashState);
        } else {
            showBackScreenDialog();
        }
    }

    public void showBackScreenDialog() {
        // Called before the showing check, so it runs even when a dialog is already up.
        notifyStateChanged();
        // The single dialog field is reused, so a second click while the dialog shows opens no
        // second copy.
        if (!isDialogShowing()) {
            context.getContentResolver();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.vivo_switcher_dialog_title_tips).setMessage(R.string.vivo_switcher_flashlight_backscreen_tip);
            builder.setPositiveButton(R.string.vivo_upslide_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming switches the torch on directly, without checking the display
                    // again.
                    flashlightController.setFlashlight(true);
                }
            });
            builder.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog = builder.create();
            Window window = dialog.getWindow();
            // The keyguard dialog window type lets the dialog appear as a system window, not tied
            // to an activity.
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            dialog.show();

            showUpslideDialog();
            // The dismiss listener runs for either button and for dismissDialog alike.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateDialogSetting();
                }
            });
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        return true;
    }

    /**
     * Guarded, so repeated calls from the settings observer don't reissue a request the controller
     * already satisfied.
     */
    public void turnOff() {
        if (isFlashlightOn()) {
            flashlightController.setFlashlight(false);
        }
    }

    public void turnOn() {
        if (!isFlashlightOn()) {
            flashlightController.setFlashlight(true);
        }
    }

    public boolean isFlashlightOn() {
        return flashlightController.isEnabled();
    }

    /**
     * Takes the state from the broadcast extra, which defaults to false, and redraws on the
     * calling thread without asking the controller.
     */
    public void onFlashlightBroadcast(Intent intent) {
        boolean state = intent.getBooleanExtra("FlashlightOn", false);
        UpSlideLog.logDebug("FlashlightSwitcher", "onFlashlightStateChanged(), state = " + state);
        updateSwitcher(state);
    }

    public void onSpsActionReceived(Intent intent) {
        // Only the value "entered" switches the torch off; every other value is ignored.
        if ("entered".equals(intent.getStringExtra("sps_action"))) {
            turnOff();
        }
    }

    public void setCameraInUse(boolean forbidden) {
        cameraForbidden = forbidden;
        // Becoming forbidden forces the torch off. Either way the tile is redrawn so the dimmed
        // alpha is set or cleared.
        if (cameraForbidden) {
            flashlightController.setFlashlight(false);
        }
        refreshState();
    }

    public void reinitCameraIfNeeded() {
        // With no camera id, clicks still toggle but skip the animation, so this retries camera
        // setup.
        if (flashlightController != null
                && flashlightController.getCameraId() == null) {
            UpSlideLog.logDebug("FlashlightSwitcher", "CameraId is null, reinit");
            flashlightController.initCamera();
        }
    }

    public void onReboot() {
        bootCompleted = true;
        // Switches the torch off only when a camera id exists and the controller reports it as
        // lit.
        if (flashlightController != null && flashlightController.getCameraId() != null
                && flashlightController.isEnabled()) {
            UpSlideLog.logDebug("FlashlightSwitcher", "Close flashlight for reboot.");
            flashlightController.setFlashlight(false);
        }
    }

    @Override
    public void onFlashlightChanged(boolean enabled) {
        UpSlideLog.logDebug("FlashlightSwitcher", "onFlashlightChanged, enabled = " + enabled);
        // Mirrors the new state into both keys. Example: enabled true writes 1 to both, the
        // observer sees 1 while the torch is already on, and turnOn does nothing.
        Settings.System.putInt(context.getContentResolver(), "FlashState", enabled ? 1 : 0);
        Settings.System.putInt(context.getContentResolver(), "back_flashlight_state", enabled ? 1 : 0);
        refreshState();
    }

    @Override
    public void onUpdate() {
        refreshState();
    }

    @Override
    public void onAvailabilityChanged(boolean avai) {
        UpSlideLog.logDebug("FlashlightSwitcher", "onFlashlightAvailabilityChanged, available = " + avai);
        // Stored before refreshState so the redraw and the next click both see the new value.
        available = avai;
        refreshState();
    }
}
