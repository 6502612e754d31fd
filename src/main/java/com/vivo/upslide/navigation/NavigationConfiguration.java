/*
 * Holds the navigation mode, style, key order, swipe threshold, accident-prevention state and tip
 * flags in one process-wide instance, and turns key codes into injected key events. Setters change
 * fields on the calling thread and post listener callbacks to the main looper, where the listener
 * list is also changed. Settings and the accident-prevention package list load off the main thread
 * after construction, and the package list is swapped in on the main thread. postKeyMessage queues
 * a message on a static handler thread, which injects a down and an up event and, for back, later
 * sends a BackKeyCodeEvent.
 */
package com.vivo.upslide.navigation;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.event.BackKeyCodeEvent;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.AppLists;
import com.vivo.upslide.utils.IrregularScreenUtils;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationConfiguration {
    private static final String TAG = "NavigationConfiguration";
    private static final String TAG_GESTURE = "Gesture";
    private static NavigationConfiguration instance;
    /**
     * Mode 0 is the standard mode and 1 the gesture mode, as the is* methods test; navigationStyle
     * (0 default, 1 to 4 numbered) is only read together with mode 1.
     */
    private int navigationMode = 0;
    private int navigationStyle;
    private List<NavigationListener> listeners;
    private NavigationUpdateMonitor gestureController;
    private Context context;
    private Map<String, Integer> keyNameToCode;
    /**
     * Key codes for bar positions 0..2, read by resolveKeyCode; setNavBarKeysOrder replaces it
     * only as a whole and keeps its length at 3.
     */
    private int[] keysOrder = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU};
    private boolean navigationSwitchOn = false;
    private boolean gestureTipShown = false;
    private boolean switchGestureTipShown = false;
    private int swipeThreshold = 10;
    /**
     * Last spec passed to setNavBarKeysOrder, stored even when that spec is rejected, so it can
     * differ from keysOrder.
     */
    private String keysOrderText = "recent;home;back";
    private Handler mainHandler;
    private static final Uri fullScreenAppUri = Uri.parse("content://com.android.systemui.FullScreenAppProvider/fullscreenApp");
    /**
     * Static, so every instance and the static postKeyMessage share one injection thread; the
     * static block starts it before building the handler on its looper.
     */
    private static HandlerThread injectThread = new HandlerThread("upslide_inject_key_ev");
    private static Handler injectHandler;
    private boolean gestureEnabled = false;
    /**
     * Uptime of the latest key message; injectKeyAt uses it as the down time for both the down and
     * the up event.
     */
    private static long lastInjectTime;
    private boolean accidentPreventionOn = false;
    /**
     * Read by resolveKeyCode: 1 reverses the key order, and 3 also reverses it while accident
     * prevention is on.
     */
    private int keysOrderMode = 0;
    /**
     * Starts empty and is replaced as a whole on the main thread by
     * loadAccidentPreventionPackages.
     */
    private List<String> accidentPreventionPackages = new ArrayList<>();

    static {
        injectThread.start();
        injectHandler = new Handler(injectThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 1000 is the code postKeyMessage puts on every message; other codes are ignored.
                if (msg.what == 1000) {
                    final int keyCode = msg.arg1;
                    lastInjectTime = SystemClock.uptimeMillis();
                    injectKey(keyCode, KeyEvent.ACTION_DOWN, 0);
                    // When the current package is in the game list the up event is delayed 30 ms;
                    // otherwise it is posted with no delay, still after the down event on the same
                    // thread.
                    boolean isInGameBox = AppLists.gameAppList.contains(UpSlideHelper.getCurrentPackage());
                    injectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            injectKey(keyCode, KeyEvent.ACTION_UP, 0);
                        }
                    }, isInGameBox ? 30 : 0);
                    UpSlideLog.logDebug(TAG_GESTURE, "sendEvent >> keyCode = " + keyCode);
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // 200 ms after a back key is injected, BackKeyCodeEvent is sent from this
                        // injection thread, not from the main thread.
                        injectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().send(new BackKeyCodeEvent());
                            }
                        }, 200);
                    }
                }
            }
        };
    }

    /**
     * Every callback has an empty default, so implementers override only what they need; all are
     * invoked on the main thread.
     */
    public interface NavigationListener {
        default void onNavigationChanged() {
        }

        default void onAccidentPreventionChanged(boolean on) {
        }

        default void onKeysOrderChanged() {
        }

        default void onSwipeThresholdChanged() {
        }

        default void onNavigationSwitchChanged() {
        }
    }

    /**
     * The key-name map is filled first so setNavBarKeysOrder can resolve names; the package list
     * and the settings are only queued here and finish later on other threads, so their fields
     * keep default values until then.
     */
    private NavigationConfiguration(Context context) {
        listeners = new ArrayList<>();
        keyNameToCode = new HashMap<>();
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        initKeyNameMap();
        gestureController = new NavigationUpdateMonitor(context, this);
        loadAccidentPreventionPackages();
        gestureEnabled = SystemFeatures.hasNavigationBar2();
        loadSettings(context);
    }

    /**
     * Double-checked lazy creation; the instance keeps the application context of the first
     * caller, and the context passed on later calls is ignored.
     */
    public static NavigationConfiguration getInstance(Context context) {
        if (instance == null) {
            synchronized (NavigationConfiguration.class) {
                if (instance == null) {
                    instance = new NavigationConfiguration(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The three loads run in this order in one task because loadSwitchGestureTip reads
     * navigationSwitchOn, which loadNavigationSwitch sets.
     */
    private void loadSettings(Context context) {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                loadNavigationSwitch(context);
                loadGestureTip(context);
                loadSwitchGestureTip(context);
            }
        });
    }

    private void loadNavigationSwitch(Context context) {
        // -1 means the setting was never written; only 1 counts as on.
        int switchSetting = SettingsUtils.SecureSettings.getInt(context, "navigation_switch_app", -1);
        navigationSwitchOn = switchSetting == 1;
        // First run: the switch is on only when both setup flags equal 1, and the result is
        // written back so later loads read it directly. Example: setup complete 1 and wizard 0
        // give 1 & 0 = 0, stored as 0, switch off.
        if (switchSetting == -1) {
            int setupComplete = SettingsUtils.SecureSettings.getInt(context, "user_setup_complete", 0) == 1 ? 1 : 0;
            int wizardRan = SettingsUtils.SystemSettings.getInt(context, "setup_wizard_has_run", 0) == 1 ? 1 : 0;
            SettingsUtils.SecureSettings.putInt(context, "navigation_switch_app", setupComplete & wizardRan);
            navigationSwitchOn = (setupComplete & wizardRan) != 0;
        }
    }

    private void loadGestureTip(Context context) {
        // The tip shows only while its dismissal flag is still 0 and navigation_gesture_on is 1.
        gestureTipShown = SettingsUtils.SecureSettings.getInt(context, "system_grade_gestrue_tip", 0) == 0
                && SettingsUtils.SecureSettings.getInt(context, "navigation_gesture_on", 0) == 1;
    }

    public void dismissGestureTip(Context context) {
        // The field clears at once; the flag is persisted as 1 in the background, so
        // loadGestureTip returns false from then on.
        gestureTipShown = false;
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                SettingsUtils.SecureSettings.putInt(context, "system_grade_gestrue_tip", 1);
            }
        });
    }

    private void loadSwitchGestureTip(Context context) {
        // Also false whenever the switch is off, which is why loadNavigationSwitch must run first.
        switchGestureTipShown = SettingsUtils.SecureSettings.getInt(context, "system_grade_swtich_gestrue_tip", 0) == 0 && navigationSwitchOn;
    }

    public void dismissSwitchGestureTip(Context context) {
        switchGestureTipShown = false;
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                SettingsUtils.SecureSettings.putInt(context, "system_grade_swtich_gestrue_tip", 1);
            }
        });
    }

    public void setNavigationSwitch(boolean navigationSwitchOn1) {
        // The switch tip is dismissed only on a real change, but listeners are notified on every
        // call.
        if (navigationSwitchOn1 != navigationSwitchOn) {
            dismissSwitchGestureTip(context);
        }
        navigationSwitchOn = navigationSwitchOn1;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NavigationListener listener : listeners) {
                    listener.onNavigationSwitchChanged();
                }
            }
        });
    }

    public boolean isNavigationSwitchOn() {
        return navigationSwitchOn;
    }

    public boolean shouldShowSwitchGestureTip() {
        // True only when the feature exists, the tip is pending, the bar is in gesture mode with
        // style 0, and the screen is irregular.
        return gestureEnabled && switchGestureTipShown && isGestureNavDefault() && IrregularScreenUtils.isIrregularScreen();
    }

    private void initKeyNameMap() {
        keyNameToCode.put("back", KeyEvent.KEYCODE_BACK);
        keyNameToCode.put("home", KeyEvent.KEYCODE_HOME);
        // The only names accepted in a key order spec; any other name makes setNavBarKeysOrder
        // reject the whole spec.
        keyNameToCode.put("recent", KeyEvent.KEYCODE_MENU);
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    public boolean isStandardMode() {
        return navigationMode == 0;
    }

    public boolean isGestureNavDefault() {
        return navigationMode == 1
                && navigationStyle == 0;
    }

    public boolean isGestureNavStyle1() {
        return navigationMode == 1
                && navigationStyle == 1;
    }

    public boolean isGestureNavStyle2() {
        return navigationMode == 1
                && navigationStyle == 2;
    }

    public boolean isGestureNavStyle3() {
        return navigationMode == 1
                && navigationStyle == 3;
    }

    public boolean isGestureNavStyle4() {
        return navigationMode == 1
                && navigationStyle == 4;
    }

    public boolean isGestureNavCustom() {
        // Any style other than 0 counts, including style 1, which isGestureNavMode leaves out.
        return navigationMode == 1
                && navigationStyle != 0;
    }

    public boolean isGestureNavMode() {
        // Mode 1 with style 1 gives false here, though isGestureMode and isGestureNavCustom give
        // true for it.
        return isGestureNavDefault()
                || isGestureNavStyle2()
                || isGestureNavStyle3()
                || isGestureNavStyle4();
    }

    /**
     * Gesture navigation is supported and chosen, whatever its style.
     */
    public boolean isGestureNavigationEnabled() {
        // Any nonzero mode counts here, not only 1.
        return gestureEnabled && !isStandardMode();
    }

    public boolean isGestureMode() {
        return navigationMode == 1;
    }

    /**
     * Standard mode keeps the menu (recents) key on the bar.
     */
    public boolean isMenuModeEnabled() {
        return isStandardMode();
    }

    /**
     * At 270 degrees the bar stays on the right while accident prevention holds, so sides swap.
     */
    public boolean isSideSwapped() {
        return shouldPreventAccident();
    }

    public boolean isRightArrowPreferred() {
        return shouldPreventAccident();
    }

    /**
     * The launcher's home animation type, handed to it with OnRecentsToHomeEvents.
     */
    public int getTransitionType() {
        return HomeNavigationHelper.getInstance(context).getCurrentMode();
    }

    public boolean shouldPreventAccident() {
        // True when any one holds: the explicit flag, side-slide gesture navigation, or a gesture
        // style other than 0.
        return accidentPreventionOn
                || SideSlideController.getInstance(context).isGestureNavigation()
                || getInstance(context).isGestureNavCustom();
    }

    public boolean isPackagePreventingAccident(String topMostPackage) {
        if (UpSlideLog.logCtrlEnabled) {
            UpSlideLog.logDebug(TAG,
                    "isCurrentPackageShouldPreventAccident >> topMostPackage = " + topMostPackage);
        }
        // Matches exact package names; returns false until the asynchronous load has posted a
        // list.
        return !accidentPreventionPackages.isEmpty()
                && accidentPreventionPackages.contains(topMostPackage);
    }

    public void setNavigationMode(int mode) {
        UpSlideLog.logDebug(TAG, "setNavigationMode >> navigationMode = " + mode);
        // Everything below runs only on a real change, so repeating the same mode sends no
        // broadcast and notifies no listener.
        if (navigationMode != mode) {
            navigationMode = mode;
            Intent intent = new Intent("vivo.intent.action.FINISH_RECENT");
            try {
                // A failed broadcast is logged and does not stop the listener notification.
                context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "setNavigationMode sendBroadcast error, e = " + e);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (NavigationListener listener : listeners) {
                        listener.onNavigationChanged();
                    }
                }
            });
            // Dismisses a shown gesture tip unless the new state is gesture style 0 on a regular
            // screen; e.g. switching to mode 0 with the tip shown dismisses it.
            if (gestureEnabled
                    && gestureTipShown
                    && (!isGestureNavDefault()
                    || IrregularScreenUtils.isIrregularScreen())) {
                dismissGestureTip(context);
            }
        }
    }

    public void setNavigationStyle(int style) {
        if (navigationStyle != style) {
            navigationStyle = style;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (NavigationListener listener : listeners) {
                        listener.onNavigationChanged();
                    }
                }
            });
        }
    }

    public int getNavigationMode() {
        return navigationMode;
    }

    public void setNavBarKeysOrder(String keysOrderSpec) {
        keysOrderText = keysOrderSpec;
        UpSlideLog.logDebug(TAG, "setNavBarKeysOrder >> order = " + keysOrderSpec);
        String[] rawOrder;
        // A null spec throws in split and is caught here, leaving keysOrder unchanged.
        try {
            rawOrder = keysOrderSpec.split(";");
            // Fewer than three entries reject the spec; entries beyond the third are ignored.
            if (rawOrder.length < keysOrder.length) {
                return;
            }
        } catch (Exception e) {
            UpSlideLog.logDebug(TAG, "setNavBarKeysOrder >> Resolving the order occurs errors.");
            return;
        }
        // The new order is built in a separate array and swapped in only after every name
        // resolves, so keysOrder is never half-updated. Example: "recent;home;back" gives MENU,
        // HOME, BACK.
        int[] newKeyOrder = new int[keysOrder.length];
        for (int i = 0; i < keysOrder.length; i++) {
            String keyName = rawOrder[i];
            Integer keyCode = keyNameToCode.get(keyName);
            if (keyCode == null) {
                UpSlideLog.logDebug(TAG, "setNavBarKeysOrder >> spec " + keyName + " is not exist.");
                return;
            }
            newKeyOrder[i] = keyCode;
        }
        keysOrder = newKeyOrder;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NavigationListener listener : listeners) {
                    listener.onKeysOrderChanged();
                }
            }
        });
    }

    public String getNavBarKeysOrder() {
        return keysOrderText;
    }

    public void setSwipeThreshold(int threshold) {
        // Stored and notified on every call, even when unchanged; the value is not range-checked.
        swipeThreshold = threshold;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NavigationListener listener : listeners) {
                    listener.onSwipeThresholdChanged();
                }
            }
        });
    }

    public int getSwipeThreshold() {
        return swipeThreshold;
    }

    public void setAccidentPreventionOn(boolean on) {
        // Listeners receive the new value as an argument, captured when the callback is posted.
        if (accidentPreventionOn != on) {
            accidentPreventionOn = on;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (NavigationListener listener : listeners) {
                        listener.onAccidentPreventionChanged(on);
                    }
                }
            });
        }
    }

    public void loadAccidentPreventionPackages() {
        UpSlideLog.logDebug(TAG, "updateFullScreenAccidentPreventionPackages");
        // The query runs on the AsyncTask pool; the constructor calls this, and calling it again
        // reloads the list.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<String> tempList = new ArrayList<>();
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(fullScreenAppUri, null, null, null, null);
                } catch (Exception e) {
                    UpSlideLog.logError(TAG, "updateFullScreenAccidentPreventionPackages error, e = " + e);
                    // A failed query returns without posting, so the previous list stays.
                    return;
                }
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String pkg = cursor.getString(cursor.getColumnIndex("pkg"));
                            boolean isOn = cursor.getInt(cursor.getColumnIndex("isOn")) == 1;
                            if (isOn) {
                                tempList.add(pkg);
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        UpSlideLog.logDebug(TAG, "Query databases failed.");
                    } finally {
                        cursor.close();
                    }
                }
                // Assigned on the main thread; a null cursor posts an empty list.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        accidentPreventionPackages = tempList;
                        UpSlideLog.logDebug(TAG, "mFullScreenAccidentPreventionPackages = " + Arrays.toString(accidentPreventionPackages.toArray()));
                    }
                });
            }
        });
    }

    public void setKeysOrderMode(int mode) {
        // Only stored; resolveKeyCode reads it on its next call.
        keysOrderMode = mode;
    }

    /**
     * Returns true on every call; the key is only queued here, not yet injected.
     */
    public boolean toggleNavigationFunction(int keyCode) {
        UpSlideLog.logDebug(TAG_GESTURE, "toggleNavigationFunction >> keyCode = " + keyCode);
        postKeyMessage(keyCode);
        return true;
    }

    /**
     * Callable from any thread, because the message is handled on the injection thread.
     */
    public static void postKeyMessage(int keyCode) {
        Message message = Message.obtain();
        message.what = 1000;
        message.arg1 = keyCode;
        injectHandler.sendMessage(message);
    }

    /**
     * 获取index数值的键值ID
     *
     * @param index 键值的索引
     * @return 返回键值ID
     */
    public int resolveKeyCode(int index) {
        // MENU is only the start value: style 1 sets HOME, and every other path returns early or
        // overwrites it.
        int keyCode = KeyEvent.KEYCODE_MENU;
        // Style 1 maps every index, even an out-of-range one, to HOME.
        if (isGestureNavStyle1()) {
            keyCode = KeyEvent.KEYCODE_HOME;
        } else {
            // Styles 2 to 4 use fixed mappings for indices 0 to 2; other indices fall through to
            // the keysOrder lookup below.
            if (isGestureNavStyle2()) {
                if (index == 0) {
                    return KeyEvent.KEYCODE_MENU;
                }
                if (index == 1) {
                    return KeyEvent.KEYCODE_HOME;
                }
                if (index == 2) {
                    return KeyEvent.KEYCODE_BACK;
                }
            } else if (isGestureNavStyle3()) {
                if (index == 0) {
                    return KeyEvent.KEYCODE_BACK;
                }
                if (index == 1) {
                    return KeyEvent.KEYCODE_HOME;
                }
                if (index == 2) {
                    return KeyEvent.KEYCODE_MENU;
                }
            } else if (isGestureNavStyle4()) {
                if (index == 0) {
                    return KeyEvent.KEYCODE_MENU;
                }
                if (index == 1) {
                    return KeyEvent.KEYCODE_HOME;
                }
                if (index == 2) {
                    return KeyEvent.KEYCODE_MENU;
                }
            }
            // Out-of-range indices return -1.
            if (index < 0 || index >= keysOrder.length) {
                return -1;
            }
            boolean reverseBackHome = keysOrderMode == 1;
            if (accidentPreventionOn) {
                reverseBackHome = keysOrderMode == 1 || keysOrderMode == 3;
            }
            // Reversal reads from the other end: with keysOrder MENU, HOME, BACK, index 0 gives
            // BACK instead of MENU.
            if (reverseBackHome) {
                keyCode = keysOrder[keysOrder.length - 1 - index];
            } else {
                keyCode = keysOrder[index];
            }
        }
        return keyCode;
    }

    static void injectKey(int keyCode, int action, int flags) {
        injectKeyAt(keyCode, action, flags, SystemClock.uptimeMillis());
    }

    static void injectKeyAt(int keyCode, int action, int flags, long when) {
        // The repeat count is 1 when FLAG_LONG_PRESS is in flags, else 0.
        int flag = (flags & KeyEvent.FLAG_LONG_PRESS) != 0 ? 1 : 0;
        KeyEvent keyEvent = new KeyEvent(lastInjectTime, when, action, keyCode, flag,
                0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0 /*scanCode*/,
                flags | KeyEvent.FLAG_FROM_SYSTEM
                        | KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                InputDevice.SOURCE_KEYBOARD);
        // Async mode returns without waiting for the event to be dispatched.
        InputManager.getInstance().injectInputEvent(keyEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }

    public void addListener(final NavigationListener listener) {
        // Adds on the main thread, where notifications iterate the list, and skips a listener
        // already present; the listener then gets one onNavigationChanged call, so it starts from
        // the current state.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
                if (listener != null) {
                    listener.onNavigationChanged();
                }
            }
        });
    }
}
