/*
 * Runs the Wi-Fi tile of a quick-settings panel. It shows the Wi-Fi state through icon, colour and
 * text, toggles Wi-Fi on a tap, opens Wi-Fi settings on a long press, and plays Lottie animations
 * while Wi-Fi turns on. initListeners loads the drawables and the four animation compositions,
 * then registers a WifiReceiver for four Wi-Fi broadcasts and hands it this switcher. The public
 * getters and setters expose scan timing, scan results and supplicant and network state to that
 * receiver and other callers. The animationRunning flag is shared by the click path, refreshState
 * and playAnimation, so the button is not redrawn while the turn-on animation plays.
 */
package com.vivo.upslide.qs.switcher.WifiSwitcher;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.wifiap.WifiApSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;
import java.util.List;

public class WifiSwitcher extends BaseSwitcher {
    /**
     * Static, so setting it from one instance affects every WifiSwitcher. When updateButton falls
     * back to the title while this is false, it resets it to true. Both branches there show the
     * same title text.
     */
    private static boolean showDefaultTitle = true;
    private AlertDialog tetherDialog;
    private AlertDialog pendingDialog;
    private WifiManager wifiManager;
    //WifiScanResult
    private List<ScanResult> scanResults = null;
    /**
     * Set while a long press is opening Wi-Fi settings, and cleared by a delayed task 1000 ms
     * later. Taps during that window are ignored.
     */
    private boolean longClickInProgress = false;
    private WifiStateChecker wifiStateChecker = null;
    private boolean showSsid = false;
    private boolean scanPending = false;
    /**
     * Wall-clock time of the last scan result. It must use the same clock as
     * System.currentTimeMillis, because onClick subtracts it from that value.
     */
    private long lastScanResultTime = 0;
    private long scanStartTime = 0;
    /**
     * Scan results older than this many milliseconds (10 s) count as stale. For example, a last
     * result at 1000 and a tap at 12000 differ by 11000, which is more than 10000, so a tap that
     * turns Wi-Fi on requests a fresh scan.
     */
    private long scanResultMaxAge = 10 * 1000;
    private NetworkInfo networkInfo = null;
    private SupplicantState supplicantState = null;
    private boolean stateReceived = false;
    /**
     * Measured with elapsedRealtime. It starts at 0, so the first tap passes unless the device has
     * been up for less than 400 ms.
     */
    private long lastClickTime = 0;
    /**
     * Cleared just before a scan task is submitted and set again after startScan runs, so repeated
     * taps in between do not queue a second scan.
     */
    private boolean scanAllowed = true;
    /**
     * True from the start of playAnimation until the animation ends or is cancelled. While it is
     * true and the tile is visible, refreshState leaves the button alone and taps are rejected.
     */
    private boolean animationRunning = false;

