package com.vivo.shortcutcenter.plugin.upslide;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Plays the shortcut center app's plugin class, which the host loads by this name. */
public class ShortcutPlugin {
    public static final List<String> calls = new ArrayList<>();

    public void performPluginOnCreate(Context host, Context plugin, ViewGroup container) {
        calls.add("create");
    }

    public void performPluginOnStart() {
        calls.add("start");
    }

    public void performPluginOnDestroy() {
        calls.add("destroy");
    }

    public void performPluginLaunchShortcut(String component) {
        calls.add("launch " + component);
    }

    public void performPluginOnClientStateChanged(int state, Bundle extras) {
        calls.add("state " + state + (extras == null ? "" : " " + extras.getString("from")));
    }
}
