/*
 * Runs a mobile-data quick-settings tile. isApnOn reads the data state off the main thread, stores
 * it in lastApnOn, and updateView2 repaints the tile on the main handler. A click first checks
 * airplane mode, SIM presence and a user restriction. It then plays an on or off Lottie animation
 * and calls toggleApn. On dual-SIM devices, toggleApn may pick a data slot from a stored setting
 * or from IMSI operator types, or ask the user through a SIM selection dialog. toggleData flips
 * the data-enabled flag and schedules a timeout that refreshes the tile. A content observer on the
 * global mobile_data setting refreshes the tile on outside changes.
 */
package com.vivo.upslide.qs.switcher.ApnSwitcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.FlagHolder;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ApnToggle extends BaseSwitcher {

    /**
     * Set when a long click opens phone settings and cleared by a Timer 1000 ms later. While it is
     * true, the click listener ignores taps, so the tap that ends a long press does not also
     * toggle data.
     */
    private boolean longClickInProgress = false;
    private FtTelephony telephony;
    private SIMSelectListView simListView;
    private AlertDialog simDialog;
    private ContentObserver dataObserver;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    /**
     * Caches the last result of isApnOn so refresh() can repaint without querying telephony. It is
     * only written when telephony is non-null.
     */
    private boolean lastApnOn = false;
    private static final String TAG = "ApnSwitcher";

    /**
     * Sent by switchDataSub once the data subscription has been set; arg1 carries the subscription
     * id.
     */
    private static final int MSG_DATA_SUB_CHANGED = 1000;
    /**
     * Sent with a delay by toggleData so the tile re-reads its state after the data change has had
     * time to settle.
     */
    private static final int MSG_DATA_CONNECTING_TIMEOUT = 1001;


    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds this object. It also serves as the ContentObserver's handler.
     */
    private Handler toggleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_SUB_CHANGED:
                    UpSlideLog.logDebug(TAG, "success toggle apn switch");
                    switchToSlot(msg.arg1);
                    break;
                case MSG_DATA_CONNECTING_TIMEOUT:
                    refreshState();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * FtTelephonyAdapter may return null. Every telephony-dependent method checks telephony before
     * using it, and falls back to "no SIM" or "off".
     */
    public ApnToggle(Context context, int newState, String pkgName) {
        super(context, newState, pkgName);

        telephony = FtTelephonyAdapter.getFtTelephony(this.context);
        telephonyManager = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);


    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        // Starts the first background state read as soon as a controller is attached, so the tile
        // does not show a default state.
        refreshState();
    }

    @Override
    public void refreshState() {
        refreshInBackground();
    }

    /**
     * normalIcon holds the "on" drawable and icon the "off" one; updateView2 picks between them by
     * data state.
     */
    @Override
    public void bindState() {
        normalIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_apn_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_apn_off, icon);
        this.statusName = null;
    }

    /**
     * Loads four Lottie compositions into the shared name fields: on and off for day mode, and on
     * and off for night mode. Each result lands asynchronously in the composition field that the
     * click listener later passes to playAnimation.
     */
    public void applyTextLayout() {
        tabName = "anim_apn_switcher_on.json";
        opName = "anim_apn_switcher_off.json";
        extraName = "anim_apn_switcher_on_night.json";
        specArgument = "anim_apn_switcher_off_night.json";
        // enterComposition and exitComposition are the day-mode on and off animations.
        enterAnimator = animationView.loadComposition(tabName);
        enterAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.b(this);
            }
        });
        exitAnimator = animationView.loadComposition(opName);
        exitAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                exitAnimator.b(this);
            }
        });
        // enableComposition and disableComposition are the night-mode variants, chosen when
        // controller.isNightModeUsed() is true.
        enableAnimator = animationView.loadComposition(extraName);
        enableAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.b(this);
            }
        });
        disableAnimator = animationView.loadComposition(specArgument);
        disableAnimator.a(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                disableAnimator.b(this);
            }
        });
    }

    /**
     * Must run after the context is available, because it binds icons, starts the animation loads
     * and registers the observer.
     */
    @Override
    public void initListeners() {
        bindState();
        applyTextLayout();

        // onChange only posts refreshState to the base handler. The actual isApnOn query then runs
        // on the BackgroundExecutor.
        dataObserver = new ContentObserver(toggleHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                UpSlideLog.logDebug(TAG, "data network state has changed!");
                handler.post(() ->
                        refreshState());
            }
        };

        // notifyForDescendants is false, so only changes to the mobile_data URI itself trigger a
        // refresh.
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("mobile_data"), false, dataObserver);

    }

    /**
     * Returns true, which blocks both clicks and long clicks, when telephony is null. On a
     * multi-SIM device it returns true when neither slot has a SIM or both radios are off. On a
     * single-SIM device it returns true when slot 1 is empty. Example: multi-SIM with SIM 1
     * inserted but both radios off gives condition2 true, so the result is true.
     */
    private boolean isNoSimCondition(){
        boolean condition1 = false;

        boolean condition2= false;

        boolean condition3 = false;

        boolean result = true;

        if (telephony != null) {
            boolean isMultipleSimCards = telephony.isMultiSimCard();
            boolean sim1Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_1);
            boolean sim2Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_2);
            boolean sim1RadioOn = telephony.isRadioOn(FtTelephony.SIM_SLOT_1);
            boolean sim2RadioOn = telephony.isRadioOn(FtTelephony.SIM_SLOT_2);
            if (isMultipleSimCards) {
                condition1 = (!sim1Inserted && !sim2Inserted);
                condition2 = (!sim1RadioOn && !sim2RadioOn);
            }else{
                condition3 = (!sim1Inserted);
            }
            UpSlideLog.logInfo(TAG, "condition1 = " + condition1);
            UpSlideLog.logInfo(TAG, "condition2 = " + condition2);
            UpSlideLog.logInfo(TAG, "condition3 = " + condition3);
            if (condition1 || condition2  || condition3 ){
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }

    /**
     * The Global key is read through Settings.System. A SQLiteDiskIOException is treated as 0, so
     * a failed read counts as airplane mode off and does not block the toggle.
     */
    private static boolean isAirplaneModeOn(Context context) {
        int result = 0;
        try{
            result = Settings.System.getInt(context.getContentResolver(),
                                 Settings.Global.AIRPLANE_MODE_ON, 0);
        }catch(SQLiteDiskIOException e){
            result = 0;
            UpSlideLog.logError(TAG,"getIntSystemSettings[" + Settings.Global.AIRPLANE_MODE_ON +
                              "] catch SQLiteDiskIOException");
        }

        boolean airplaneModeOn = (result != 0);
        UpSlideLog.logError(TAG,"airplaneModeOn = " + airplaneModeOn);

        return airplaneModeOn;
    }

    @Override
    public void initViews() {
        // The guards run in a fixed order: long click in progress, airplane mode, no SIM,
        // restricted user, and only then the toggle.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (longClickInProgress) {
                    // ignore clicks while a long click is being handled
                    UpSlideLog.logInfo(TAG, "click apn during long click, return");
                } else if (isAirplaneModeOn(context)) {
                    ToastHelper.showToast(context, R.string.vivo_switcher_offline_forbidden);
                } else if (isNoSimCondition()) {
                    ToastHelper.showToast(context, R.string.vivo_switcher_need_sim);
                } else if (SystemFeatures.isOverseas()
                        && hasUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)) {
                    // Repaints the tile before handing off to the admin-support screen, so it
                    // keeps showing the unchanged state.
                    notifyStateChanged();
                    com.android.settingslib.RestrictedLockUtils.sendShowAdminSupportDetailsIntent(context,
                            new com.android.settingslib.RestrictedLockUtils.EnforcedAdmin());
                    UpSlideLog.logInfo(TAG, "Disallow config moblie networks");
                } else {
                    UpSlideLog.logInfo(TAG, "mApnClickListener.onClick()");
                    // The animation is chosen from the state before toggling. When data is on, the
                    // off animation plays and the event is reported with "0"; otherwise the on
                    // animation plays with "1".
                    if (isApnOn()) {
                        reportEvent("ApnSwitcher", "0", "0");
                        playAnimation(false, controller.isNightModeUsed() ? disableComposition : exitComposition);
                    } else {
                        reportEvent("ApnSwitcher", "0", "1");
                        playAnimation(true, controller.isNightModeUsed() ? enableComposition : enterComposition);
                    }
                    // Runs after the animation starts. toggleApn may show the SIM dialog instead
                    // of changing data right away.
                    toggleApn();
                }
            }
        };
    }

    @Override
    public void initData() {
        // Applies the same guards as a click. The inherited pending flag then decides how phone
        // settings open: directly, or through a LaunchFromKeyguardEvent when pending is true. The
        // listener always returns true, so the long press is consumed even when a toast is shown.
        longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (isAirplaneModeOn(context)) {
                    ToastHelper.showToast(context,
                            R.string.vivo_switcher_offline_forbidden);
                } else if (isNoSimCondition()) {
                    ToastHelper.showToast(context, R.string.vivo_switcher_need_sim);
                } else if (SystemFeatures.isOverseas()
                        && hasUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)) {
                    notifyStateChanged();
                    com.android.settingslib.RestrictedLockUtils.sendShowAdminSupportDetailsIntent(context,
                            new com.android.settingslib.RestrictedLockUtils.EnforcedAdmin());
                    UpSlideLog.logInfo(TAG, "Disallow config moblie networks");
                } else if (!pending) {

                    try {
                        UpSlideLog.logInfo(TAG, "mApnLongClickListener");
                        // Set before startActivity so that the tap ending this long press is
                        // ignored by the click listener.
                        longClickInProgress = true;
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(
                                "com.android.phone", "com.android.phone.Settings"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        notifyStateChanged();
                        reportEvent("ApnSwitcher", "1", "1");

                    } catch (Exception e) {
                        UpSlideLog.logError(TAG, "mApnLongClickListener, e = " + e);
                    } finally {
                        // Runs in finally, so the flag is cleared one second later even if
                        // startActivity throws. Each long click starts its own Timer.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                longClickInProgress = false;
                            }
                        }, 1000);  // reset the flag after a second
                    }
                } else {
                    UpSlideLog.logInfo(TAG, "mApnLongClickListener");

                    notifyStateChanged();
                    // The event carries the same component and FLAG_ACTIVITY_NEW_TASK as the
                    // direct path, packed as "pkgname", "classname" and "flags" with type 3.
                    Bundle args = new Bundle();
                    args.putString("pkgname", "com.android.phone");
                    args.putString("classname", "com.android.phone.Settings");
                    args.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                            3, args);
                    EventBus.getDefault().send(event);

                    reportEvent("ApnSwitcher", "1", "1");
                }
                return true;
            }
        };
    }


    /**
     * Keeps the current label text and swaps only the icon and color: active color and normalIcon
     * when on, text color and icon when off. Must run on the UI thread, since it touches textView
     * and applyStyle.
     */
    private void updateView2(boolean isOn) {
        UpSlideLog.logInfo(TAG, "update Switcher_" +
                context.getResources().getString(titleRes) + ", on is "
                + isOn);

        Drawable drawable;
        drawable = isOn ? normalIcon : icon;
        if(drawable != null){
            drawable.setBounds(0,0,drawable.getIntrinsicHeight(),drawable.getIntrinsicHeight());
        }

        BaseSwitcher.SwitcherStyle style = new SwitcherStyle();
        style.color = isOn ? activeColor : textColor;
        style.text = textView.getText();
        style.icon = drawable;

        applyStyle(style);

    }

    /**
     * isApnOn makes several telephony calls, so it runs on the BackgroundExecutor. Only the view
     * update is posted back to the main handler. Each call also updates lastApnOn as a side
     * effect.
     */
    private void refreshInBackground() {
        BackgroundExecutor.getInstance().submitTask(
                new Runnable() {
                    @Override
                    public void run() {
                        final boolean isOn = isApnOn();
                        handler.post(() -> updateView2(isOn));
                    }
                });
    }

    /**
     * Repaints from the cached lastApnOn, so it can show a stale state until the next background
     * refresh completes.
     */
    @Override
    public void refresh() {
        boolean isOn = lastApnOn;
        updateView2(isOn);
    }

    /**
     * Decides how data is toggled. On a single-SIM device it uses switchToSlot(0). On a multi-SIM
     * device with no SIM it does nothing. With one SIM, a radio off, or data already on, it
     * toggles on the current default data phone. Only when both SIMs are present and on, data is
     * off and isCmccRw() is true does it choose a slot from the stored preference or the SIM
     * operator types.
     */
    private void toggleApn() {
        if (telephony != null) {
            boolean isMultipleSimCards = telephony.isMultiSimCard();
            boolean sim1Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_1);
            boolean sim2Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_2);
            boolean sim1RadioOn = telephony.isRadioOn(FtTelephony.SIM_SLOT_1);
            boolean sim2RadioOn = telephony.isRadioOn(FtTelephony.SIM_SLOT_2);
            int defaultApnPhoneId = telephony.getDefaultDataPhoneId();

            String currentS1Imsi = null;
            String currentS2Imsi = null;
            boolean isCMCC = SystemFeatures.isCmccRw();
            // IMSIs are read only in the isCmccRw case. A SecurityException leaves the IMSI null,
            // which getOperatorType maps to -1.
            if (isCMCC) {
                if (sim1Inserted) {
                    try {
                        int subId1 = telephony.getSubIdBySlot(FtTelephony.SIM_SLOT_1);
                        currentS1Imsi = telephonyManager.getSubscriberId(subId1);
                    } catch (SecurityException e) {
                        UpSlideLog.logError(TAG, "getSubscriberId error. e = " + e);
                    }
                }
                if (sim2Inserted) {
                    try {
                        int subId2 = telephony.getSubIdBySlot(FtTelephony.SIM_SLOT_2);
                        currentS2Imsi = telephonyManager.getSubscriberId(subId2);
                    } catch (SecurityException e) {
                        UpSlideLog.logError(TAG, "getSubscriberId error. e = " + e);
                    }
                }
            }

            if (isMultipleSimCards) {
                boolean isApnOn = isApnOn();
                UpSlideLog.logDebug(TAG, "toggle apn. sim1Inserted = " + sim1Inserted
                        + ", sim2Inserted = " + sim2Inserted
                        + ", sim1RadioOn = " + sim1RadioOn
                        + ", sim2RadioOn = " + sim2RadioOn
                        + ", is apn on ? " + isApnOn
                        + ", DefaultDataPhoneId = " + defaultApnPhoneId);

                if (sim1Inserted || sim2Inserted) {// at lease one SIM card inserted

                    if (sim1Inserted && sim2Inserted) { // dual SIM cards inserted

                        if (sim1RadioOn && sim2RadioOn) { // dual SIM cards are all on

                            if (isApnOn) {
                                switchToSlot(defaultApnPhoneId);
                            } else {
                                if (isCMCC) {
                                    // A value of 2 in this setting means no slot has been saved.
                                    // The dialog writes a slot id here when its checkbox is
                                    // ticked.
                                    int oldDefaultApnPhoneId = Settings.System.getInt(
                                            context.getContentResolver(),
                                            "bbk_default_network_sim_id",
                                            2);
                                    UpSlideLog.logInfo(TAG, "CMCC, defaultApnPhoneId = " + oldDefaultApnPhoneId);

                                    UpSlideLog.logDebug("CMCC", "imsi1 = "
                                            + (currentS1Imsi != null ? "<hidden>" : null)
                                            + " imsi2 = " + (currentS2Imsi != null ? "<hidden>" : null));
                                    int simType1 = getOperatorType(currentS1Imsi);
                                    int simType2 = getOperatorType(currentS2Imsi);

                                    // exactly one of the two SIM cards has operator type 0
                                    boolean needSetDefaultApnSlot =
                                            (simType1 == 0 && simType2 != 0)
                                                    || (simType1 != 0 && simType2 == 0);
                                    boolean hasDefaultOperator = needSetDefaultApnSlot;

                                    // The dialog appears only when nothing is saved and the
                                    // operator types do not single out one SIM. Examples: types 0
                                    // and 0, 1 and 2, or -1 and -1 all open the dialog.
                                    if ((oldDefaultApnPhoneId == 2)
                                            && !hasDefaultOperator) {
                                        showSimSelectDialog();
                                    } else {
                                        // A saved slot wins. Otherwise the slot whose type is 0 is
                                        // used. Example: saved value 2, simType1 = 1 and simType2
                                        // = 0 give hasDefaultOperator true and targetSlot
                                        // SIM_SLOT_2.
                                        int targetSlot = (oldDefaultApnPhoneId != 2)
                                                ? oldDefaultApnPhoneId
                                                : (simType1 == 0 ? FtTelephony.SIM_SLOT_1 : FtTelephony.SIM_SLOT_2);
                                        // If the target is already the default data phone, data is
                                        // toggled directly. Otherwise switchDataSub first moves
                                        // the data subscription, and the toggle follows through
                                        // MSG_DATA_SUB_CHANGED.
                                        if (targetSlot == defaultApnPhoneId) {
                                            switchToSlot(targetSlot);
                                        } else {
                                            switchDataSub(telephony.getSubIdBySlot(targetSlot));
                                        }
                                    }
                                } else {
                                    switchToSlot(defaultApnPhoneId);
                                }
                            }

                        } else {
                            switchToSlot(defaultApnPhoneId);
                        }

                    } else {
                        switchToSlot(defaultApnPhoneId);
                    }

                }

            } else { // single SIM device
                switchToSlot(0);

            }

        }
    }

    /**
     * Both ringing and off-hook count as in a call; either one shortens the connecting timeout in
     * toggleData.
     */
    private boolean isInCall() {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Airplane mode always reports off. On multi-SIM devices, data counts as on only if some SIM
     * is inserted and some radio is on, not necessarily the same slot, and TelephonyManager
     * reports data enabled. Single-SIM devices also require slot 1 to hold a SIM. Called both from
     * the UI click path and from background tasks.
     */
    public boolean isApnOn() {
        boolean isApnOn = false;
        if (telephony != null) {
            boolean isMultipleSimCards = telephony.isMultiSimCard();
            boolean sim1Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_1);
            boolean sim2Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_2);
            boolean sim1RadioOn = telephony.isRadioOn(FtTelephony.SIM_SLOT_1);
            boolean sim2RadioOn = telephony.isRadioOn(FtTelephony.SIM_SLOT_2);
            if (isAirplaneModeOn(context)) {
                isApnOn = false;
            } else if (isMultipleSimCards) {
                if ((sim1Inserted || sim2Inserted)
                        && (sim1RadioOn || sim2RadioOn)) {
                    isApnOn = telephonyManager.getDataEnabled();
                } else {
                    isApnOn = false;
                }
            } else {
                isApnOn = sim1Inserted && telephonyManager.getDataEnabled();
            }
            lastApnOn = isApnOn;
        }

        return isApnOn;
    }

    private void switchDataSub(final int subId) {
        new Thread() {
            @Override
            public void run() {
                // setDataSub runs on a new plain thread, so the click handler does not wait for
                // it.
                if (telephony != null) {
                    telephony.setDataSub(subId);
                }
                // Removing earlier pending messages means that after several quick switches only
                // the latest subscription triggers the follow-up toggle.
                toggleHandler.removeMessages(MSG_DATA_SUB_CHANGED);
                Message newMsg = Message.obtain(toggleHandler, MSG_DATA_SUB_CHANGED, subId, -1);
                toggleHandler.sendMessage(newMsg);
            }
        }.start();
    }

    private void switchToSlot(int subId) {
        toggleData(subId, false);
    }

    private void toggleData(int requestSubId, boolean forceReconnect) {

        // Closes the SIM dialog, because a toggle is now under way; this is how a dialog choice
        // ends the dialog.
        if (simDialog != null && simDialog.isShowing()) {
            simDialog.dismiss();
        }

        // short waiting time when on Wi-Fi or in a call, long waiting time otherwise
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        int delayTime = 10000;
        if ((activeNetworkInfo != null
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) || isInCall()) {
            delayTime = 2000;
        }

        UpSlideLog.logInfo(TAG, "mApnClickListener delayTime:" + delayTime);
        toggleHandler.removeMessages(MSG_DATA_CONNECTING_TIMEOUT);
        toggleHandler.sendEmptyMessageDelayed(MSG_DATA_CONNECTING_TIMEOUT, delayTime);

        // Toggles by reading the current enabled flag and writing its opposite; the mobile_data
        // observer or the timeout then updates the tile.
        boolean currApnEnabled = telephonyManager.getDataEnabled();
        UpSlideLog.logInfo(TAG, "toggle apn, currApnEnabled = " + currApnEnabled);

        if (currApnEnabled) {
            telephonyManager.setDataEnabled(false);
        } else {
            telephonyManager.setDataEnabled(true);
        }
    }

    private void showSimSelectDialog() {
        // Does nothing if a dialog is already showing, so repeated clicks cannot stack dialogs.
        if (simDialog == null || !simDialog.isShowing()) {
            notifyStateChanged();

            simListView = new SIMSelectListView(context, 0);
            simListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    final SIMSelectListView.SimItem item = (SIMSelectListView.SimItem) parent.getItemAtPosition(position);
                    // Rows without an icon are the text rows; only the checkbox row reacts, by
                    // flipping its box. Rows with an icon are SIMs.
                    if (item.icon == null) {
                        if (item.showCheckBox) {
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.left_check_box);
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    } else {
                        // When the box is ticked, the chosen SIM's slot is saved to
                        // bbk_default_network_sim_id, so later toggles in toggleApn use it without
                        // asking.
                        if (simListView.isChecked() && telephony != null) {
                            int slotId = telephony.getSlotBySubId(item.subId);
                            Settings.System.putInt(context.getContentResolver(),
                                    "bbk_default_network_sim_id", slotId);
                        }
                        // Switches the data subscription. toggleData, reached through
                        // MSG_DATA_SUB_CHANGED, then dismisses this dialog.
                        switchDataSub(item.subId);
                    }
                }
            });
            simListView.refresh();

            simDialog = createDialog(simListView, R.string.vivo_switcher_apn_dialog_title);
            simDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Detaching the list from its parent and nulling both fields lets the guard in
                    // showSimSelectDialog build a fresh dialog next time.
                    if (simListView != null) {
                        ViewGroup parent = (ViewGroup) simListView.getParent();
                        if (parent != null) {
                            parent.removeView(simListView);
                        }
                        simListView = null;
                    }
                    simDialog = null;
                    FlagHolder.setEnabled(false);
                }

            });
            simDialog.show();
            // lockTouchTemporarily is paired with the unlock in the dismiss listener above.
            lockTouchTemporarily();

        }
    }

    /**
     * TYPE_KEYGUARD_DIALOG lets the dialog appear while the tile is used over the lock screen.
     * Cancelable, so back or an outside tap dismisses it and runs the dismiss listener.
     */
    private AlertDialog createDialog(View view, int titleResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true).setTitle(titleResId)
                .setView(view, 0, 0, 0, 0)
                .setInverseBackgroundForced(true);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        return dialog;

    }

    /**
     * Public entry point for outside callers to re-read the data state in the background.
     */
    public void requestRefresh() {
        refreshInBackground();
    }

    public void dismissDialog() {
        if (simDialog != null) {
            simDialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return simDialog != null && simDialog.isShowing();
    }

    /**
     * Returns true only when the restriction applies to the current user but is not among that
     * user's base restrictions. That is the case in which the admin-support details screen is
     * shown.
     */
    public boolean hasUserRestriction(String restriction) {
        UserManager userManager = UserManager.get(context);
        UserHandle currUser = UserHandle.of(userManager.getUserHandle());
        return userManager.hasUserRestriction(restriction, currUser)
                && !userManager.hasBaseUserRestriction(restriction, currUser);
    }


    // operator type by IMSI prefix: 2, 0 or 1; -1 if unknown
    public static int getOperatorType(String imsi) {
        // Returns -1 for null, empty or unlisted prefixes. Example: an IMSI starting "46011"
        // returns 2 and one starting "46000" returns 0, while "12345..." returns -1. toggleApn
        // treats type 0 as the default operator when choosing a slot.
        int result = -1;
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.startsWith("46003") || imsi.startsWith("46011") || imsi.startsWith("45404")
                    || imsi.startsWith("45502") || imsi.startsWith("45507")
                    || imsi.startsWith("46012")) {
                result = 2;
            } else if (imsi.startsWith("46000") || imsi.startsWith("46002")
                    || imsi.startsWith("46004") || imsi.startsWith("46007")
                    || imsi.startsWith("46008") || imsi.startsWith("45412")) {
                result = 0;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")
                    || imsi.startsWith("46009") || imsi.startsWith("45407")) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Answers a CollectDataEvent by posting to CollectDataHelper's runner. It reads the current
     * data state there and reports it as status "1" or "0" under fixed ids.
     */
    public final void onBusEvent( CollectDataEvent event ) {
        CollectDataHelper.getInstance( context ).post( new Runnable() {
            @Override public void run() {
                final boolean apnOn = isApnOn();
                HashMap<String, String> infos = new HashMap<String, String>();
                infos.put( "option", "collectData" );
                infos.put( "tab", "ApnSwitcher" );
                infos.put( "status", apnOn ? "1" : "0" );
                CollectDataHelper.getInstance( context ).collect( "1063", "106346", infos );
            }
        } );
    }
} // end class.
