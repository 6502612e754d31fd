/*
 * Drives a quick-settings tile for the eye protection (eye care) color mode of the display,
 * working through an FtColorManager that is only obtained asynchronously by callback. refreshState
 * waits for that manager, retrying every 300 ms, then reads the active color mode on a background
 * executor and posts the result to handler, where updateDisplayState redraws the tile. A tap asks
 * for the opposite mode and plays one of four Lottie animations loaded in applyTextLayout; a long
 * press opens the night mode screen. Screen, boot and alarm hooks reapply a scheduled night window
 * from the night_mode_* global settings, and while forbidForUDFinger, or pending on a device where
 * isUdfp() is true, the tile is dimmed and taps are ignored.
 */
package com.vivo.upslide.qs.switcher.eyeprotection;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.common.VivoCollectData;
import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import vivo.common.FtColorManager;

public class EyeSwitcher extends BaseSwitcher {
    private static final String TAG = "EyeSwitcher";
    /**
     * Asset names of the four Lottie animations; applyTextLayout copies them into tabName, opName,
     * extraName and specArgument and loads each. The "_night" pair is played when
     * controller.isNightModeUsed() is true.
     */
    private static final String TABINFO_ON_STR = "anim_eye_protection_switcher_on.json";
    private static final String OPINFO_OFF_STR = "anim_eye_protection_switcher_off.json";
    private static final String EXTRAINFO_ON_NIGHTMODE_STR = "anim_eye_protection_switcher_on_night.json";
    private static final String SPEC_OFF_NIGHTMODE_STR = "anim_eye_protection_switcher_off_night.json";
    /**
     * Sysfs file whose first line readScreenBrightness parses as the current backlight level.
     */
    private static final String LOW_BACKLIGHT_BRIGHTNESS = "/sys/class/leds/lcd-backlight/brightness";
    /**
     * Brightness bands for getTargetColorMode when eye care is not requested: 1 to 21 maps to
     * COLOR_MODE_BACKLIGHT_LOW, and 22 to 23 (the MAX is 22 + 1) maps to
     * COLOR_MODE_BACKLIGHT_HIGH. Any other value stays normal.
     */
    private static final int MODE_BLIGHT_LOW_SLEEP_THRESHOLD = 21;
    private static final int MODE_BLIGHT_HIGH_NORMAL_BRIGHTNESS = 22;
    private static final int MODE_BLIGHT_HIGH_NORMAL_BRIGHTNESS_MAX =
            MODE_BLIGHT_HIGH_NORMAL_BRIGHTNESS + 1;
    /**
     * refreshState stops requesting a color manager after 10 delayed attempts, each posted 300 ms
     * after the last refresh (postDelayed takes milliseconds).
     */
    private static final int RECHECK_COUNT_MAX = 10;
    private static final int RECHECK_DELAY = 300;

    /**
     * Null until FtColorManager hands one to a callback; every mode read and write goes through
     * it.
     */
    private FtColorManager colorManager = null;
    /**
     * Cached tile state, written on handler by fetchEyeProtectionState; the click handler uses it
     * to choose the direction of the switch.
     */
    private boolean eyeProtectionOn = false;
    private VivoCollectData collectData;
    /**
     * Schedule result computed by onBootCompleted while the screen is off, then applied and
     * cleared by onScreenTurnedOn.
     */
    private ScheduleState scheduleState = new ScheduleState(false, false);
    private AlertDialog tipDialog;
    /**
     * Set by onNightModeAlarmAlert when the alarm fires with the screen off; onScreenTurnedOn
     * consumes it.
     */
    private boolean alertedDuringScreenOff = false;
    /**
     * Counts delayed manager requests; it is reset to 0 once it reaches RECHECK_COUNT_MAX.
     */
    private int retryCount = 0;
    /**
     * When true, the tile is dimmed, taps are dropped and long press returns false; it is set
     * through setForbidForUDFinger.
     */
    private boolean forbidForUDFinger = false;
    private boolean colorManagerSupported = false;

    public EyeSwitcher(Context context, int pageId, String compName) {
        super(context, pageId, compName);
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        // Cached at attach time; it picks one of the two tap paths in the click listener.
        colorManagerSupported = SystemFeatures.isColorManagerSupported();
    }

