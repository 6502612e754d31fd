/*
 * Drives a quick-settings tile for the game do-not-disturb flag kept in Settings.System under
 * "game_do_not_disturb", where a missing key reads as on. initListeners must run first: it binds
 * the on and off icons, starts loading four Lottie animations and registers an observer whose
 * callbacks, posted to handler, re-render the tile through updateState. A click reads the flag,
 * posts the matching animation, writes the inverse value and reports the new state. A long press
 * opens a game-mode screen, either directly or, while pending is set, through a keyguard launch
 * event.
 */
package com.vivo.upslide.qs.switcher.m;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.ApplicationUtils;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class GameDndSwitcher extends BaseSwitcher {

    private AlertDialog dialog;
    private boolean longClickInProgress = false;
    private ContentObserver dndObserver;
    private boolean dndRegistered = false;
    private boolean gamecubeInstalled = false;

    private String launchAction = null;

    public GameDndSwitcher(Context context, int titleResourceId, String clickAction) {
        super(context, titleResourceId, clickAction);
        // The package check runs once here, so launchAction and the title stay fixed for this
        // instance even if that package is later installed or removed.
        gamecubeInstalled = DeviceUtils.isPackageInstalled(this.context, "com.vivo.gamecube");
        launchAction = gamecubeInstalled ? "com.vivo.gamecube.GAMECUBE" : "com.vivo.settings.acticon.GAME_MODE";
        if (gamecubeInstalled) {
            // When the package is present, the tile shows that app's label instead of the title
            // resource.
            overrideTitle = ApplicationUtils.getInstance(this.context).getAppLabel("com.vivo.gamecube");
        }
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void initListeners() {
        bindState();
        loadAnimations();

        // The observer is built with a null Handler, so onChange may arrive off the handler
        // thread; posting refreshState through handler moves the view update onto handler's
        // thread.
        dndObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                });
            }
        };
        // Passing true also delivers changes to URIs below this setting's URI. Writes made by the
        // click listener come back through this observer, so the icon is refreshed after each
        // toggle without a direct call.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("game_do_not_disturb"), true, dndObserver);

    }

    @Override
    public void bindState() {
        // normalIcon is the "on" drawable and icon the "off" one; updateState picks between them
        // by the flag, so swapping these resources would invert the tile.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_game_dnd_on);

        icon = loadIcon("GameDNDSwitcher", R.drawable.vivo_upslide_switcher_game_dnd_off, icon);

        this.selectedIcon = null;
    }

    // Loads the day and night on/off animations; each listener detaches itself once the composition is ready.
    public void loadAnimations() {
        tabName = "anim_game_mode_switcher_on.json";
        opName = "anim_game_mode_switcher_off.json";
        extraName = "anim_game_mode_switcher_on_night.json";
        specArgument = "anim_game_mode_switcher_off_night.json";

        enterAnimator = animationLoader.load(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                enterComposition = lottieComposition;
                enterAnimator.removeListener(this);
            }
        });
        exitAnimator = animationLoader.load(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                exitComposition = lottieComposition;
                exitAnimator.removeListener(this);
            }
        });
        enableAnimator = animationLoader.load(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                enableComposition = lottieComposition;
                enableAnimator.removeListener(this);
            }
        });
        disableAnimator = animationLoader.load(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                disableComposition = lottieComposition;
                disableAnimator.removeListener(this);
            }
        });

    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean gameDndOn = false;
                ContentResolver resolver = context.getContentResolver();

                // The default 1 treats a device that never wrote the key as on, so the first click
                // writes 0 and shows the close toast.
                int dndOn = Settings.System.getInt(resolver, "game_do_not_disturb", 1);
                gameDndOn = (dndOn == 1);
                UpSlideLog.logInfo("GameDNDSwitcher", "mGameDNDClickListener.onClick(), on = " + gameDndOn);
                // The state is copied into a final local so the posted runnable sees the value
                // read before the write below, not the toggled one.
                final boolean dndEnabled = gameDndOn;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LottieComposition toCompostion;
                        // A flag that is currently on is being turned off, so the off animation is
                        // chosen (disable at night, exit by day); otherwise the on animation
                        // (enable at night, enter by day). Each composition stays null until its
                        // load listener has fired.
                        if (dndEnabled) {
                            toCompostion = controller.isNightModeUsed() ? disableComposition : exitComposition;
                        } else {
                            toCompostion = controller.isNightModeUsed() ? enableComposition : enterComposition;
                        }
                        // The first argument is the state read before the toggle, so true here
                        // means the flag is being switched off.
                        playAnimation(dndEnabled, toCompostion);
                    }
                });

                // Only switching off shows a toast; switching on is silent.
                if (gameDndOn) {
                    Settings.System.putInt(resolver, "game_do_not_disturb", 0);
                    ToastHelper.showToast(context, R.string.vivo_switcher_5rd_game_mode_close_tip);
                } else {
                    Settings.System.putInt(resolver, "game_do_not_disturb", 1);
                }
                // The reported value is the new state: a flag read as 1 leads to putInt 0 and
                // reportSwitch(false), sent as "sw" = "0".
                reportSwitch(!gameDndOn);
            }
        };
    }

    @Override
    public void initData() {

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the press, so the click listener does not also toggle
                // the flag.
                notifyStateChanged();
                launchGameMode();
                return true;
            }
        };
    }

    @Override
    protected void clearOverrideTitle() {
        // The base call resets the title; reapplying the app label afterwards keeps the package's
        // label when it is installed.
        super.clearOverrideTitle();
        if (gamecubeInstalled) {
            overrideTitle = ApplicationUtils.getInstance(context).getAppLabel("com.vivo.gamecube");
        }
    }

    private void updateState() {
        boolean gameDndOn = false;

        // Same default as the click path: a missing key reads as 1, so the tile shows normalIcon
        // and activeColor.
        int dndOn = Settings.System.getInt(context.getContentResolver(), "game_do_not_disturb", 1);
        gameDndOn = (dndOn == 1);

        UpSlideLog.logInfo("GameDNDSwitcher", "update Switcher_" + context.getResources().getString(titleRes) + ", state is " + gameDndOn);
        Drawable drawable = null;
        if (gameDndOn) {
            drawable = normalIcon;
        } else {
            drawable = icon;
        }
        if (drawable != null) {
            // Bounds are set to the drawable's intrinsic size before it goes to applyStyle; a null
            // drawable skips this and is passed on as null.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.color = gameDndOn ? activeColor : textColor;
        // The text is reused from the current view, so only the color and the icon follow the
        // state.
        switcherStyle.text = textView.getText();
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }

    private void launchGameMode() {
        UpSlideLog.logDebug("GameDNDSwitcher", "action = " + launchAction + " 6 = " + gamecubeInstalled);

        // The press is reported before either launch path, so it is counted even when
        // startActivity throws below.
        reportClick();

        // While pending is set, the activity is not started here: the action and flags are packed
        // into a Bundle and sent as a LaunchFromKeyguardEvent of type 2. This path does not carry
        // the "parameter" extra.
        if (pending) {
            Bundle b = new Bundle();
            b.putString("action", launchAction);
            b.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, b);
            EventBus.getDefault().send(event);
        } else {
            try {
                Intent intent = new Intent(launchAction);
                // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("parameter", "com.vivo.upslide");
                context.startActivity(intent);
            } catch (Exception e) {
                UpSlideLog.logError("GameDNDSwitcher", "mGameDNDLongClickListener, e = " + e);
            }
        }
    }

    public void dismissDialog() {
        // Does nothing when no dialog has been assigned.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void reportSwitch(boolean open) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        // The flag is sent as "sw", with "1" for on and "0" for off.
        params.put("sw", open ? "1" : "0");
        CollectDataHelper.getInstance(context).collect("1091", "10910", params);
    }

    private void reportClick() {
        HashMap<String, String> params = new HashMap<String, String>(1);
        CollectDataHelper.getInstance(context).collect("1091", "1091146", params);
    }

    public final void onBusEvent(CollectDataEvent collectDataEvent) {
        // The work is posted to CollectDataHelper, so the flag is read when the runnable runs, not
        // when the event arrives; as elsewhere, a missing key is reported as status "1".
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                boolean gameDndOn = false;
                int dndOn = Settings.System.getInt(context.getContentResolver(), "game_do_not_disturb", 1);
                gameDndOn = (dndOn == 1);
                String status = gameDndOn ? "1" : "0";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("option", "collectData");
                params.put("tab", "GameDNDSwitcher");
                params.put("status", status);
                CollectDataHelper.getInstance(context).collect("1063", "106346", params);
            }
        });
    }
}
