package com.vivo.upslide.qs;

import android.content.Context;

import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.qs.switcher.customtile.CustomTileSwitcher;

import java.util.HashSet;
import java.util.Set;

/**
 * The tile editor's hold on the panel's real switchers. Every switcher reports its style here
 * (attachMonitor); while the editor listens to a switcher, its styles go on to the editor, and a
 * tap in the editor clicks the real switcher.
 */
public class TileController implements BaseSwitcher.OnStyleChangedListener {
    private final Set<String> listened = new HashSet<>();
    private BaseSwitcher.OnStyleChangedListener styleListener;

    public TileController(Context context, SwitcherHelper helper) {
    }

    public BaseSwitcher findSwitcher(String spec) {
        BaseSwitcher switcher = SwitcherHelper.getSwitcher(spec);
        return switcher != null ? switcher : SwitcherHelper.getDynamicSwitcher(spec);
    }

    /** True while the editor listens to the switchers. */
    public boolean isDuringMonitorSwitcher() {
        return !listened.isEmpty();
    }

    public void setStyleChangedListener(BaseSwitcher.OnStyleChangedListener listener) {
        styleListener = listener;
    }

    /** The switcher reports its current style at once and every later change. */
    public void listen(String spec) {
        BaseSwitcher switcher = findSwitcher(spec);
        if (switcher == null) {
            return;
        }
        listened.add(spec);
        switcher.refreshState();
        switcher.applyTheme();
    }

    public void stopListening() {
        listened.clear();
    }

    @Override
    public void onStyleChanged(String spec, BaseSwitcher.SwitcherStyle style) {
        if (styleListener != null && listened.contains(spec)) {
            styleListener.onStyleChanged(spec, style);
        }
    }

    /** Clicks the real switcher without its panel animation; the editor plays its own. */
    public void click(String spec) {
        BaseSwitcher switcher = findSwitcher(spec);
        if (switcher != null) {
            switcher.performClick(false);
        }
    }

    /** A custom tile moved between the shown and hidden areas: it re-reads its tile state. */
    public void notifyTileChanged(String spec) {
        BaseSwitcher switcher = SwitcherHelper.getDynamicSwitcher(spec);
        if (switcher instanceof CustomTileSwitcher) {
            ((CustomTileSwitcher) switcher).refreshTile();
        }
    }
}
