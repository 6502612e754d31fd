package com.vivo.upslide.utils;

import android.content.Context;

/**
 * Keeps the panel's dark mode, which SwitcherHelper pushes here together with the tiles.
 */
public class RecordManager {
    private static RecordManager instance;
    private boolean darkMode;

    public static synchronized RecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }
}
