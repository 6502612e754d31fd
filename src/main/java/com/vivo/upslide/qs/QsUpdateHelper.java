package com.vivo.upslide.qs;

import android.content.Context;

import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherOrderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Brings a tile order stored by an older version under switcher class names ("WifiSwitcher",
 * "GameDNDSwitcher", ...) to the "system(x)" specs, in both stored lists. Entries that are
 * neither a known class name nor a spec are dropped. The order goes through SwitcherOrderManager,
 * so the lists it already holds are migrated too.
 */
public class QsUpdateHelper {
    private final Context context;
    private final HashMap<String, String> specs;

    public QsUpdateHelper(Context context, HashMap<String, String> specs) {
        this.context = context;
        this.specs = specs;
    }

    public void update() {
        SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);
        if (orderManager.hasShowedSwitchers()) {
            orderManager.saveOrder(migrate(orderManager.getShowedSwitchers()),
                    migrate(orderManager.getHiddenSwitchers()));
        }
    }

    private List<String> migrate(List<String> stored) {
        List<String> migrated = new ArrayList<>();
        for (String value : stored) {
            if (specs.containsKey(value)) {
                migrated.add(specs.get(value));
            } else if (BaseSwitcher.isValidSpec(value)) {
                migrated.add(value);
            }
        }
        return migrated;
    }
}
