package com.vivo.upslide.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Answers keyguard questions through KeyguardManager.
 */
public class KeyguardStateHelper {
    private static KeyguardStateHelper sInstance;
    private final KeyguardManager keyguardManager;

    private KeyguardStateHelper(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static synchronized KeyguardStateHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KeyguardStateHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isKeyguardLocked() {
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public boolean isSecure() {
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }
}
