/*
 * Turns system broadcasts and settings changes into calls on a SwitcherHelper so quick-settings
 * switches can refresh. Most broadcasts caught by eventReceiver are wrapped in a Message and
 * posted to handler, which unwraps the Intent and calls small forwarding methods on the
 * controller; a few actions call the controller directly from onReceive. A ContentObserver watches
 * four settings URIs, posts SIM-refresh and floating-ball messages for two of them, and passes
 * every URI to controller.onSettingsChanged. A separate receiver watches package add and remove
 * events for one package under a per-user registration. UserAddedReceiver moves that registration
 * to the user id returned by DoubleAppUtils after a user is added.
 */
package com.vivo.upslide.qs.switcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.FtTelephony;

import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * Must be constructed on a thread that has a Looper, because handler binds to it during
 * construction. registerReceivers and registerSettingsObservers then start delivery.
 * registerDuplicateAppReceiverAsUser must have run before a user is added, because
 * UserAddedReceiver unregisters duplicateAppReceiver first.
 */
public class SwitcherUpdateMonitor {
    private Context context;
    private SwitcherHelper controller;
    /**
     * Default shared preferences of the context; preferencesEditor is created once in the
     * constructor and reused for every write made through it.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private static final String EXTRA_STATUS = "status";
    /**
     * Settings keys watched by settingsObserver, from the Global, System, System and Secure tables
     * in that order; onSwitcherConfigChanged matches incoming URIs against them with equals.
     */
    public static final Uri multiSimDataUri = Settings.Global.getUriFor("multi_sim_data_call");
    public static final Uri themeStyleUri = Settings.System.getUriFor("theme_style");
    public static final Uri eyeBrightnessUri = Settings.System
                .getUriFor("eye_brightness_forbid");
    public static final Uri floatingBallUri = Settings.Secure.getUriFor("floating_ball_enabled");
    /**
     * Routes each registered action by its string. Actions registered in registerReceivers that
     * have no branch here, such as the Wi-Fi, battery and power-key actions, are only logged.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG, "receive broadcast, action = " + action);
            if (action.equals("bbk.intent.action.KILL_ALL_APPS_START")) {
                // Each handler-routed branch first drops any still-queued message of the same
                // kind, so a burst of identical broadcasts leaves only the newest Intent to
                // handle. For example, two Bluetooth state changes that arrive before the handler
                // runs produce a single onBluetoothIntent call with the second Intent.
                handler.removeMessages(MSG_KILL_ALL_APP_START);
                Message msg = Message.obtain();
                msg.what = MSG_KILL_ALL_APP_START;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (action.equals("bbk.intent.action.KILL_ALL_APPS_DONE")) {
                handler.removeMessages(MSG_KILL_ALL_APP_DONE);
                Message msg = Message.obtain();
                msg.what = MSG_KILL_ALL_APP_DONE;
                msg.obj = intent;
                handler.sendMessage(msg);
            }else if (action.equals(AudioManager.VIBRATE_SETTING_CHANGED_ACTION)
                    || action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                handler.removeMessages(MSG_VIBRATE_OR_RINGER_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_VIBRATE_OR_RINGER_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            }else if (action.equals("android.intent.action.AT_AIRPLANE_MODE")) {
                handler.removeMessages(MSG_AIRPLANE_MODE_AT_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_AIRPLANE_MODE_AT_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                handler.removeMessages(MSG_BLUETOOTH_STATE_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_BLUETOOTH_STATE_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            }else if(action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)){
                handler.removeMessages(MSG_NFC_STATE_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_NFC_STATE_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            }else if (action.equals("intent.action.super_power_save_send")) {
                handler.removeMessages(MSG_SUPER_POWER_SAVE_SEND);
                Message msg = Message.obtain();
                msg.what = MSG_SUPER_POWER_SAVE_SEND;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (action.equals("com.vivo.flashlight.ACTION_FLASHLIGHT_STATE_CHANGD")) {
                handler.removeMessages(MSG_FLASHLIGHT_STATE_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_FLASHLIGHT_STATE_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (action.equals("vivo.intent.action.CLOSE_FRONT_FLASHLIGHT")){
                handler.removeMessages(MSG_FRONT_FACE_FLASHLIGHT_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_FRONT_FACE_FLASHLIGHT_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            }else if(action.equals(Intent.ACTION_SHUTDOWN)){
                handler.removeMessages(MSG_SHUTDOWN);
                Message msg = Message.obtain();
                msg.what = MSG_SHUTDOWN;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (action.equals("statusbar.finish.order")) {
                handler.removeMessages(MSG_STATUSBAR_FINISH);
                Message msg = Message.obtain();
                msg.what = MSG_STATUSBAR_FINISH;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                handler.removeMessages(MSG_AIRPLANE_MODE_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_AIRPLANE_MODE_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
                // Airplane mode also affects SIM and data state, so a coalesced SIM refresh is
                // queued right after the airplane message and both run in that order on the
                // handler. Hotspot state, by contrast, is refreshed directly from onReceive rather
                // than through handler.
                handler.removeMessages(MSG_REFRESH_SIM_STATE);
                handler.sendEmptyMessage(MSG_REFRESH_SIM_STATE);
                controller.onHotspotChanged();
            } else if( "android.intent.action.SIM_STATE_CHANGED".equals(action)
                    || FtTelephony.ACTION_SIM_MODE_CHANGED.equals(action)
                    || "android.intent.action.ACTION_SUBINFO_CONTENT_CHANGE".equals(action)) {
                // SIM state, SIM mode and sub-info changes all collapse into the same
                // MSG_REFRESH_SIM_STATE. The message carries no Intent because onSimStateRefresh
                // takes no arguments.
                handler.removeMessages(MSG_REFRESH_SIM_STATE);
                handler.sendEmptyMessage(MSG_REFRESH_SIM_STATE);
            } else if( "com.android.telephony.mobile_data_tip".equals(action)) {
                // commit writes synchronously on the receiving thread, setting first_data_enable
                // to false in the default preferences.
                preferencesEditor.putBoolean("first_data_enable", false).commit();
            } else if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                // Hotspot, night mode, boot-completed and eye broadcasts skip the handler and call
                // the controller directly on the thread that onReceive runs on.
                controller.onHotspotIntent(intent);
            } else if ("com.vivo.night.mode.change.intent".equals(action)) {
                    controller.onNightModeChanged();
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                controller.onScreenOn();
            } else if ("com.vivo.night.eyes.intent".equals(action)) {
                controller.onEyeStop();
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handler.removeMessages(MSG_PACKAGE_ADDED);
                Message msg = Message.obtain();
                msg.what = MSG_PACKAGE_ADDED;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                handler.removeMessages(MSG_PACKAGE_REMOVED);
                Message msg = Message.obtain();
                msg.what = MSG_PACKAGE_REMOVED;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                handler.removeMessages(MSG_PACKAGE_REPLACED);
                Message msg = Message.obtain();
                msg.what = MSG_PACKAGE_REPLACED;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                handler.removeMessages(MSG_PACKAGE_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_PACKAGE_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            } else if ("com.android.phone.action.VOLTE_SWITCH_CHANGED".equals(action)) {
                // status is read only for the log; neither the value nor the Intent is passed on
                // to the controller.
                final int status = intent.getIntExtra(EXTRA_STATUS, 0);
                UpSlideLog.logInfo(TAG, "VOLTE switch status" + status);
                handler.removeMessages(MSG_VOLTE_CHANGED);
                // The message is delayed 100 ms and de-duplicated, so several VoLTE broadcasts
                // less than 100 ms apart lead to one onVoLteChanged call. That call runs 100 ms
                // after the last broadcast.
                handler.sendEmptyMessageDelayed(MSG_VOLTE_CHANGED, 100);
            }else if (VIVO_SHARE_STATUS_CHANGE.equals(action)) {
                handler.removeMessages(MSG_VIVO_SHARE_CHANGED);
                Message msg = Message.obtain();
                msg.what = MSG_VIVO_SHARE_CHANGED;
                msg.obj = intent;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Registered per user by registerDuplicateAppReceiverAsUser. It acts only on added or removed
     * events for a single hard-coded package, and ignores replaced and changed events as well as
     * Intents without a data Uri.
     */
    BroadcastReceiver duplicateAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG,
                    "mDuplicateAppBroadcastReceiver receive broadcast, action = " + action);
            Uri uri = intent.getData();
            if (uri != null) {
                // For a package: Uri, the scheme-specific part is the bare package name.
                String changedPackage = uri.getSchemeSpecificPart();
                if (!"com.tencent.mm".equals(changedPackage)) {
                    UpSlideLog.logDebug(TAG,
                            "changed package is not second Wechat, return");
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    onSecondWechatInstalled();
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    onSecondWechatRemoved();
                }
            }
        }
    };
    /**
     * Created in registerReceivers and set to null after the first ACTION_USER_ADDED, because it
     * unregisters itself at that point.
     */
    UserAddedReceiver userReceiver;

    /**
     * Only stores references and prepares preferences; no receiver or observer is active until the
     * register methods are called. The handler field initializer also runs here, which binds
     * handler to this thread's Looper.
     */
    public SwitcherUpdateMonitor(Context context, SwitcherHelper controller) {
        this.context = context;
        this.controller = controller;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.preferencesEditor = this.preferences.edit();
    }

    /**
     * Makes three registrations: eventReceiver twice, once with a permission and once for package
     * events, and userReceiver once.
     */
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bbk.intent.action.KILL_ALL_APPS_START");
        filter.addAction("bbk.intent.action.KILL_ALL_APPS_DONE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.supplicant.NETWORK_CONNECTION_FAILURE");
        filter.addAction("com.android.wcnsettings.action.WIFI_IS_FIRST_TIME_ENABLE");
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.intent.action.SIM_INFO_UPDATE");
        filter.addAction(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction("android.intent.action.AT_AIRPLANE_MODE");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        filter.addAction("statusbar.finish.order");
        filter.addAction("android.intent.action.AT_DATA_ENABLE");
        filter.addAction("android.settings.VisitMode.action.TURN_ON");
        filter.addAction("intent.action.super_power_save_send");
        filter.addAction("action.powerkey.down");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.vivo.flashlight.ACTION_FLASHLIGHT_STATE_CHANGD");
        filter.addAction("vivo.intent.action.CLOSE_FRONT_FLASHLIGHT");
        filter.addAction("com.android.telephony.mobile_data_tip");
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction("com.vivo.night.mode.change.intent");
        filter.addAction("com.vivo.night.eyes.intent");
        filter.addAction("com.android.phone.action.VOLTE_SWITCH_CHANGED");
        filter.addAction(FtTelephony.ACTION_SIM_MODE_CHANGED);
        // The sub-info action is only added on Thailand builds, so on other builds that branch in
        // eventReceiver is never matched.
        if (SystemFeatures.isThailand()) {
            filter.addAction("android.intent.action.ACTION_SUBINFO_CONTENT_CHANGE");
        }
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Priority only matters for ordered broadcasts. Calling setPriority before the last
        // addAction does not change which actions match.
        filter.setPriority(1000);
        filter.addAction(SwitcherUpdateMonitor.VIVO_SHARE_STATUS_CHANGE);
        // Only senders holding the named permission can deliver through this registration. No
        // scheduler Handler is given, so onReceive runs on the main thread.
        this.context.registerReceiver(this.eventReceiver, filter, "com.vivo.upslide.permission.SEND_BROADCAST", null);
        // Package broadcasts carry a package: data Uri and need a filter with addDataScheme. A
        // filter with a data scheme matches only Intents that have such a Uri, so putting these
        // actions in the first filter would block its data-less actions.
        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_PACKAGE_ADDED);
        intent.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intent.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intent.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intent.addDataScheme("package");
        intent.setPriority(1000);
        // Same receiver object as above, but with no permission requirement; both registrations
        // feed the same onReceive.
        context.registerReceiver(this.eventReceiver, intent);
        // userReceiver is kept in a field so UserAddedReceiver can unregister it later.
        userReceiver = new UserAddedReceiver();
        IntentFilter userAddedFilter = new IntentFilter();
        userAddedFilter.addAction(Intent.ACTION_USER_ADDED);
        context.registerReceiver(userReceiver, userAddedFilter);
    }

    /**
     * Each register call is followed by onChange(true, uri), which pushes the current value
     * through the same path once, synchronously on the caller's thread, before any real change is
     * reported. The eye-brightness key is watched only when SystemFeatures.isUdfp() is true.
     */
    public void registerSettingsObservers() {
        ContentResolver contentResolver = this.context.getContentResolver();
        contentResolver.registerContentObserver(multiSimDataUri, false, this.settingsObserver);
        this.settingsObserver.onChange(true, multiSimDataUri);
        contentResolver.registerContentObserver(themeStyleUri, false, this.settingsObserver);
        this.settingsObserver.onChange(true, themeStyleUri);
        if (SystemFeatures.isUdfp()) {
            registerEyeBrightnessObserver();
        }
        registerFloatingBallObserver();
    }

    private void registerFloatingBallObserver() {
        ContentResolver contentResolver = this.context.getContentResolver();
        contentResolver.registerContentObserver(floatingBallUri, false, this.settingsObserver);
        this.settingsObserver.onChange(true, floatingBallUri);
    }

    /**
     * Follows the same register-then-sync pattern as the other keys.
     */
    private void registerEyeBrightnessObserver() {
        ContentResolver contentResolver = this.context.getContentResolver();
        contentResolver.registerContentObserver(eyeBrightnessUri, false, this.settingsObserver);
        this.settingsObserver.onChange(true, eyeBrightnessUri);
    }

    /**
     * Built with a null Handler, so real notifications run on the thread that dispatches them
     * rather than on handler. onSwitcherConfigChanged hands its two URIs over to handler, while
     * controller.onSettingsChanged is called directly on that thread.
     */
    private ContentObserver settingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            onSwitcherConfigChanged(uri);
            controller.onSettingsChanged(uri);
        }
    };

    /**
     * uri must be non-null because equals is called on it. The multi-SIM data URI queues a
     * coalesced SIM refresh and the floating-ball URI queues a floating-ball update. Theme and
     * eye-brightness URIs match neither branch and only reach controller.onSettingsChanged.
     */
    public void onSwitcherConfigChanged(Uri uri) {
        UpSlideLog.logDebug(TAG, "onSwitcherComfigChanged, uri = " + uri);
        if (uri.equals(multiSimDataUri)) {
            handler.removeMessages(MSG_REFRESH_SIM_STATE);
            handler.sendEmptyMessage(MSG_REFRESH_SIM_STATE);
        } else if (uri.equals(floatingBallUri)) {
            handler.removeMessages(MSG_FLOATING_BALL_SETTING_CHANGED);
            handler.sendEmptyMessage(MSG_FLOATING_BALL_SETTING_CHANGED);
        }
    }

    /**
     * Uses the same package filter as registerReceivers but bound to one user, so that user's
     * package events reach duplicateAppReceiver. No permission or scheduler is given. The
     * UserHandle is built straight from userId.
     */
    public void registerDuplicateAppReceiverAsUser(int userId) {
        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_PACKAGE_ADDED);
        intent.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intent.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intent.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intent.addDataScheme("package");
        intent.setPriority(1000);
        context.registerReceiverAsUser(duplicateAppReceiver,
                new UserHandle(userId), intent, null, null);
    }

    private final static String TAG = "SwitcherUpdateMonitor";

    /**
     * Message codes for handler. Each value must be unique here, because handleMessage switches on
     * it and removeMessages clears messages by code.
     */
    private static final int MSG_VIBRATE_OR_RINGER_CHANGED = 1002;
    private static final int MSG_KILL_ALL_APP_START = 1000;
    private static final int MSG_KILL_ALL_APP_DONE = 1001;
    private static final int MSG_AIRPLANE_MODE_AT_CHANGED = 1003;
    private static final int MSG_NFC_STATE_CHANGED = 1004;
    private static final int MSG_SUPER_POWER_SAVE_SEND = 1005;
    private static final int MSG_STATUSBAR_FINISH = 1006;
    private static final int MSG_PACKAGE_ADDED = 1007;
    private static final int MSG_PACKAGE_REMOVED = 1014;
    private static final int MSG_PACKAGE_REPLACED = 1015;
    private static final int MSG_PACKAGE_CHANGED = 1016;
    private static final int MSG_REFRESH_PRIMARY_STATE = 1011;
    private static final int MSG_FLASHLIGHT_STATE_CHANGED = 1009;
    private static final int MSG_BLUETOOTH_STATE_CHANGED = 1010;
    private static final int MSG_AIRPLANE_MODE_CHANGED = 1013;
    private static final int MSG_VOLTE_CHANGED = 1017;
    private static final int MSG_FRONT_FACE_FLASHLIGHT_CHANGED = 1018;
    private static final int MSG_SHUTDOWN = 1021;
    private static final int MSG_FLOATING_BALL_SETTING_CHANGED = 1019;
    private static final int MSG_REFRESH_SIM_STATE = 1020;
    private static final int MSG_VIVO_SHARE_CHANGED = 1022;
    private static final String VIVO_SHARE_STATUS_CHANGE = "com.vivo.share.STATE_CHANGE";

    /**
     * Constructed without a Looper, so it attaches to the Looper of the thread that creates this
     * monitor. If that thread has no Looper, construction throws.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes that are not listed are ignored. Cases that cast msg.obj rely on the sender
            // having set obj to the Intent. SIM refresh, VoLTE and floating ball are sent as empty
            // messages, and their cases read no obj.
            switch (msg.what) {
                case MSG_VIBRATE_OR_RINGER_CHANGED:
                    onVibrateOrRingerChanged((Intent) msg.obj);
                    break;
                case MSG_KILL_ALL_APP_START:
                    onKillAllAppsStart((Intent) msg.obj);
                    break;
                case MSG_KILL_ALL_APP_DONE:
                    onKillAllAppsDone((Intent) msg.obj);
                    break;
                case MSG_AIRPLANE_MODE_AT_CHANGED:
                    onAirplaneModeAtChanged((Intent) msg.obj);
                    break;
                case MSG_NFC_STATE_CHANGED:
                    onNfcStateChanged((Intent) msg.obj);
                    break;
                case MSG_SUPER_POWER_SAVE_SEND:
                    onSuperPowerSaveSend((Intent) msg.obj);
                    break;
                case MSG_STATUSBAR_FINISH:
                    onStatusbarFinish();
                    break;
                // A newly added package is reported as installed and also refreshes the tiles, so
                // onPackageChanged runs before onTilesChanged for the same Intent.
                case MSG_PACKAGE_ADDED:
                    onPackageInstalled((Intent) msg.obj);
                    onPackageUpdated((Intent) msg.obj);
                    break;
                // Removed, replaced and changed events share one path that only refreshes the
                // tiles.
                case MSG_PACKAGE_REMOVED:
                case MSG_PACKAGE_REPLACED:
                case MSG_PACKAGE_CHANGED:
                    onPackageUpdated((Intent) msg.obj);
                    break;
                case MSG_REFRESH_PRIMARY_STATE:
                    onRefreshPrimaryState();
                    break;
                case MSG_FLASHLIGHT_STATE_CHANGED:
                    onFlashlightStateChanged((Intent) msg.obj);
                    break;
                case MSG_FRONT_FACE_FLASHLIGHT_CHANGED:
                    onFrontFlashlightClosed((Intent)msg.obj);
                    break;
                case MSG_BLUETOOTH_STATE_CHANGED:
                    onBluetoothStateChanged((Intent) msg.obj);
                    break;
                case MSG_AIRPLANE_MODE_CHANGED:
                    onAirplaneModeChanged();
                    break;
                case MSG_VOLTE_CHANGED:
                    onVolteSwitchChanged();
                    break;
                case MSG_REFRESH_SIM_STATE:
                    onSimStateRefresh();
                    break;
                case MSG_FLOATING_BALL_SETTING_CHANGED:
                    onFloatingBallSettingChanged();
                    break;
                case MSG_SHUTDOWN:
                    onShutdown();
                    break;
                case MSG_VIVO_SHARE_CHANGED:
                    onShareStateChanged((Intent)msg.obj);
                    break;
            }
        }
    };

    /**
     * Each forwarder maps one message to one SwitcherHelper callback. The kill-all start and done
     * broadcasts go to different callbacks, onPanelIntent and onGeneralIntent.
     */
    private void onKillAllAppsDone(Intent intent) {
        controller.onGeneralIntent(intent);
    }

    private void onKillAllAppsStart(Intent intent) {
        controller.onPanelIntent(intent);
    }

    private void onVibrateOrRingerChanged(Intent intent) {
        controller.onSecondaryIntent(intent);
    }

    private void onAirplaneModeAtChanged(Intent intent) {
        controller.onDataIntent(intent);
    }

    private void onBluetoothStateChanged(Intent intent) {
        controller.onBluetoothIntent(intent);
    }

    private void onNfcStateChanged(Intent intent) {
        controller.onNfcIntent(intent);
    }

    private void onSuperPowerSaveSend(Intent intent) {
        controller.onLocationIntent(intent);
    }

    private void onStatusbarFinish() {
        controller.refreshDisplay();
    }

    private void onPackageInstalled(Intent intent) {
        controller.onPackageChanged(intent);
    }

    private void onPackageUpdated(Intent intent) {
        controller.onTilesChanged(intent);
    }

    /**
     * These forwarders are public, unlike the ones above, so code outside the handler can call
     * them too; each still makes a single controller call.
     */
    public void onFlashlightStateChanged(Intent intent) {
        controller.onMoonlightIntent(intent);
    }

    public void onFrontFlashlightClosed(Intent intent) {
        controller.onMoonlightStop(intent);
    }

    public void onShutdown() {
        controller.onFlashlightReset();
    }

    public void onShareStateChanged(Intent intent) {
        controller.onVivoShareIntent(intent);
    }

    public void onRefreshPrimaryState() {
        controller.onApnChanged();
    }

    public void onVolteSwitchChanged() {
        controller.onVoLteChanged();
    }

    /**
     * Refreshes APN state and then data state. VoLTE is re-evaluated here only on overseas builds,
     * while a VoLTE broadcast reaches onVoLteChanged on every build.
     */
    public void onSimStateRefresh() {
        controller.onApnChanged();
        controller.onDataChanged();
        if (SystemFeatures.isOverseas()) {
            controller.onVoLteChanged();
        }
    }

    public void onFloatingBallSettingChanged() {
        controller.onFloatingBallUpdate();
    }

    /**
     * Runs from the airplane-mode message. Hotspot and SIM state for the same broadcast are
     * handled in eventReceiver and through MSG_REFRESH_SIM_STATE.
     */
    public void onAirplaneModeChanged() {
        controller.onWifiUpdate();
    }

    /**
     * Called from duplicateAppReceiver for the watched package, on the thread that receiver runs
     * on.
     */
    private void onSecondWechatInstalled() {
        controller.addSecondWechat();
    }

    private void onSecondWechatRemoved() {
        controller.removeSecondWechat();
    }

    // Once a user is added, re-resolve the clone-app user and move the duplicate-app receiver to it.
    private class UserAddedReceiver extends BroadcastReceiver {

        /**
         * Acts once. queryDoubleAppUserId is called before getDoubleAppUserIdValue is read.
         * duplicateAppReceiver must already be registered, since unregisterReceiver throws
         * IllegalArgumentException for a receiver that is not.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_ADDED.equals(intent.getAction())) {
                SwitcherUpdateMonitor.this.context.unregisterReceiver(userReceiver);
                // Nulling the field records that this one-shot registration is gone.
                userReceiver = null;
                DoubleAppUtils mDoubleAppUtils = DoubleAppUtils
                        .getInstance(SwitcherUpdateMonitor.this.context);
                mDoubleAppUtils.queryDoubleAppUserId(SwitcherUpdateMonitor.this.context);
                SwitcherUpdateMonitor.this.context.unregisterReceiver(duplicateAppReceiver);
                // The new registration replaces the old one, so later package events come only
                // from the user id that DoubleAppUtils now reports.
                registerDuplicateAppReceiverAsUser(DoubleAppUtils.getDoubleAppUserIdValue());
            }
        }

    }
}
