package com.vivo.upslide.qs;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.upslide.qs.switcher.BaseSwitcher;

import java.util.HashMap;

/**
 * Brings a tile order stored by an older version under switcher class names ("WifiSwitcher",
 * "GameDNDSwitcher", ...) to the "system(x)" specs, in both stored lists. Entries that are
 * neither a known class name nor a spec are dropped.
 */
public class QsUpdateHelper {
    private final Context context;
    private final HashMap<String, String> specs;

    public QsUpdateHelper(Context context, HashMap<String, String> specs) {
        this.context = context;
        this.specs = specs;
    }

    public void update() {
        update("upslide_showed_switchers", "showed_switcher_count");
        update("upslide_hidden_switchers", "hidden_switcher_count");
    }

    private void update(String prefsName, String countKey) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int count = prefs.getInt(countKey, 0);
        SharedPreferences.Editor editor = prefs.edit();
        int kept = 0;
        for (int i = 0; i < count; i++) {
            String value = prefs.getString(i + "", null);
            if (value != null && specs.containsKey(value)) {
                value = specs.get(value);
            } else if (value != null && !BaseSwitcher.isValidSpec(value)) {
                value = null;
            }
            editor.remove(i + "");
            if (value != null) {
                editor.putString(kept + "", value);
                kept++;
            }
        }
        editor.putInt(countKey, kept);
        if (count > 0) {
            editor.commit();
        }
    }
}
