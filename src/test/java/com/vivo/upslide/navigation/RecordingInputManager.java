package com.vivo.upslide.navigation;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's input manager, keeping the key events the app injects. */
@Implements(InputManager.class)
public class RecordingInputManager extends ShadowInputManager {
    public static final List<KeyEvent> keys = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (event instanceof KeyEvent) {
            keys.add((KeyEvent) event);
        }
        return true;
    }
}