    @Override
    public void refreshState() {
        //udfinger not use display state to update qs tile icon.
        if (forbidForUDFinger || (SystemFeatures.isUdfp() && pending)) {
            Drawable drawable = eyeProtectionOn ? normalIcon : icon;
            if (null != drawable) {
                textView.setAlpha(0.3f);
                drawable.setBounds(0,
                        0,
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
            }
            SwitcherStyle style = new SwitcherStyle();
            style.text = textView.getText();
            style.color = eyeProtectionOn ? activeColor : textColor;
            style.icon = drawable;
            applyStyle(style);
            return;
        }
        // Without a manager, a request is posted 300 ms later. The callback stores whatever
        // manager it gets and calls refreshState again, so a run of null managers keeps retrying
        // until retryCount reaches 10. The counter then resets and nothing more is tried until the
        // next refresh.
        if (colorManager == null) {
            UpSlideLog.logDebug(TAG, "refreshDisplay >>> mColorManager is null");
            if (retryCount >= RECHECK_COUNT_MAX) {
                UpSlideLog.logDebug(TAG, "refreshDisplay >>> Try to retrieve FtColorManager too much!");
                retryCount = 0;
                return;
            }
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    retryCount++;
                    retrieveColorManager();
                }
            }, RECHECK_DELAY);
            return;
        }
        fetchEyeProtectionState();
    }

    @Override
    public void refresh() {
        // Redraws from the cached state only, without querying the color manager.
        updateDisplayState();
    }

    private void fetchEyeProtectionState() {
        // getActiveMode runs on the background executor, and the result comes back through
        // handler, so eyeProtectionOn and the views only change on that thread. If the manager is
        // null when the task runs, nothing is posted.
        BackgroundExecutor.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                if (colorManager != null) {
                    boolean result = false;
                    try {
                        result = colorManager.getActiveMode() == FtColorManager.COLOR_MODE_EYE_CARE;
                    } catch (Exception e) {
                        UpSlideLog.logDebug(TAG, "refreshDisplay >>> getActiveMode()"
                                + " throws a exception! e = " + e.toString());
                        // If the query throws, the cached state is flipped rather than kept: a
                        // tile showing off will then show on.
                        result = !eyeProtectionOn;
                    }
                    final boolean r = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            eyeProtectionOn = r;
                            updateDisplayState();
                            UpSlideLog.logDebug(TAG, "refreshDisplay >>> mEyeProtectionOn = " + eyeProtectionOn);
                        }
                    });
                }
            }
        });
    }

    private void updateDisplayState() {
        Drawable drawable = eyeProtectionOn ? normalIcon : icon;
        if (null != drawable) {
            drawable.setBounds(0,
                    0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }

        // Unlike the restricted branch of refreshState, this path also restores full alpha once
        // the restriction no longer applies.
        if (forbidForUDFinger || (SystemFeatures.isUdfp() && pending)) {
            textView.setAlpha(0.3f);
        }else{
            textView.setAlpha(1f);
        }

        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = eyeProtectionOn ? activeColor : textColor;
        style.icon = drawable;
        applyStyle(style);
    }

    /**
     * Shared callback for startup and retries. It stores the manager and reruns refreshState,
     * which either reads the mode or schedules another attempt.
     */
    private FtColorManager.CallBack callBack = new FtColorManager.CallBack() {
        public void onCallBack(FtColorManager colorManager) {
            UpSlideLog.logDebug(TAG, "refreshDisplayByRetrievingColorManager >>> colorManager = " + colorManager);
            EyeSwitcher.this.colorManager = colorManager;
            refreshState();
        }
    };

    private void retrieveColorManager() {
        // The returned code is only logged; the manager itself arrives through callBack.
        int result = getColorManagerWithCallBack(callBack);
        UpSlideLog.logDebug(TAG, "refreshDisplayByRetrievingColorManager >>> result = " + result);
    }

    private int getColorManagerWithCallBack(FtColorManager.CallBack callback) {
        // Starts at RET_FAILED, so an exception from getInstanceWithCallBack is returned as a
        // failure instead of propagating.
        int result = FtColorManager.RET_FAILED;
        try {
            result = FtColorManager.getInstanceWithCallBack(context,
                    (Application) context.getApplicationContext(), callback);
        } catch (Exception e) {
            UpSlideLog.logWarn(TAG, "getFtColorManagerWithCallBack error! e: " + e);
        }
        return result;
    }

    @Override
    public void initListeners() {
        UpSlideLog.logDebug(TAG, "prepare");
        // load icons and animations, then request the color manager
        bindState();
        applyTextLayout();
        // Posted: this runs inside the super constructor, before the callBack field is set.
        handler.post(this::retrieveColorManager);
        // collectData is created here, so collectUserData needs initListeners to have run first.
        collectData = new VivoCollectData(context);
    }

    @Override
    public void bindState() {
        // normalIcon is the on drawable and icon the off one; both draw paths choose between them
        // by eyeProtectionOn.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_eye_protection_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_eye_protection_off, icon);
        selectedIcon = null;
        statusName = null;
    }

    /**
     * load the switcher's lottie animations
     */
    public void applyTextLayout(){
        tabName = TABINFO_ON_STR;
        opName = OPINFO_OFF_STR;
        extraName = EXTRAINFO_ON_NIGHTMODE_STR;
        specArgument = SPEC_OFF_NIGHTMODE_STR;

        // Each composition loads asynchronously. Its listener stores the result and removes
        // itself, so it fires once. Until a load finishes, this code has not yet assigned the
        // matching composition field.
        enterAnimator = animationView.loadComposition(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.removeListener(this);
            }
        });
        exitAnimator = animationView.loadComposition(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                exitAnimator.removeListener(this);
            }
        });
        enableAnimator = animationView.loadComposition(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.removeListener(this);
            }
        });
        disableAnimator = animationView.loadComposition(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                disableAnimator.removeListener(this);
            }
        });
    }

    private void updateNightModeState(final boolean nightMode) {
        // The mode switch runs on a new thread. On success the chosen mode also becomes the
        // default and a com.vivo.night.mode.change.intent broadcast goes out. On failure, or on an
        // exception such as one from a null colorManager, only a log line is written.
        Thread tc = new Thread("update_night_mode_state") {
            @Override
            public void run() {
                int mode = 0;
                try {
                    // nightMode true always means eye care; false picks a backlight or normal mode
                    // from the current brightness.
                    mode = getTargetColorMode(nightMode);
                    if (colorManager.setActiveModeWithAm(mode) == FtColorManager.RET_SUCCESS) {
                        UpSlideLog.logDebug(TAG, "updateNightModeState >>> SUCCESS TO SET " + mode);
                        colorManager.setDefaultMode(mode);
                        Intent intent = new Intent("com.vivo.night.mode.change.intent");
                        context.sendBroadcast(intent);
                    } else {
                        UpSlideLog.logDebug(TAG, "updateNightModeState >>> FAIL TO SET " + mode);
                    }
                } catch (Exception e) {
                    UpSlideLog.logDebug(TAG, "updateNightModeState >>> setActiveModeWithAm()"
                            + " or setDefaultMode() throws a exception! e = " + e.toString());
                }
            }
        };
        tc.start();
    }

    private int getTargetColorMode(boolean nightMode) {
        int mode = FtColorManager.COLOR_MODE_NORMAL;
        if (nightMode) {
            mode = FtColorManager.COLOR_MODE_EYE_CARE;
        } else {
            // Example: brightness 15 with BACKLIGHT_LOW available gives BACKLIGHT_LOW, and 23 with
            // BACKLIGHT_HIGH available gives BACKLIGHT_HIGH. A value of 30, 0, or -1 from an
            // unreadable file stays COLOR_MODE_NORMAL, as does any band whose mode isModeExist
            // rejects.
            int brightness = readScreenBrightness();
            UpSlideLog.logDebug(TAG, "getTargetColorMode >>> brightness = " + brightness);
            if (brightness > 0 && brightness <= MODE_BLIGHT_LOW_SLEEP_THRESHOLD
                    && isModeExist(FtColorManager.COLOR_MODE_BACKLIGHT_LOW)) {
                mode = FtColorManager.COLOR_MODE_BACKLIGHT_LOW;
            } else if (brightness > MODE_BLIGHT_LOW_SLEEP_THRESHOLD
                    && brightness <= MODE_BLIGHT_HIGH_NORMAL_BRIGHTNESS_MAX
                    && isModeExist(FtColorManager.COLOR_MODE_BACKLIGHT_HIGH)) {
                mode = FtColorManager.COLOR_MODE_BACKLIGHT_HIGH;
            }
        }
        return mode;
    }

    private boolean isModeExist(int mode) {
        // A missing manager counts as no mode available, so getTargetColorMode falls back to
        // normal.
        return colorManager == null ? false : colorManager.isModeExist(mode) == FtColorManager.RET_SUCCESS;
    }

    private void collectUserData(boolean open) {
        // Writes nothing unless the collection switch for "1023" allows it. The event carries sw 1
        // for on and 0 for off, with both timestamps set to now.
        if (!collectData.getControlInfo("1023")) {
            UpSlideLog.logDebug(TAG, "collectUserData >>> can not collect user data!");
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("sw", (open ? "1" : "0"));
        collectData.writeData("1023",
                "102312",
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                0L, 1, map);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //udfinger forbid option
                if (forbidForUDFinger || (SystemFeatures.isUdfp() && pending)) {
                    UpSlideLog.logDebug(TAG, "Forbided by UDFinger");
                    return;
                }
                if (isAnimating()) {
                    UpSlideLog.logDebug(TAG, "Click during Animation running, return");
                    return;
                }
                if (colorManager != null) {
                    // The first-use tip is shown for any switch to on, in either of the mode paths
                    // below.
                    if (!eyeProtectionOn) {
                        showEyeProtectionTip();
                    }
                    if(colorManagerSupported){
                        // With color-manager support, turning on writes color_regulate_limit_state
                        // 1 and forces eye care. Turning off writes 0 and sets mode 0 directly
                        // through updateColorModeState on this thread. The getInt calls read the
                        // value back without using it.
                        if (!eyeProtectionOn) {
                            Settings.Global.putInt(context.getContentResolver(),
                                    "color_regulate_limit_state", 1);
                            Settings.Global.getInt(context.getContentResolver(),
                                    "color_regulate_limit_state", 0);
                            updateNightModeState(true);
                            playAnimation(true,
                                    controller.isNightModeUsed() ? enableComposition : enterComposition);
                        } else {
                            Settings.Global.putInt(context.getContentResolver(),
                                    "color_regulate_limit_state", 0);
                            Settings.Global.getInt(context.getContentResolver(),
                                    "color_regulate_limit_state", 0);
                            updateColorModeState();
                            playAnimation(false,
                                    controller.isNightModeUsed() ? disableComposition : exitComposition);
                        }
                    }else{
                        // Without that support, both directions go through updateNightModeState,
                        // so turning off picks a backlight mode by brightness instead of plain
                        // mode 0.
                        updateNightModeState(!eyeProtectionOn);
                        // The target state is the opposite of the cached one; night-mode UI plays
                        // the enable/disable pair, otherwise enter/exit.
                        LottieComposition composition = !eyeProtectionOn ?
                                (controller.isNightModeUsed() ? enableComposition : enterComposition) :
                                (controller.isNightModeUsed() ? disableComposition : exitComposition);
                        playAnimation(!eyeProtectionOn, composition);
                    }

                    // Records the target state; eyeProtectionOn itself is only updated later by
                    // fetchEyeProtectionState.
                    collectUserData(!eyeProtectionOn);
                } else {
                    // With no manager yet, the tap is deferred: the callback stores the manager
                    // and calls textView.performClick() to repeat the tap.
                    int result = getColorManagerWithCallBack(new FtColorManager.CallBack() {
                        public void onCallBack(FtColorManager manager) {
                            UpSlideLog.logDebug(TAG, "onClick >>> colorManager = " + manager);
                            colorManager = manager;
                            textView.performClick();
                        }
                    });
                    UpSlideLog.logDebug(TAG, "onClick >>> result = " + result);
                    return;
                }
            }
        };
    }


    @Override
    public void initData() {
        // open the night mode activity on long click
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In both restricted cases, returning false leaves the long press unconsumed.
                if (forbidForUDFinger) {
                    UpSlideLog.logDebug(TAG, "Forbided by UDFinger");
                    return false;
                }
                // With pending set, the night mode screen is requested through the event bus as a
                // LaunchFromKeyguardEvent with the value 2, carrying the action and flags in a
                // bundle, instead of being started here.
                if (pending) {
                    if(SystemFeatures.isUdfp()){
                        UpSlideLog.logDebug(TAG, "Forbided by UDFinger");
                        return false;
                    }
                    notifyStateChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "vivo.intent.action.NightMode");
                    bundle.putInt("flags",
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, bundle);
                    EventBus.getDefault().send(event);
                    return true;
                }
                try {
                    Intent intent = new Intent("vivo.intent.action.NightMode");
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    // notifyStateChanged runs only after startActivity returns; if the start
                    // throws it is skipped, but the press is still consumed.
                    notifyStateChanged();
                } catch (Exception e) {
                    UpSlideLog.logError(TAG, "onLongClick >>> e = " + e);
                }
                return true;
            }
        };
    }

    public void onUnlock() {
        refreshState();
    }

    public void onScreenTurnedOn() {
        UpSlideLog.logDebug(TAG, "onScreenTurnOn");
        // Applies an alarm missed while the screen was off. When the schedule box is on and the
        // flag is set, the mode follows whether now lies inside the night window, and the flag is
        // cleared.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean isScheduleBoxOn = Settings.Global.getInt(context.getContentResolver(), "night_mode_shecdul", 0) == 1 ? true
                        : false;
                UpSlideLog.logDebug(TAG, "onScreenTurnOn >>> isScheduleBoxOn = "
                        + isScheduleBoxOn + " mNightModeAlarmAlertedDuringScreenOff = "
                        + alertedDuringScreenOff);
                if (isScheduleBoxOn && alertedDuringScreenOff) {
                    updateNightModeState(isNowDuringTimeScope());
                    alertedDuringScreenOff = false;
                }
            }
        });

        // The active mode is back to normal (0) after a boot, so a schedule stored at boot is
        // applied and cleared then. If the call throws, needRestoreColorMode stays false and the
        // schedule stays stored.
        boolean needRestoreColorMode = false;
        try {
            needRestoreColorMode = colorManager.getActiveMode() == 0;
        } catch (Exception e) {
            UpSlideLog.logError(TAG, "onScreenTurnOn >>> getActiveMode() throws a exception! e = " + e.toString());
        }
        // The boot-time schedule result is applied at most once, because pending is cleared after
        // use.
        if (needRestoreColorMode && scheduleState.pending) {
            updateNightModeState(scheduleState.nightOn);
            scheduleState.pending = false;
        }
    }

    private boolean hasEyeProtectionOpened() {
        // A missing setting counts as not opened.
        int result = Settings.Global.getInt(context.getContentResolver(), "eye_protection_opened", 0);
        UpSlideLog.logDebug(TAG, "hasEyeProtectionOpened >>> result = " + result);
        return result == 1;
    }

    private void showEyeProtectionTip() {
        // The tip appears only once: after it is shown the flag is set to 1, so later switches
        // skip the dialog.
        if (!hasEyeProtectionOpened()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.vivo_switcher_dialog_title_tips)
                    .setMessage(R.string.vivo_switcher_eye_protection_tip)
                    .setNegativeButton(R.string.vivo_switcher_eye_protection_tip_ok, null);
            tipDialog = dialog.create();
            tipDialog.getWindow().setType(2009);
            tipDialog.show();
            notifyStateChanged();
            Settings.Global.putInt(context.getContentResolver(), "eye_protection_opened", 1);
        }
    }

    /**
     * The defaults are a 20:00 start and a 07:00 end. Both calendars carry today's date, with
     * seconds and milliseconds zeroed.
     */
    private Calendar getStartTime() {
        int startHour = Settings.Global.getInt(context.getContentResolver(), "night_mode_start_hour", 20);
        int startMinute = Settings.Global.getInt(context.getContentResolver(), "night_mode_start_minute", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        UpSlideLog.logDebug(TAG, "getStartTime >>> startHour:startMinute = " + startHour + ":" + startMinute);
        return calendar;
    }

    private Calendar getEndTime() {
        int endHour = Settings.Global.getInt(context.getContentResolver(), "night_mode_end_hour", 7);
        int endMinute = Settings.Global.getInt(context.getContentResolver(), "night_mode_end_minute", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        calendar.set(Calendar.MINUTE, endMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        UpSlideLog.logDebug(TAG, "getEndTime >>> endHour:endMinute = " + endHour + ":" + endMinute);
        return calendar;
    }

    private boolean isNowDuringTimeScope() {
        boolean result = false;
        Calendar startTime = getStartTime();
        Calendar endTime = getEndTime();
        Calendar now = Calendar.getInstance();
        UpSlideLog.logDebug(TAG, "isNowDuringTimeScope >>> Hour:Minute:Second.MilliSec = " +
                now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":"
                + now.get(Calendar.SECOND) + "." + now.get(Calendar.MILLISECOND));
        // A same-day window such as 08:00 to 17:00 counts as inside only strictly between its
        // ends. An overnight window such as the default 20:00 to 07:00 is outside only when now is
        // strictly after 07:00 and before 20:00, so 22:30 and 06:00 are inside and 12:00 is not.
        // Equal start and end take the else branch, and every time counts as inside.
        if (startTime.before(endTime)) {
            result = now.before(endTime) && now.after(startTime);
        } else {
            result = !(now.before(startTime) && now.after(endTime));
        }
        UpSlideLog.logDebug(TAG, "isNowDuringTimeScope >>> result = " + result);
        return result;
    }

    public void onBootCompleted() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // With the screen already on nothing is stored, so onScreenTurnedOn has no boot
                // schedule to restore.
                if (pm.isInteractive()) {
                    UpSlideLog.logDebug(TAG, "onBootCompleted >>> screen on");
                    return;
                }
                boolean isScheduleBoxOn = Settings.Global.getInt(context.getContentResolver(), "night_mode_shecdul", 0) == 1 ? true
                        : false;
                UpSlideLog.logDebug(TAG, "onBootCompleted >>> isScheduleBoxOn = " + isScheduleBoxOn);
                if (isScheduleBoxOn) {
                    // Stores the target for onScreenTurnedOn instead of applying it now.
                    scheduleState.pending = true;
                    scheduleState.nightOn = isNowDuringTimeScope();
                }
            }
        });
    }

    public void onNightModeAlarmAlert() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With the screen on, nothing is recorded here.
        if (!pm.isInteractive()) {
            UpSlideLog.logDebug(TAG, "onNightModeAlarmAlert >>> screen off");
            alertedDuringScreenOff = true;
        }
    }

    private int readScreenBrightness() {
        String line = readFileByLine(LOW_BACKLIGHT_BRIGHTNESS);
        // -1 marks an unreadable value. A missing file gives a null line, which parseInt rejects,
        // and getTargetColorMode then keeps normal mode.
        int result = -1;
        try {
            result = Integer.parseInt(line);
        } catch (Exception e) {
            UpSlideLog.logDebug(TAG, "readScreenBrightness >>> cannot parse string to integer!");
        }
        return result;
    }

    public void dismissTip() {
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }

    /**
     * Plain holder with no synchronization; it is written from an AsyncTask thread in
     * onBootCompleted and read in onScreenTurnedOn.
     */
    static class ScheduleState {
        public boolean pending;
        public boolean nightOn;

        public ScheduleState(boolean pending, boolean nightOn) {
            this.pending = pending;
            this.nightOn = nightOn;
        }
    }

    /**
     * Returns the first line of the file, or null if opening or reading fails; a reader that was
     * opened is closed in the finally block.
     */
    public static String readFileByLine(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        String temp = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            temp = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            UpSlideLog.logDebug(TAG, "readFileByline >>> failed to read the file!");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    UpSlideLog.logDebug(TAG, "readFileByline >>> failed to close BufferedReader!");
                }
            }
        }
        return temp;
    }

    public void setForbidForUDFinger(boolean forbid) {
        UpSlideLog.logDebug(TAG, "setForbidForUDFinger = " + forbid);
        forbidForUDFinger = forbid;
        // The redraw runs on handler, not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    /**
     * Bus event callback.
     * Respond to collect data.
     */
    public final void onBusEvent(CollectDataEvent event) {
        // Status is the cached eyeProtectionOn, not a fresh query.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("option", "collectData");
        params.put("tab", "EyeSwitcher");
        params.put("status", (eyeProtectionOn ? "1" : "0"));
        CollectDataHelper.getInstance(
                context).collect("1063",
                "106346", params);
    }

    private void updateColorModeState(){
        UpSlideLog.logDebug(TAG, "updateColorModeState");
        // Turns the mode off by setting 0 directly, with no brightness-based choice. A RET_FAILED
        // result or an exception returns before the default mode and the broadcast are touched.
        if (colorManager == null) {
            UpSlideLog.logDebug(TAG, "mFtColorManager == null, updateNightModeState failed");
            return;
        }
        try {
            if (colorManager.setActiveModeWithAm(0)
                    == FtColorManager.RET_FAILED) {
                UpSlideLog.logDebug(TAG, "setActiveModeWithAm failed!");
                return;
            }
        } catch (Exception ex) {
            return;
        }
        colorManager.setDefaultMode(0);
        Intent intent = new Intent("com.vivo.night.mode.change.intent");
        context.sendBroadcast(intent);
    }
}
