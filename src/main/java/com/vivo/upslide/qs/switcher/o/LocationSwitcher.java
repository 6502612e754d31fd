/*
 * Runs a quick-settings tile for device location based on Settings.Secure.LOCATION_MODE, where any
 * mode other than off counts as on. initListeners binds the icons, starts loading four Lottie
 * animations and registers an observer that re-renders the tile through updateState on handler. A
 * tap plays the matching animation and writes either off or high accuracy. A long press opens the
 * location settings screen, through a keyguard launch event while pending is set; otherwise it
 * starts the screen directly and ignores taps for one second afterwards through
 * longClickInProgress.
 */
package com.vivo.upslide.qs.switcher.o;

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
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class LocationSwitcher extends BaseSwitcher {

    private ContentObserver dndObserver;
    /**
     * Set by the direct long-press path and cleared 1000 ms later by a posted runnable; while it
     * is true, taps are only logged.
     */
    private boolean longClickInProgress = false;

    public LocationSwitcher(Context context, int titleResourceId, String clickAction) {
        super(context, titleResourceId, clickAction);
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void bindState() {
        // normalIcon is shown when location is on and icon when it is off.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_gps_on);

        icon = loadIcon("LocationSwitcher", R.drawable.vivo_upslide_switcher_gps_off, icon);

        this.selectedIcon = null;
    }

    // Loads the day and night on/off animations; each listener detaches itself once the composition is ready.
    public void loadAnimations() {
        tabName = "anim_location_switcher_on.json";
        opName = "anim_location_switcher_off.json";
        extraName = "anim_location_switcher_on_night.json";
        specArgument = "anim_location_switcher_off_night.json";
        // The other four names select the day and night on/off animation files that loadAnimations
        // feeds to the loader.
        statusName = null;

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
    public void initListeners() {
        bindState();
        loadAnimations();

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
        // The observer watches all of Settings.Secure with descendants, so a change to any secure
        // setting, not only the location mode, triggers a refresh.
        context.getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, dndObserver);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while isAnimating() reports true is only logged, so the mode is not
                // written again mid-animation.
                if (isAnimating()) {
                    UpSlideLog.logDebug("LocationSwitcher", "Click during Animation running, return");
                } else if (longClickInProgress) {
                    UpSlideLog.logInfo("LocationSwitcher", "click gps during long click, return");
                } else {
                    ContentResolver resolver = context.getContentResolver();

                    boolean on = isLocationOn(resolver);

                    UpSlideLog.logInfo("LocationSwitcher", "mGpsClickListener.onClick(), on = " + on);

                    // The animation starts before the write; the observer then refreshes the icon
                    // once the new mode is stored.
                    if (on) {
                        LottieComposition toCompostion;
                        toCompostion = controller.isNightModeUsed() ? disableComposition : exitComposition;
                        playAnimation(false, toCompostion);
                        // Any on mode, such as battery saving, is switched to off, and turning
                        // back on always writes high accuracy rather than the earlier mode.
                        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                        // The third argument is the resulting state; the second marks a tap ("0")
                        // against a long press ("1").
                        reportEvent("LocationSwitcher", "0", "0");
                    } else {
                        LottieComposition toCompostion;
                        toCompostion = controller.isNightModeUsed() ? enableComposition : enterComposition;
                        playAnimation(true, toCompostion);
                        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                        reportEvent("LocationSwitcher", "0", "1");
                    }
                }
            }
        };
    }

    @Override
    public void initData() {

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In the pending path the settings action is sent as a LaunchFromKeyguardEvent of
                // type 2 instead of being started here, and longClickInProgress is not set.
                if (pending) {
                    UpSlideLog.logInfo("LocationSwitcher", "mGpsLongClickListener");

                    notifyStateChanged();

                    Bundle b = new Bundle();
                    b.putString("action", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    b.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, b);
                    EventBus.getDefault().send(event);

                    reportEvent("LocationSwitcher", "1", "1");
                } else {
                    try {
                        UpSlideLog.logInfo("LocationSwitcher", "mGpsLongClickListener");
                        // The flag is set before the launch, so taps that arrive while the
                        // settings screen opens are ignored.
                        longClickInProgress = true;

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        notifyStateChanged();

                        reportEvent("LocationSwitcher", "1", "1");
                    } catch (Exception e) {
                        UpSlideLog.logError("LocationSwitcher", "mGpsLongClickListener, e = " + e);
                    } finally {
                        // The reset is posted from finally, so the flag clears after 1000 ms
                        // whether or not startActivity threw.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                longClickInProgress = false;
                            }
                        }, 1000);
                    }
                }
                // Both paths return true, so the press is consumed and does not also run the click
                // listener.
                return true;
            }
        };
    }

    private void updateState() {
        ContentResolver resolver = context.getContentResolver();
        boolean on = isLocationOn(resolver);
        UpSlideLog.logInfo("LocationSwitcher", "update Switcher_" + context.getResources().getString(titleRes) + ", state is " + on);
        Drawable drawable = null;
        if (on) {
            drawable = normalIcon;
        } else {
            drawable = icon;
        }
        if (drawable != null) {
            // Bounds are set to the intrinsic size; a null drawable skips this and is applied as
            // null.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.text = textView.getText();
        switcherStyle.color = on ? activeColor : textColor;
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }

    public boolean isLocationOn(ContentResolver resolver) {
        // The default OFF makes a missing key read as off; a stored LOCATION_MODE_SENSORS_ONLY,
        // for example, returns true.
        int locationMode = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public final void onBusEvent(CollectDataEvent collectDataEvent) {
        // The mode is read when the posted runnable runs, not when the event arrives, and is
        // reported as status "1" or "0".
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                boolean on = isLocationOn(resolver);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("option", "collectData");
                params.put("tab", "LocationSwitcher");
                params.put("status", on ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", params);
            }
        });
    }
}
