/*
 * Tracks which default switchers are new on a device that already has a saved switcher order, and
 * when to remind the user about them. The constructor reads the first-boot flag, stores first_boot
 * as false, and loads the order-click flag and the saved list of new switchers. updateNewSwitchers
 * compares the default list with SwitcherOrderManager's saved shown and hidden lists, but only in
 * an instance that read the first-boot flag as true. registerNewSwitcherAlert sets rightTime and
 * schedules a one-shot broadcast one day later, whose receiver clears rightTime. The list of new
 * switchers is static and is stored as a count plus string entries keyed by index.
 */
package com.vivo.upslide.qs.switcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录新增的开关，并管理新开关提醒的时机
 */
public class NewSwitcherManager {
    private static final Object lock = new Object();
    private static NewSwitcherManager sInstance = null;
    /**
     * Static, so every instance and every caller of getNewSwitchers shares this one list.
     */
    private static ArrayList<String> newSwitchers = new ArrayList<String>();

    private Context context;
    private SharedPreferences prefs;
    private AlarmReceiver alarmReceiver;

    /**
     * The alarm intent is limited to this package, so only receivers in it get the broadcast.
     */
    private String packageName = "com.vivo.upslide";
    /**
     * True from registerNewSwitcherAlert until the alarm broadcast arrives; it lives only in
     * memory, so a new process starts with false.
     */
    private boolean rightTime = false;
    /**
     * Holds the value read before handleFirstBoot stored false, so it stays true for the whole
     * life of the instance that saw the first boot.
     */
    private boolean firstBoot = true;
    private boolean orderClicked = false;
    /**
     * Lets the receiver be unregistered only once; a second unregisterReceiver call would throw
     * IllegalArgumentException.
     */
    private boolean alarmRegistered = false;

    private NewSwitcherManager(Context context) {
        // The application context is kept because the singleton outlives any caller's context, and
        // handleFirstBoot on the next line reads this field.
        this.context = context.getApplicationContext();
        handleFirstBoot();
        loadOrderClicked(this.context);
        // Assigned just before loadNewSwitchers, which reads it.
        prefs = this.context.getSharedPreferences(
                "upslide_new_switchers", Context.MODE_PRIVATE);
        loadNewSwitchers();
    }

    public static NewSwitcherManager getInstance(Context context) {
        // Only the context passed on the first call is used; later arguments are ignored.
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new NewSwitcherManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 更新新开关列表
     * @param defaultSwitcherList 默认的开关列表
     */
    public void updateNewSwitchers(ArrayList<String> defaultSwitcherList) {
        // Acts only while firstBoot is true, and leaves the list as loaded when no shown switchers
        // were ever saved. Otherwise each default spec found in neither saved list counts as new:
        // defaults [a, b, c] with saved shown [a] and hidden [b] give [c]. The result replaces the
        // old list and is saved.
        if (firstBoot) {
            SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);
            if (!orderManager.hasShowedSwitchers()) {
                UpSlideLog.logDebug("SwitcherGuideManager", "new cellphone");
                return;
            }
            ArrayList<String> privSwitcherList = new ArrayList<String>();
            List<String> privShowedSwitchers = orderManager.getShowedSwitchers();
            List<String> privHiddenSwitchers = orderManager.getHiddenSwitchers();
            privSwitcherList.addAll(privShowedSwitchers);
            privSwitcherList.addAll(privHiddenSwitchers);
            UpSlideLog.logDebug("SwitcherGuideManager", "defaultSwitcherList = "
                        + defaultSwitcherList);
            UpSlideLog.logDebug("SwitcherGuideManager", "mPrivSwitcherList = "
                        + privSwitcherList);
            newSwitchers.clear();
            for (String switcher : defaultSwitcherList) {
                if (!privSwitcherList.contains(switcher)) {
                    newSwitchers.add(switcher);
                }
            }
            UpSlideLog.logDebug("SwitcherGuideManager", "mNewSwitcherList = "
                        + newSwitchers);
            saveNewSwitchers();
        }
    }

    private void loadNewSwitchers() {
        newSwitchers.clear();
        // Reads keys 0 to count-1 and skips any missing one, so the loaded list can be shorter
        // than the stored count.
        int count = prefs.getInt("new_switcher_count", 0);
        for (int i = 0; i < count; i++) {
            String spec = prefs.getString(i + "", null);
            if (spec != null) {
                newSwitchers.add(spec);
            }
        }
    }

