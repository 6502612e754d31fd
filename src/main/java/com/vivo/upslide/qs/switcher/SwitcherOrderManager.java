/*
 * Keeps the user's order of shown and hidden switcher specs, each list cached in memory and copied
 * to its own SharedPreferences file as a count plus strings keyed by index. updateOrder merges a
 * new set of defaults into the saved lists, balanceLists moves specs between the lists by the
 * twenty-entry rule, and saveOrder or persistOrder write both lists back. upgradeCompatibility and
 * addScannerSwitcher add the speed_up and scanner system specs to a saved order that lacks them.
 * The singleton uses the context from the first getInstance call.
 */
package com.vivo.upslide.qs.switcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理开关的顺序，包括显示与隐藏的开关
 */
public class SwitcherOrderManager {
    private static final Object lock = new Object();
    private static SwitcherOrderManager sInstance = null;

    /**
     * saveOrder and persistOrder store the caller's list itself, so later changes the caller makes
     * to that list also appear here.
     */
    private List<String> showedSwitchers = new ArrayList<String>();
    private List<String> hiddenSwitchers = new ArrayList<String>();

    private SharedPreferences showedPrefs;
    private SharedPreferences hiddenPrefs;

    private SwitcherOrderManager(Context context) {
        showedPrefs = context.getSharedPreferences(
                "upslide_showed_switchers", Context.MODE_PRIVATE);
        hiddenPrefs = context.getSharedPreferences(
                "upslide_hidden_switchers", Context.MODE_PRIVATE);

        showedSwitchers = loadShowedSwitchers();
        hiddenSwitchers = loadHiddenSwitchers();
    }

    public static SwitcherOrderManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new SwitcherOrderManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 开关增加、减少时用于更新开关的顺序，包括显示/隐藏的数量与顺序
     * @param showedList 默认显示的开关列表
     * @param hiddenList 默认隐藏的开关列表
     */
    public void updateOrder(List<String> showedList, List<String> hiddenList) {
        // The defaults are copied so they can be used up. A saved system spec that is also in the
        // defaults is crossed off the defaults and keeps its saved place; a saved system spec in
        // neither default list is dropped; custom specs are always kept. Whatever is left of the
        // defaults is inserted afterwards.
        List<String> newSwitcherShowedList = new ArrayList<String>(showedList);
        List<String> newSwitcherHiddenList = new ArrayList<String>(hiddenList);
        showedSwitchers = loadShowedSwitchers();
        hiddenSwitchers = loadHiddenSwitchers();

        // 处理此前显示的开关
        List<String> copyShowedList = new ArrayList<String>(showedSwitchers);
        List<String> tmpShowed = new ArrayList<String>();
        for (int i = 0; i < copyShowedList.size(); i++) {
            String spec = copyShowedList.get(i);
            if (BaseSwitcher.isSystemSpec(spec)) {
                boolean showFixed = false;
                if (newSwitcherShowedList.contains(spec)) {
                    newSwitcherShowedList.remove(spec);
                    showFixed = true;
                }
                if (newSwitcherHiddenList.contains(spec)) {
                    newSwitcherHiddenList.remove(spec);
                    showFixed = true;
                }
                // Saved shown [system(a), custom(x), system(b)] with defaults holding only
                // system(b) ends as [custom(x), system(b)].
                if (!showFixed) {
                    tmpShowed.add(spec);
                }
            }
        }
        // removeAll drops every occurrence of each queued spec.
        copyShowedList.removeAll(tmpShowed);

        // 处理此前隐藏的开关
        List<String> copyHiddenList = new ArrayList<String>(hiddenSwitchers);
        List<String> tmpHidden = new ArrayList<String>();
        for (int i = 0; i < copyHiddenList.size(); i++) {
            String spec = copyHiddenList.get(i);
            if (BaseSwitcher.isSystemSpec(spec)) {
                boolean showFixed = false;
                if (newSwitcherShowedList.contains(spec)) {
                    newSwitcherShowedList.remove(spec);
                    showFixed = true;
                }
                if (newSwitcherHiddenList.contains(spec)) {
                    newSwitcherHiddenList.remove(spec);
                    showFixed = true;
                }
                if (!showFixed) {
                    tmpHidden.add(spec);
                }
            }
        }
        copyHiddenList.removeAll(tmpHidden);
        // Each remaining default goes to its index in the default shown list when that index is
        // within the current size; otherwise it is appended. With a merged size of 5, a default at
        // index 2 is inserted at 2 and one at index 7 goes to the end.
        for (int i = 0; i < newSwitcherShowedList.size(); i++) {
            String spec = newSwitcherShowedList.get(i);
            int location = showedList.indexOf(spec);
            if (location < 0 || location > copyShowedList.size()) {
                copyShowedList.add(spec);
            } else {
                copyShowedList.add(location, spec);
            }
        }

        for (int i = 0; i < newSwitcherHiddenList.size(); i++) {
            String spec = newSwitcherHiddenList.get(i);
            int location = hiddenList.indexOf(spec);
            if (location < 0 || location > copyHiddenList.size()) {
                copyHiddenList.add(spec);
            } else {
                copyHiddenList.add(location, spec);
            }
        }
        // Balancing happens before saving, so the stored lists follow the size rule; false means
        // refills take hidden specs from the front.
        balanceLists(copyShowedList, copyHiddenList, false);
        saveOrder(copyShowedList, copyHiddenList);
    }

