/*
 * Drives a front-flashlight tile through a FlashlightController and mirrors the torch state into
 * the system setting front_flashlight_state, writing 11 for on and 10 for off. The controller
 * reports torch changes through the TorchListener callbacks, and onTorchStateChanged writes the
 * setting. A content observer on that setting and every callback lead to refreshState, which
 * restyles the tile on the inherited handler. Clicks toggle the torch unless the tile is pending
 * or inCamera is set. Entering the camera, an "entered" sps intent, applyTextLayout and
 * onFrontFlashlightClosed all force the torch off, while attachController turns it back on when
 * the setting still says on.
 */
package com.vivo.upslide.qs.switcher.moonlight;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.utils.FlashlightController;
import com.vivo.upslide.utils.UpSlideLog;

public class MoonlightSwitcher extends BaseSwitcher implements FlashlightController.TorchListener {

    private ContentObserver observer;
    /**
     * Holds the last value read by the observer, starting at 10. Only the click log reads it, and
     * on/off decisions query controller2 instead.
     */
    private int flashlightState = 10;
    /**
     * Set through setInCamera. While it is true, the tile shows the dimmed disabled icon and
     * clicks are ignored.
     */
    private boolean inCamera = false;

    /**
     * Field initializers run after super(...) returns, so this controller is built before the
     * constructor body adds the listener and calls refreshState.
     */
    private FlashlightController controller2 = new FlashlightController(context);

    public MoonlightSwitcher(Context context, int titleRes, String actionIntent) {
        super(context, titleRes, actionIntent);
        controller2.addListener(this);
        refreshState();
    }

    @Override
    public void refreshState() {
        // All styling is posted to handler, and the state is read when the runnable runs, not when
        // it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable;
                if (inCamera) {
                    drawable = disabledIcon;
                    if (drawable != null) {
                        // 76 out of 255 is about 30% opacity, which matches the 0.3 text alpha
                        // used while pending.
                        drawable.setAlpha(76);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    }
                    SwitcherStyle style = new SwitcherStyle();
                    style.text = textView.getText();
                    style.color = textColor;
                    style.icon = drawable;
                    applyStyle(style);
                    return;
                }

                boolean isFlashlightOn = isFlashlightOn();
                drawable = isFlashlightOn ? normalIcon : icon;
                // Opacity is set back to full on every refresh outside the camera.
                drawable.setAlpha(255);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // A pending tile keeps its normal icon but fades its label to 30%.
                if (pending) {
                    textView.setAlpha(0.3f);
                } else {
                    textView.setAlpha(1.0f);
                }
                SwitcherStyle style = new SwitcherStyle();
                style.text = textView.getText();
                style.color = isFlashlightOn ? activeColor : textColor;
                style.icon = drawable;
                applyStyle(style);
            }
        });
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        // 11 marks the front flashlight as on
        int state = Settings.System.getInt(context.getContentResolver(), "front_flashlight_state", 0);
        // Restores the torch from the persisted setting only when the controller reports it off,
        // so a torch that is already lit is not set again.
        if (state == 11 && !isFlashlightOn()) {
            turnOnFlashlight();
        }
    }

    @Override
    public void initListeners() {
        bindState();
        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The observer has no handler, so this read and log happen on the notifying
                // thread, and only the refresh is posted.
                flashlightState = Settings.System.getInt(
                        context.getContentResolver(), "front_flashlight_state", 0);
                UpSlideLog.logDebug("MoonlightSwitcher", "Flashlight state changed. Flashlight state is " + flashlightState);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                });
            }
        };
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("front_flashlight_state"), false, observer);
    }

    @Override
    public void bindState() {
        // normalIcon is the "on" artwork. disabledIcon reuses the "off" resource and is shown only
        // while inCamera is set.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_moonlight_on);
        icon = loadIcon(
                "MoonlightSwitcher", R.drawable.vivo_upslide_switcher_moonlight_off, icon);
        disabledIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_moonlight_off);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pending is checked before inCamera, so each case logs its own line, and neither
                // one toggles the torch.
                if (pending) {
                    UpSlideLog.logDebug("MoonlightSwitcher", "Forbided on keyguard");
                    return;
                }
                if (inCamera) {
                    UpSlideLog.logDebug("MoonlightSwitcher", "Forbided in camera");
                    return;
                }
                UpSlideLog.logDebug("MoonlightSwitcher", "onClick >> mFrontFlashlightState = " + flashlightState);
                // Toggles from the controller's live torch state rather than from flashlightState.
                // The report's third argument is the new state, "1" for on.
                if (isFlashlightOn()) {
                    turnOffFlashlight();
                    reportEvent("MoonlightSwitcher", "0", "0");
                } else {
                    turnOnFlashlight();
                    reportEvent("MoonlightSwitcher", "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
    }

    public void applyTextLayout() {
        UpSlideLog.logDebug("MoonlightSwitcher", "onScreenTurnOff");
        // Only switches the torch off, and unlike onFrontFlashlightClosed it does not call
        // refreshState itself.
        if (isFlashlightOn()) {
            turnOffFlashlight();
        }
    }

    public void onFrontFlashlightClosed() {
        UpSlideLog.logDebug("MoonlightSwitcher", "onFrontFlashlightClosed");
        if (isFlashlightOn()) {
            turnOffFlashlight();
        }
        refreshState();
    }

    public void onFlashlightStateChanged() {
        UpSlideLog.logDebug("MoonlightSwitcher", "onFlashlightStateChanged");
    }

    private boolean isFlashlightOn() {
        return controller2.isTorchOn();
    }

    private void turnOnFlashlight() {
        controller2.setFlashlight(true);
    }

    private void turnOffFlashlight() {
        controller2.setFlashlight(false);
    }

    public void onSpsIntent(Intent intent) {
        String action = intent.getStringExtra("sps_action");
        // Any other sps_action value, or a missing one, leaves the torch alone.
        if ("entered".equals(action)) {
            controller2.setFlashlight(false);
        }
    }

    public void setInCamera(boolean inCamera) {
        this.inCamera = inCamera;
        // Leaving the camera does not relight the torch; only entering it forces the torch off.
        if (this.inCamera) {
            controller2.setFlashlight(false);
        }
        refreshState();
    }

    @Override
    public void onTorchStateChanged(boolean state) {
        // Writing the setting also wakes the observer, so one torch change leads to more than one
        // refresh.
        Settings.System.putInt(context.getContentResolver(),
                "front_flashlight_state", state ? 11 : 10);
        refreshState();
    }

    @Override
    public void onFlashlightReset() {
        refreshState();
    }

    @Override
    public void onExternalTorchChanged(boolean on) {
        refreshState();
    }
}
