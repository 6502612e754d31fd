/*
 * Drives a quick-settings tile for the Wi-Fi hotspot. Clicks start or stop Wi-Fi tethering through
 * ConnectivityManager. Long clicks open tether settings, either directly or through a keyguard
 * launch event. The tile look follows mWifiApState, which only onWifiApStateChanged updates from
 * the state broadcast. After a toggle the tile shows a transitional look at once, and delayHandler
 * redraws it after six seconds unless a settled state arrives first. Lottie compositions loaded in
 * loadAnimations back the on and in-progress animations, and mAnimRunning holds off clicks and
 * visible redraws while the on animation plays.
 */
package com.vivo.upslide.qs.switcher.wifiap;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.TelephonyManager;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.android.settingslib.RestrictedLockUtils;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class WifiApSwitcher extends BaseSwitcher {

    private static final String NAME = "WifiApSwitcher";
    /**
     * Static, so it is shared by every instance. It becomes true when a click passes the airplane,
     * restriction and animation checks, and stays true until resetAfterDelay clears it.
     */
    public static boolean sWifiApPending;
    /**
     * The state treated as off. The click switch starts tethering from it, airplane mode blocks a
     * click in it, and a broadcast without the extra falls back to it.
     */
    private static final int DEFAULT_WIFI_AP_STATE = 11;
    private static final int MSG_CLEAR_TIP = 1001;
    /**
     * Delay in milliseconds between a toggle and the MSG_CLEAR_TIP redraw. Reaching DISABLED or
     * ENABLED in refreshState cancels that message.
     */
    private static final int TIP_DURATION = 6000;

    /**
     * Passed to startTethering. Both outcomes are ignored, so the tile only learns the result from
     * the state broadcast.
     */
    private TetheringCallback mTetheringCallback = new TetheringCallback() {
        @Override
        public void onTetheringStarted() {
        }

        @Override
        public void onTetheringFailed() {
        }
    };
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private int mWifiApState = DEFAULT_WIFI_AP_STATE;
    private TelephonyManager telephonyManager;
    /**
     * Read in the constructor and afterwards only in refreshAirplaneMode. Until that method runs,
     * the cached value can differ from the setting.
     */
    private boolean mAirplaneModeOn;
    private FtTelephony mFtTelephony;
    /**
     * True only while playOnAnimation's animation runs. It drops clicks and, while the tile is
     * visible, skips refreshState.
     */
    private boolean mAnimRunning = false;

    /**
     * Also given to startTethering as the callback handler. Only MSG_CLEAR_TIP is acted on here.
     */
    private Handler delayHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == MSG_CLEAR_TIP) {
                resetAfterDelay();
            }
        }
    };

    public WifiApSwitcher(Context context, int index, String plugin) {
        super(context, index, plugin);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        mFtTelephony = FtTelephonyAdapter.getFtTelephony(context);
        mAirplaneModeOn = isAirplaneModeOn();
        // Created without a handler, so onChange posts its work onto handler before logging the
        // current state.
        ContentObserver dataConnectionObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpSlideLog.logDebug(NAME, "onChange >>> mWifiApState = " + mWifiApState);
                        if (mAirplaneModeOn && mWifiApState != DEFAULT_WIFI_AP_STATE) {
                        }
                    }
                });
            }
        };

        // Registers the same observer on each per-slot key, for example mobile_data0 and
        // mobile_data1 on a two-slot phone, and then on the global mobile data key.
        int mPhoneCount = TelephonyManager.getDefault().getPhoneCount();
        for (int slot = 0; slot < mPhoneCount; slot++) {
            this.context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("mobile_data" + slot),
                    false, dataConnectionObserver);
        }
        this.context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.MOBILE_DATA),
                false, dataConnectionObserver);
    }

    @Override
    public void refreshState() {
        UpSlideLog.logDebug(NAME, "refreshDisplay >>> current wifi ap state is " + mWifiApState);
        // A redraw is skipped only while the on animation runs with the tile visible.
        // onAnimationEnd calls refreshState again to catch up.
        if (!mAnimRunning || !visible) {
            Drawable drawable = icon;
            int color = textColor;
            // Transitional states use selectedIcon at alpha 76 (about 30% of 255) with the active
            // color. Settled states use full alpha. Any state outside these four cases keeps icon
            // and textColor and leaves the alpha unchanged.
            switch (mWifiApState) {
                case WifiManager.WIFI_AP_STATE_DISABLING:
                    drawable = selectedIcon;
                    drawable.setAlpha(76);
                    color = activeColor;
                    if (animationView != null) {
                        animationView.e();
                    }

                    break;

                case WifiManager.WIFI_AP_STATE_DISABLED:
                    drawable = this.icon;
                    drawable.setAlpha(255);
                    color = textColor;
                    if (animationView != null) {
                        animationView.e();
                    }
                    // A settled state makes the pending six-second redraw unnecessary, so it is
                    // removed.
                    delayHandler.removeMessages(MSG_CLEAR_TIP);
                    break;

                case WifiManager.WIFI_AP_STATE_ENABLING:
                    drawable = selectedIcon;
                    drawable.setAlpha(76);
                    color = activeColor;
                    if (animationView != null) {
                        // The in-progress animation plays only when a theme is available and the
                        // tile is visible.
                        if (controller.isThemeAvailable() && visible) {
                            animationView.setVisibility(View.VISIBLE);
                            playOffAnimation();
                        }
                    }
                    break;

                case WifiManager.WIFI_AP_STATE_ENABLED:
                    // normalIcon and selectedIcon come from the same resource, so ENABLED differs
                    // from the transitional look only by full alpha.
                    drawable = normalIcon;
                    drawable.setAlpha(255);
                    color = activeColor;
                    if (animationView != null) {
                        animationView.e();
                    }
                    delayHandler.removeMessages(MSG_CLEAR_TIP);
                    break;

            }

            // When the chosen drawable is null, no style is applied and the tile keeps its
            // previous look.
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                BaseSwitcher.SwitcherStyle style = new BaseSwitcher.SwitcherStyle();
                style.color = color;
                style.text = textView.getText();
                style.icon = drawable;

                applyStyle(style);
            }
        }
    }

    /**
     * Shows the transitional look straight after a click, before any state broadcast arrives. The
     * next refreshState replaces it.
     */
    public void applyTextLayout() {
        Drawable drawable = selectedIcon;
        if (drawable != null) {
            drawable.setAlpha(76);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            BaseSwitcher.SwitcherStyle waveStyle = new BaseSwitcher.SwitcherStyle();
            waveStyle.color = activeColor;
            waveStyle.text = textView.getText();
            waveStyle.icon = drawable;
            applyStyle(waveStyle);
        }
    }

    /**
     * Each of the four files gets a listener that stores its composition when the result arrives.
     * The plain files serve day mode and the _night files serve night mode, chosen through
     * controller.isNightModeUsed when playing. Until enterComposition is stored, playOnAnimation
     * does nothing.
     */
    public void loadAnimations() {
        tabName =  "anim_wifiap_switcher_on.json";
        opName = null;
        statusName = "anim_wifiap_switcher_ing.json";
        extraName = "anim_wifiap_switcher_on_night.json";
        fallbackSpec = "anim_wifiap_switcher_ing_night.json";

        enterAnimator = animationView.a(tabName);
        enterAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                enterComposition = lottieComposition;
                enterAnimator.b(this);
            }
        });

        exitAnimator = animationView.a(statusName);
        exitAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                exitComposition = lottieComposition;
                exitAnimator.b(this);
            }
        });
        enableAnimator = animationView.a(extraName);
        enableAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                enableComposition = lottieComposition;
                enableAnimator.b(this);
            }
        });
        disableAnimator = animationView.a(fallbackSpec);
        disableAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition lottieComposition) {
                disableComposition = lottieComposition;
                disableAnimator.b(this);
            }
        });
    }

    @Override
    public void initListeners() {
        // Icons are bound before loadAnimations runs. loadAnimations dereferences animationView
        // directly, so the view must already be assigned when this is called.
        bindState();
        loadAnimations();
    }

    @Override
    public void bindState() {
        this.normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_wifi_ap_on);
        this.icon = loadIcon(NAME, R.drawable.vivo_upslide_switcher_wifi_ap_off, this.icon);
        this.selectedIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_wifi_ap_on);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                UpSlideLog.logDebug(NAME, "onClick >>> current wifi ap state is " + mWifiApState);
                if (wifiManager != null && telephonyManager != null) {
                    // Checks run in this order. Airplane mode with the hotspot off shows a toast.
                    // An overseas build with tethering restricted only refreshes, and
                    // isTetheringRestricted also shows the admin details. A running animation
                    // drops the click. Only a click that passes all three sets sWifiApPending.
                    if (mWifiApState == DEFAULT_WIFI_AP_STATE && mAirplaneModeOn) {
                        ToastHelper.showToast(context, R.string.vivo_switcher_offline_forbidden);
                    } else if (SystemFeatures.isOverseas() && isTetheringRestricted()) {
                        notifyStateChanged();
                        UpSlideLog.logInfo(NAME, "Disallow config tethering!");
                    } else if (mAnimRunning || isAnimating()) {
                        UpSlideLog.logDebug(NAME,
                                "Click during Animation running, return" + "isOnAnimRunning = " + mAnimRunning
                                        + "isAnimRunning() = " + isAnimating());
                        return;
                    } else {
                        sWifiApPending = true;
                        // Transitional states return before onToggleResult, leaving sWifiApPending
                        // set until resetAfterDelay next runs. A state outside these cases starts
                        // nothing but still reaches onToggleResult.
                        switch (mWifiApState) {
                            case WifiManager.WIFI_AP_STATE_ENABLING:
                            case WifiManager.WIFI_AP_STATE_DISABLING:
                                return;
                            case WifiManager.WIFI_AP_STATE_ENABLED:
                                connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI);
                                reportEvent(NAME, "0", "0");
                                break;
                            case DEFAULT_WIFI_AP_STATE:
                                // delayHandler is the handler on which mTetheringCallback is
                                // invoked.
                                connectivityManager.startTethering(
                                        ConnectivityManager.TETHERING_WIFI, true,
                                        mTetheringCallback, delayHandler);
                                // The on animation starts only when the view exists, a theme is
                                // available and the tile is visible. Otherwise the tile just takes
                                // the transitional look.
                                if (animationView != null && controller.isThemeAvailable() && visible) {
                                    animationView.e();
                                    animationView.setVisibility(View.VISIBLE);
                                    playOnAnimation();
                                }
                                reportEvent(NAME, "0", "1");
                                break;
                        }
                        // Always passes true, so every toggle that reaches this line shows the
                        // transitional look and arms the six-second redraw.
                        onToggleResult(true);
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
                // A restriction takes precedence over everything else. When pending, the settings
                // action and flags travel in a keyguard launch event instead of a direct start. A
                // failed direct start is logged and is still reported like a successful one.
                if (SystemFeatures.isOverseas() && isTetheringRestricted()) {
                    notifyStateChanged();
                    UpSlideLog.logInfo(NAME, "Disallow config tethering!");
                } else if (pending) {
                    notifyStateChanged();
                    Bundle options = new Bundle();
                    options.putString("action", "android.settings.VIVO_TETHER_SETTINGS");
                    options.putInt("flags",
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, options);
                    EventBus.getDefault().send(event);
                    reportEvent(NAME, "1", "1");
                } else {
                    try {
                        Intent intent = new Intent("android.settings.VIVO_TETHER_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("fromwhere", "com.vivo.upslide");
                        context.startActivity(intent);
                        notifyStateChanged();
                    }  catch (Exception e) {
                        UpSlideLog.logError(NAME, "onLongClick >>> e = " + e);
                    }
                    reportEvent(NAME, "1", "1");
                }
                return true;
            }
        };
    }

    protected void playOnAnimation() {
        // Guarded by mAnimRunning, so a call while the animation plays is ignored. End clears the
        // flag and redraws. Cancel clears the flag and hides the view without a redraw.
        if (!mAnimRunning && enterComposition != null && visible) {
            mAnimRunning = true;
            animationView.c(false);
            animationView.setImageAssetsFolder("images/");
            animationView.b();
            animationView.setComposition(controller.isNightModeUsed() ? enableComposition : enterComposition);
            animationView.c();
            animationView.a(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    mAnimRunning = false;
                    refreshState();
                }

                public void onAnimationCancel(Animator animation) {
                    mAnimRunning = false;
                    animationView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animator animation) {
                }

            });
        }
    }

    /**
     * Animation execution
     */
    private void playOffAnimation() {
        // Unlike playOnAnimation, this neither checks nor sets mAnimRunning, so clicks and redraws
        // are not held off while it plays. It also does not check whether the compositions have
        // loaded.
        if (controller.isThemeAvailable() && visible) {
            animationView.c(true);
            animationView.setImageAssetsFolder("images/");
            animationView.b();
            animationView.setComposition(controller.isNightModeUsed() ? disableComposition : exitComposition);
            animationView.c();
            animationView.a(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                }

                public void onAnimationCancel(Animator animation) {
                    animationView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * The state field changes at once, but a DISABLED broadcast is drawn only after 3000 ms while
     * other states are drawn immediately. For example, after DISABLED the icon waits 3 s, while a
     * click in that window already sees the off state. After ENABLED, the immediate redraw cancels
     * MSG_CLEAR_TIP.
     */
    public void onWifiApStateChanged(Intent intent) {
        UpSlideLog.logDebug(NAME, "onWifiApStateChanged >>> intent = " + intent);
        if (intent != null) {
            mWifiApState = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE,
                    DEFAULT_WIFI_AP_STATE);
            if (mWifiApState == WifiManager.WIFI_AP_STATE_DISABLED) {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetAfterDelay();
                    }
                }, 3000);
            } else {
                resetAfterDelay();
            }
        }
    }

    public void refreshAirplaneMode() {
        mAirplaneModeOn = isAirplaneModeOn();
    }

    private void onToggleResult(boolean result) {
        UpSlideLog.logDebug(NAME, "onClick >>> result = " + result);
        if (result) {
            applyTextLayout();
            // Removing the old message first means only the newest toggle's six-second timer
            // fires.
            delayHandler.removeMessages(MSG_CLEAR_TIP);
            delayHandler.sendEmptyMessageDelayed(MSG_CLEAR_TIP, TIP_DURATION);
        }
    }

    private void resetAfterDelay() {
        // Shared end point for the timer message and the state broadcasts: it redraws first and
        // then releases sWifiApPending.
        refreshState();
        sWifiApPending = false;
    }

    /**
     * Reads through Settings.System using the global key name. Any non-zero value counts as on,
     * and a failed lookup counts as off.
     */
    private boolean isAirplaneModeOn() {
        int airplaneMode = 0;
        try {
            airplaneMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        } catch (Exception e) {
            UpSlideLog.logDebug(NAME, "isAirplaneModeOn >>> operating database occurs errors!");
        }
        boolean airplaneModeOn = false;
        if (airplaneMode != 0) {
            airplaneModeOn = true;
        }
        UpSlideLog.logDebug(NAME, "isAirplaneModeOn >>> airplaneModeOn = " + airplaneModeOn);
        return airplaneModeOn;
    }

    /**
     * Has a side effect: when the user restriction is set, it also opens the admin support
     * details, so each blocked click or long click shows them.
     */
    private boolean isTetheringRestricted() {
        RestrictedLockUtils.EnforcedAdmin admin = ((UserManager) context.getSystemService(Context.USER_SERVICE))
                .hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING) ? RestrictedLockUtils.EnforcedAdmin
                .createDefaultEnforcedAdminWithRestriction(UserManager.DISALLOW_CONFIG_TETHERING) : null;
        boolean disallowed = admin != null;
        if (disallowed) {
            RestrictedLockUtils.sendShowAdminSupportDetailsIntent(context, admin);
        }
        return disallowed;
    }

    /**
     * Gives empty defaults for both tethering outcomes.
     */
    public abstract static class TetheringCallback
            extends ConnectivityManager.OnStartTetheringCallback {

        @Override
        public void onTetheringStarted() {
        }

        @Override
        public void onTetheringFailed() {
        }
    }

    public final void onBusEvent(CollectDataEvent collectDataEvent) {
        // Status is reported as 1 only when the hotspot is fully ENABLED; transitional and off
        // states report 0.
        boolean on = true;
        if (mWifiApState != WifiManager.WIFI_AP_STATE_ENABLED) {
            on = false;
        }
        HashMap<String, String> busData = new HashMap<>();
        busData.put("option", "collectData");
        busData.put("tab", NAME);
        String status = on ? "1" : "0";
        busData.put("status", status);
        CollectDataHelper.getInstance(context).collect("1063", "106346", busData);
    }
}