    /**
     * 更新显示与隐藏的开关
     * @param showedList 调整顺序后的显示开关的数量与顺序
     * @param hiddenList 调整顺序后的隐藏开关的数量与顺序
     */
    public void saveOrder(List<String> showedList, List<String> hiddenList) {
        // Stores both lists as given and writes them without balancing.
        showedSwitchers = showedList;
        hiddenSwitchers = hiddenList;
        saveShowedSwitchers(showedSwitchers, false);
        saveHiddenSwitchers(hiddenSwitchers, false);
    }

    /**
     * 调整数量后保存显示与隐藏的开关
     * @param showedList 调整顺序后的显示开关的数量与顺序
     * @param hiddenList 调整顺序后的隐藏开关的数量与顺序
     * @param sorted 为 true 时按默认顺序从隐藏的开关中补充显示的开关
     */
    public void persistOrder(List<String> showedList, List<String> hiddenList, boolean sorted) {
        // Unlike saveOrder, it balances first, which changes the lists passed in.
        showedSwitchers = showedList;
        hiddenSwitchers = hiddenList;
        balanceLists(showedSwitchers, hiddenSwitchers, sorted);
        saveShowedSwitchers(showedSwitchers, true);
        saveHiddenSwitchers(hiddenSwitchers, true);
    }

    /**
     * 获取显示的开关
     * @return 显示的开关列表
     */
    public List<String> getShowedSwitchers() {
        // Returns a copy, so callers can edit the result without touching the cached order.
        return new ArrayList<String>(showedSwitchers);
    }

    /**
     * 获取隐藏的开关
     * @return 隐藏的开关列表
     */
    public List<String> getHiddenSwitchers() {
        return new ArrayList<String>(hiddenSwitchers);
    }

    private void saveShowedSwitchers(List<String> showedList, boolean copy) {
        // Stored as showed_switcher_count plus the keys "0", "1" and so on; clear() first removes
        // keys beyond the new size that a longer old list left behind.
        SharedPreferences.Editor editor = showedPrefs.edit();
        editor.clear();
        editor.putInt("showed_switcher_count", showedList.size());
        for (int i = 0; i < showedList.size(); i++) {
            editor.putString(i + "", showedList.get(i));
        }
        editor.apply();
    }

    private void saveHiddenSwitchers(List<String> hiddenList, boolean copy) {
        SharedPreferences.Editor editor = hiddenPrefs.edit();
        editor.clear();
        editor.putInt("hidden_switcher_count", hiddenList.size());
        for (int i = 0; i < hiddenList.size(); i++) {
            editor.putString(i + "", hiddenList.get(i));
        }
        editor.apply();
    }

    private List<String> loadShowedSwitchers() {
        List<String> showedList = new ArrayList<String>();
        int count = showedPrefs.getInt("showed_switcher_count", 0);
        // Missing indices are skipped, so the result can be shorter than the stored count.
        for (int i = 0; i < count; i++) {
            String spec = showedPrefs.getString(i + "", null);
            if (spec != null) {
                showedList.add(spec);
            }
        }
        return showedList;
    }

    private List<String> loadHiddenSwitchers() {
        List<String> hiddenList = new ArrayList<String>();
        int count = hiddenPrefs.getInt("hidden_switcher_count", 0);
        for (int i = 0; i < count; i++) {
            String spec = hiddenPrefs.getString(i + "", null);
            if (spec != null) {
                hiddenList.add(spec);
            }
        }
        return hiddenList;
    }