    public void removeNewSwitcher(String spec) {
        // Saves only when the spec was present; remove drops its first occurrence.
        if (newSwitchers.contains(spec)) {
            newSwitchers.remove(spec);
            saveNewSwitchers();
        }
    }

    private void saveNewSwitchers() {
        SharedPreferences.Editor editor = prefs.edit();
        // clear() wipes every key before rewriting, so entries beyond the new size that a longer
        // old list left behind are removed as well.
        editor.clear();
        editor.putInt("new_switcher_count", newSwitchers.size());
        for (int i = 0; i < newSwitchers.size(); i++) {
             editor.putString(i + "", newSwitchers.get(i));
         }
        editor.apply();
    }

    /**
     * Register new switcher alert broadcast receiver
     */
    public void registerNewSwitcherAlert() {
        // Does nothing once orderClicked is set. Otherwise it registers the receiver, schedules an
        // exact RTC_WAKEUP alarm 24 * 3600 * 1000 = 86,400,000 ms (one day) from now, and sets
        // rightTime at once rather than when the alarm fires.
        if (!orderClicked) {
            UpSlideLog.logDebug("SwitcherGuideManager",
                    "registerNewSwitcherAlert");
            alarmReceiver = new AlarmReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    "vivo.intent.action.ALARM_ALERT_NEW_SWITCHER");
            context.registerReceiver(alarmReceiver, intentFilter);
            alarmRegistered = true;

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(
                    "vivo.intent.action.ALARM_ALERT_NEW_SWITCHER");
            alarmIntent.setPackage(packageName);
            // With FLAG_ONE_SHOT the PendingIntent can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24 * 3600 * 1000L,
                    pendingIntent);
            rightTime = true;
        }
    }

    /**
     * New switcher alert receiver
     */
    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears rightTime and unregisters the receiver through the outer context;
            // alarmRegistered makes sure the unregister happens only once.
            if ("vivo.intent.action.ALARM_ALERT_NEW_SWITCHER".equals(intent.getAction())) {
                UpSlideLog.logDebug("SwitcherGuideManager",
                        "AlarmManagerReceiver >> Receive vivo.intent.action.ALARM_ALERT_NEW_SWITCHER");
                rightTime = false;
                if (alarmRegistered) {
                    alarmRegistered = false;
                    NewSwitcherManager.this.context.unregisterReceiver(alarmReceiver);
                }
            }
        }
    }

    private void loadOrderClicked(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        orderClicked = sp.getBoolean("order_click", false);
    }

    public void markOrderClicked(Context context) {
        // order_click is stored only on the first call; the in-memory flag is set on every call.
        if (!orderClicked) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("order_click", true);
            editor.apply();
        }
        orderClicked = true;
    }

    public boolean isOrderClicked() {
        UpSlideLog.logDebug("SwitcherGuideManager", "isOrderClicked = " + orderClicked);
        return orderClicked;
    }

    /**
     * 判断是否第一次启动
     */
    public void handleFirstBoot() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads first_boot with a default of true and, if it is true, stores false at once, so
        // only the first run ever sees true. A second call in the same process sets firstBoot to
        // false, because apply updates the in-memory preferences immediately.
        firstBoot = sp.getBoolean("first_boot", true);
        UpSlideLog.logDebug("SwitcherGuideManager", "handleFirstBoot, isFirst = " + firstBoot);
        if (firstBoot) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("first_boot", false);
            editor.apply();
        }
    }

    public boolean isRightTime() {
        UpSlideLog.logDebug("SwitcherGuideManager", "mIsRightTime = " + rightTime);
        return rightTime;
    }

    public boolean hasNewSwitcher() {
        UpSlideLog.logDebug("SwitcherGuideManager", "haveNewSwitcher = "
                + (newSwitchers.size() > 0));
        return newSwitchers.size() > 0;
    }

    /**
     * The panel shows its new-style tip while new switchers wait that the order tile has not yet
     * been opened for: the same condition as the order tile's badge.
     */
    public boolean isNewStyle() {
        return hasNewSwitcher() && !orderClicked;
    }

    public ArrayList<String> getNewSwitchers() {
        // Returns the shared static list itself, so changes made through it are not saved until
        // saveNewSwitchers runs.
        return newSwitchers;
    }
}