    /**
     * The context field is set by the super constructor, so the checker and WifiManager are
     * created only after super returns.
     */
    public WifiSwitcher(Context context, int titleRes, String key) {
        super(context, titleRes, key);
        wifiStateChecker = new WifiStateChecker(this.context);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Skips the redraw only while the turn-on animation runs on a visible tile. onAnimationEnd
     * calls this again, so the skipped update is applied afterwards.
     */
    @Override
    public void refreshState() {
        if (!animationRunning || !visible) {
            updateButton();
        }
    }

    /**
     * When the animation is running on a visible tile, the request is dropped, not stored, so the
     * static flag keeps its old value.
     */
    public void setShowDefaultTitle(boolean showDefaultTitle) {
        if (!animationRunning || !visible) {
            WifiSwitcher.showDefaultTitle = showDefaultTitle;
            updateButton();
        }
    }

    /**
     * normalIcon and selectedIcon come from the same "on" resource through separate getDrawable
     * calls. updateButton uses normalIcon for the enabled state and selectedIcon, at reduced
     * alpha, for the transitional state.
     */
    @Override
    public void bindState() {
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_wifi_on);
        icon = loadIcon("WifiSwitcher", R.drawable.vivo_upslide_switcher_wifi_off, icon);
        selectedIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_wifi_on);
    }

    /**
     * Names four Lottie assets, a day and a night variant for the turn-on animation and for the
     * in-progress animation, and starts loading each one. Each listener stores its composition in
     * the matching field when onResult fires. Until then the field stays null, and playAnimation
     * skips a null composition, so a tap before loading ends plays nothing.
     */
    public void applyTextLayout() {
        this.tabName = "anim_wifi_switcher_on.json";
        this.opName = null;
        this.statusName = "anim_wifi_switcher_ing.json";

        this.extraName = "anim_wifi_switcher_on_night.json";


        this.fallbackSpec = "anim_wifi_switcher_ing_night.json";
        enterAnimator = animationView.a(tabName);
        enterAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.b(this);
            }
        });
        exitAnimator = animationView.a(statusName);
        exitAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                exitAnimator.b(this);
            }
        });

        enableAnimator = animationView.a(extraName);
        enableAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.b(this);
            }
        });
        disableAnimator = animationView.a(fallbackSpec);
        disableAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                disableAnimator.b(this);
            }
        });
    }

    @Override
    public void notifyStateChanged() {
        super.notifyStateChanged();
    }

    /**
     * Icons and compositions are prepared before the receiver is registered, so broadcasts that
     * refresh the button find them ready.
     */
    @Override
    public void initListeners() {
        bindState();
        applyTextLayout();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(new WifiReceiver(this), intentFilter);
    }

    /**
     * Accepts a tap only if at least 400 ms have passed since the last accepted tap. Rejected taps
     * do not move lastClickTime: with an accepted tap at 1000, one at 1300 is rejected (diff 300),
     * and one at 1450 is accepted (diff 450).
     */
    private boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        long diff = now - lastClickTime;
        UpSlideLog.logDebug("WifiSwitcher", "now = " + now + " diff = " + diff);
        if (diff < 400) {
            return false;
        } else {
            lastClickTime = now;
            return true;
        }
    }

    @Override
    public void initViews() {
        // The checks run in this order: debounce, hotspot pending flag, long press in progress,
        // then animation state. The debounce comes first, so a tap later rejected by another check
        // still updates lastClickTime.
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) {
                    UpSlideLog.logInfo("WifiSwitcher", "click too fastly");
                } else if (WifiApSwitcher.sWifiApPending) {
                    UpSlideLog.logDebug("WifiSwitcher", "WifiApSwitcher.sWifiApSwitcherClicked is true");
                } else if (longClickInProgress) {
                    UpSlideLog.logInfo("WifiSwitcher", "click wifi during long click, return");
                } else if (!animationRunning && !isAnimating()) {
                    UpSlideLog.logInfo("WifiSwitcher", "mWifiClickListener.onClick()");
                    if (wifiStateChecker != null) {
                        int actualState = wifiStateChecker.getActualState(context);
                        UpSlideLog.logInfo("WifiSwitcher", "click wifi-button, ActualState = " + actualState);
                        // 0 = disabled, 1 = enabled, 2 and 3 = switching
                        if (actualState != 2 &&
                                actualState != 3) {
                            // A state outside 0 to 3 reaches the default branch and returns
                            // without toggling.
                            switch (actualState) {
                                case 0:
                                    // Turning Wi-Fi on while the hotspot is enabled or enabling
                                    // shows a confirmation dialog and returns without toggling.
                                    // The dialog's positive button does the toggle.
                                    if (wifiManager != null) {
                                        int tetherState = wifiManager.getWifiApState();
                                        if (tetherState == WifiManager.WIFI_AP_STATE_ENABLED ||
                                                tetherState == WifiManager.WIFI_AP_STATE_ENABLING) {
                                            showTetherDialog();
                                            return;
                                        }
                                    }
                                    // On this feature path, settings are opened and execution
                                    // still falls through to the animation, scan and toggle below.
                                    if (SystemFeatures.isCmccRw()) {
                                        WifiReceiver.setSettingsLaunched(true);
                                        Intent wifiIntent = new Intent("android.settings.VIVO_WIFI_SETTINGS");
                                        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        wifiIntent.putExtra("fromwhere", "statusbar");
                                        context.startActivity(wifiIntent);
                                        notifyStateChanged();
                                    }
                                    // Night mode picks the enable composition and day mode the
                                    // enter composition. Nothing plays without an available theme
                                    // or a visible tile.
                                    if (animationView != null && controller.isThemeAvailable() && visible) {
                                        animationView.e();
                                        animationView.setVisibility(View.VISIBLE);
                                        playAnimation(true, controller.isNightModeUsed() ? enableComposition : enterComposition);
                                    }
                                    if (System.currentTimeMillis() - lastScanResultTime > scanResultMaxAge && scanAllowed) {
                                        UpSlideLog.logInfo("WifiSwitcher", "The scan result is too old , so we request a new scan");
                                        // Old results are dropped before the new scan, so
                                        // getScanResults returns null until a setter stores fresh
                                        // ones.
                                        if (scanResults != null) {
                                            scanResults.clear();
                                            scanResults = null;
                                        }
                                        scanAllowed = false;
                                        BackgroundExecutor.getInstance().submitTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (wifiManager != null) {
                                                    wifiManager.startScan();
                                                    scanAllowed = true;
                                                }
                                            }
                                        });
                                    }
                                    // Set on every tap that turns Wi-Fi on, whether or not a new
                                    // scan was requested just above.
                                    scanPending = true;
                                    scanStartTime = System.currentTimeMillis();
                                    UpSlideLog.logInfo("WifiSwitcher", "onClick startScan");
                                    // Reports "0","1" for a tap that turns Wi-Fi on. Turning off
                                    // reports "0","0", and a long press reports "1","1".
                                    reportEvent("WifiSwitcher", "0", "1");
                                    break;
                                case 1:
                                    UpSlideLog.logDebug("WifiSwitcher", "state == STATE_ENABLED");
                                    // The global setting defaults to 0. A positive value is reset
                                    // to 0, and Wi-Fi is toggled and refreshed here with an early
                                    // return, so that path skips the turn-off report.
                                    int keepWIFIOn = SettingsUtils.GlobalSettings.getInt(context,
                                            SettingsUtils.GlobalSettings.wifiDisplayOnKey, 0);
                                    UpSlideLog.logDebug("WifiSwitcher", "state == STATE_ENABLED" + keepWIFIOn);
                                    if (keepWIFIOn > 0) {
                                        SettingsUtils.GlobalSettings.putInt(context, SettingsUtils.GlobalSettings.wifiDisplayOnKey, 0);
                                        wifiStateChecker.toggleState(context);
                                        refreshState();
                                        return;
                                    } else {
                                        reportEvent("WifiSwitcher", "0", "0");
                                    }
                                    break;
                                default:
                                    return;
                            }
                            // Shared by the off and on cases after their extra steps. refreshState
                            // then redraws unless the turn-on animation is running on a visible
                            // tile.
                            wifiStateChecker.toggleState(context);
                            refreshState();
                        }
                    }
                } else {
                    UpSlideLog.logDebug("WifiSwitcher", "Click during Animation running, " +
                            "return" + "isOnAnimRunning = " + animationRunning + "isAnimRunning() = " + isAnimating());
                }
            }
        };
    }

    @Override
    public void initData() {
        // Returning true consumes the long press so no click follows it. When pending is set,
        // settings are requested through a LaunchFromKeyguardEvent carrying the action and flags
        // instead of a direct startActivity. 805306368 equals 268435456 | 536870912, the same
        // flags the direct path adds.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if (pending) {
                    notifyStateChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "android.settings.VIVO_WIFI_SETTINGS");
                    bundle.putInt("flags", 805306368);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, bundle);
                    EventBus.getDefault().send(event);
                    reportEvent("WifiSwitcher", "1", "1");
                } else {
                    // The finally block posts the reset even if startActivity throws, so a failed
                    // launch still blocks taps for only 1000 ms.
                    try {
                        longClickInProgress = true;
                        Intent wifiIntent = new Intent("android.settings.VIVO_WIFI_SETTINGS");
                        wifiIntent.addFlags(268435456 | 536870912);
                        context.startActivity(wifiIntent);
                        notifyStateChanged();
                        reportEvent("WifiSwitcher", "1", "1");
                    } catch (Exception e) {
                        UpSlideLog.logError("WifiSwitcher", "mWifiLongClickListener, e = " + e);
                    } finally {
                        // add delay executing to avoid onLongClick be invoke
                        // fast click
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                longClickInProgress = false;
                            }
                        }, 1000);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Maps the tri-state to a drawable, colour and text, then applies them in one SwitcherStyle.
     * State 0 uses the off icon at full alpha with textColor. State 1 uses normalIcon with
     * activeColor and, when enabled, the SSID. State 5 uses selectedIcon with activeColor. For any
     * other state the drawable stays null and no bounds are set.
     */
    private void updateButton() {
        Drawable targetDrawable = null;
        int targetIconColor = textColor;
        String targetText = null;
        if (wifiStateChecker != null) {
            UpSlideLog.logInfo("WifiSwitcher", "update wifi-button, TriState = " + wifiStateChecker.getTriState(context));
            switch (wifiStateChecker.getTriState(context)) {
                case 0:
                    targetDrawable = icon;
                    targetDrawable.setAlpha(255);
                    targetIconColor = textColor;
                    if (animationView != null) {
                        animationView.e();
                    }
                    break;
                case 1:
                    targetDrawable = normalIcon;
                    targetDrawable.setAlpha(255);
                    targetIconColor = activeColor;
                    if (showSsid) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                targetText = wifiInfo.getSSID();
                                // getSSID returns a UTF-8 name wrapped in double quotes, so the
                                // outer characters are cut. For example, "\"Home\"" has length 6
                                // and becomes "Home". A string of 2 characters or fewer is kept as
                                // is.
                                int len = targetText.length();
                                if (len > 2) {
                                    targetText = targetText.substring(1, len - 1);
                                }
                            }
                        }
                    }
                    if (animationView != null) {
                        animationView.e();
                    }
                    break;
                // Alpha 76 out of 255 is about 30% opacity, marking the transitional state. The
                // in-progress animation plays only while turning on. Otherwise the animation view
                // is handled as in the stable states.
                case 5:
                    if (wifiStateChecker.isTurningOn()) {
                        targetDrawable = selectedIcon;
                        targetIconColor = activeColor;
                        targetDrawable.setAlpha(76);
                        if (animationView != null && controller.isThemeAvailable() && visible) {
                            animationView.setVisibility(View.VISIBLE);
                            playScanningAnimation();
                        }
                    } else {
                        targetDrawable = selectedIcon;
                        targetIconColor = activeColor;
                        targetDrawable.setAlpha(76);
                        if (animationView != null) {
                            animationView.e();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (targetDrawable != null) {
                // Width and height both use the intrinsic height, so the bounds are square.
                targetDrawable.setBounds(0, 0, targetDrawable.getIntrinsicHeight(),
                        targetDrawable.getIntrinsicHeight());
            }
        } else {
            targetDrawable = icon;
            targetDrawable.setBounds(0, 0, targetDrawable.getIntrinsicHeight(),
                    targetDrawable.getIntrinsicHeight());
        }
        String defText = context.getString(titleRes);
        // WifiManager reports an unknown network as "<unknown ssid>". The quote-stripping above
        // turns it into "unknown ssid" (14 characters become 12), so this check catches it and
        // shows the title instead.
        if (targetText == null || "unknown ssid".equals(targetText)) {
            if (showDefaultTitle) {
                targetText = context.getString(titleRes);
            } else {
                showDefaultTitle = true;
                targetText = defText;
            }
        }
        BaseSwitcher.SwitcherStyle style = new BaseSwitcher.SwitcherStyle();
        style.text = targetText;
        style.color = targetIconColor;
        style.icon = targetDrawable;
        applyStyle(style);
    }

    /**
     * Runs only when the composition has loaded, no animation is running and the tile is visible.
     * End clears the flag and calls refreshState to apply the state skipped meanwhile. Cancel
     * clears the flag and hides the view without refreshing.
     */
    @Override
    protected void playAnimation(boolean mIsManualMode, LottieComposition composition) {
        if (composition != null && !animationRunning && visible) {
            animationRunning = true;
            animationView.setVisibility(View.VISIBLE);
            animationView.c(false);
            animationView.setImageAssetsFolder("images/");
            animationView.b();
            animationView.setComposition(composition);
            animationView.c();
            animationView.a(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animationRunning = false;
                    refreshState();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animationRunning = false;
                    animationView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Does not touch animationRunning, so refreshes and taps continue while it plays. The view is
     * hidden when it ends or is cancelled. updateButton calls it on each refresh in the turning-on
     * state.
     */
    private void playScanningAnimation() {
        if (controller.isThemeAvailable() && visible) {
            animationView.c(true);
            animationView.setImageAssetsFolder("images/");
            animationView.b();
            animationView.setComposition(controller.isNightModeUsed() ? disableComposition : exitComposition);
            animationView.c();
            animationView.a(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animationView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animationView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * The positive button opens Wi-Fi settings, through the keyguard event when pending is set and
     * directly otherwise, and then toggles Wi-Fi. The negative button only closes the dialog. The
     * dismiss listener is attached after show and calls updateDialogSetting.
     */
    private void showTetherDialog() {
        notifyStateChanged();
        tetherDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.vivo_switcher_dialog_title_tips)
                .setMessage(SystemFeatures.isOverseas() ?
                        R.string.vivo_switcher_wifi_open_tips_while_tethered_ex :
                        R.string.vivo_switcher_wifi_open_tips_while_tethered)
                .setPositiveButton(R.string.vivo_switcher_wifi_open_tips_sure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                notifyStateChanged();
                                if (pending) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("action", "android.settings.VIVO_WIFI_SETTINGS");
                                    bundle.putInt("flags", 268435456 | 536870912);
                                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, bundle);
                                    EventBus.getDefault().send(event);
                                } else {
                                    Intent wifiIntent = new Intent("android.settings.VIVO_WIFI_SETTINGS");
                                    wifiIntent.addFlags(268435456 | 536870912);
                                    context.startActivity(wifiIntent);
                                }
                                wifiStateChecker.toggleState(context);
                                refreshState();
                            }
                        })
                .setNegativeButton(R.string.vivo_switcher_wifi_open_tips_cancel, null)
                .create();
        tetherDialog.getWindow().setType(2009);
        tetherDialog.show();
        showUpslideDialog();
        tetherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateDialogSetting();
            }
        });
    }

    public boolean isShowSsid() {
        return showSsid;
    }

    public void setShowSsid(boolean showSsid) {
        this.showSsid = showSsid;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * These accessors only store or return fields. Values given to setLastScanResultTime must be
     * wall-clock milliseconds, matching the comparison in onClick.
     */
    public void setScanStartTime(long scanStartTime) {
        this.scanStartTime = scanStartTime;
    }

    public WifiStateChecker getWifiStateChecker() {
        return wifiStateChecker;
    }

    public void setScanResults(List<ScanResult> scanResults) {
        this.scanResults = scanResults;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    public Context getContext() {
        return context;
    }

    public void setLastScanResultTime(long lastScanResultTime) {
        this.lastScanResultTime = lastScanResultTime;
    }

    public boolean isScanPending() {
        return scanPending;
    }

    public void setScanPending(boolean scanPending) {
        this.scanPending = scanPending;
    }

    public SupplicantState getSupplicantState() {
        return supplicantState;
    }

    public void setSupplicantState(SupplicantState supplicantState) {
        this.supplicantState = supplicantState;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * References are kept after dismissal, so callers should rely on isTetherDialogShowing rather
     * than on a null check.
     */
    public void dismissDialogs() {
        if (tetherDialog != null) {
            tetherDialog.dismiss();
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }

    public boolean isTetherDialogShowing() {
        return tetherDialog != null && tetherDialog.isShowing();
    }

    /**
     * The work is posted to the collection helper rather than done on the caller's thread. Status
     * is "1" only for tri-state 1, so off and transitional states both report "0".
     */
    public final void onBusEvent(CollectDataEvent event) {
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                int triState = wifiStateChecker.getTriState(context);
                boolean result = triState == 1;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("option", "collectData");
                map.put("tab", "WifiSwitcher");
                map.put("status", result ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }
}