    private void balanceLists(List<String> showedList, List<String> hiddenList, boolean sorted) {
        // More than 20 shown: the last size - 19 specs move to the front of hidden in their
        // original order, leaving 19; for example, 23 shown moves 4. Fewer than 20: hidden specs
        // fill shown up to 20, taken from the front of hidden or, when sorted is true, chosen by
        // pickDefaultSwitcher, stopping early if hidden runs out. Exactly 20: nothing changes.
        int listSize = showedList.size();
        if (listSize > 20) {
            int moveCount = showedList.size() - 19;
            for (int i = 0; i < moveCount; i++) {
                hiddenList.add(0, showedList.remove(showedList.size() - 1));
            }
        } else if (listSize < 20) {
            int moveCount = showedList.size();
            for (int i = 0; i < 20 - moveCount; i++) {
                if (hiddenList.size() <= 0) {
                    UpSlideLog.logDebug("SwitcherOrderManager",
                            "hiddenSwitchers has none switcher.");
                    return;
                }
                String spec = hiddenList.get(0);
                // 按默认顺序挑选要补充显示的开关
                if (sorted) {
                    spec = pickDefaultSwitcher(hiddenList);
                }
                if (spec != null) {
                    showedList.add(spec);
                    hiddenList.remove(spec);
                }
            }
        }
    }

    /**
     * Builds system(name) for each name in this priority order and returns the first one that
     * hidden contains; hidden [system(nfc), system(wifi)] gives system(wifi), since wifi comes
     * first. If none match, it falls back to hidden's first entry; it returns null only for a null
     * or empty list.
     */
    private String pickDefaultSwitcher(List<String> hiddenList) {
        String[] specs = new String[] { "game_dnd", "scanner", "wifi", "flashlight",
                "bluetooth", "speed_up", "vibration", "apn", "smart_shot", "change_display",
                "moonlight", "portrait", "zen_mode", "wifi_ap", "calculator",
                "eye",  "location", "offline", "sps", "split_screen", "camera",
                "silent", "low_power_mode", "nfc", "reboot", "power_off", "wechat_scan",
                "wechat_pay", "alipay_scan", "alipay_pay", "drive_mode", "floating_ball",
                "vivoice", "jovi", "mini_screen", "data_switch", "upnp_server",
                "bill_edit", "vtouch" };
        if (hiddenList == null || hiddenList.size() == 0) return null;
        for (String part : specs) {
            String spec = BaseSwitcher.buildSpec(part, true);
            if (hiddenList.contains(spec)) {
                return spec;
            }
        }
        return hiddenList.get(0);
    }

    /**
     * 升级兼容：将 speed_up 开关加入显示的开关中
     */
    public void upgradeCompatibility() {
        // Acts only on a saved order that has no system(speed_up) in either list. With at least 9
        // shown, the spec goes in at index 9; the spec pushed to index 10 then moves to the end
        // when the size is 11 to 19, or to index 18 when the size is above 19. For example, 12
        // shown become 13 and the former tenth spec moves from index 10 to 12.
        if (hasShowedSwitchers() && !hasSpeedUp()) {
            String spec = BaseSwitcher.buildSpec("speed_up", true);
            if (showedSwitchers.size() >= 9) {
                UpSlideLog.logDebug("SwitcherOrderManager",
                        "doUpgradeCompatibility >> Add SpeedUpSwitcher to the 10st!");
                showedSwitchers.add(9, spec);
                int size = showedSwitchers.size();
                if (size > 10 && size <= 19) {
                    showedSwitchers.add(showedSwitchers.remove(10));
                } else if (size > 19) {
                    showedSwitchers.add(18,showedSwitchers.remove(10));
                }
                balanceLists(showedSwitchers, hiddenSwitchers, true);
                persistOrder(showedSwitchers, hiddenSwitchers, true);
            } else {
                UpSlideLog.logDebug("SwitcherOrderManager",
                        "doUpgradeCompatibility >> the last show switcher count < 9!");
            }
        }
    }

    /**
     * 将 scanner 开关加入隐藏的开关中
     */
    public void addScannerSwitcher() {
        // Appends system(scanner) to hidden; the sorted balancing that follows can move it into
        // shown when shown has fewer than 20 entries, since scanner comes second in
        // pickDefaultSwitcher's order.
        if (hasShowedSwitchers() && !hasScanner()) {
            String spec = BaseSwitcher.buildSpec("scanner", true);
            hiddenSwitchers.add(spec);
            balanceLists(showedSwitchers, hiddenSwitchers, true);
            persistOrder(showedSwitchers, hiddenSwitchers, true);
        }
    }

    /** 是否已经保存过显示的开关 */
    public boolean hasShowedSwitchers() {
        // The default of -1 tells a list that was never saved apart from a saved one; a saved
        // empty list, with count 0, also gives false.
        return showedPrefs.getInt("showed_switcher_count", -1) > 0;
    }

    private boolean hasSpeedUp() {
        // Checks the cached lists, not the preference files.
        String spec = BaseSwitcher.buildSpec("speed_up", true);
        return showedSwitchers.contains(spec) || hiddenSwitchers.contains(spec);
    }

    private boolean hasScanner() {
        String spec = BaseSwitcher.buildSpec("scanner", true);
        return showedSwitchers.contains(spec) || hiddenSwitchers.contains(spec);
    }
}
