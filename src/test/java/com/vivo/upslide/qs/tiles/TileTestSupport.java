package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The device with the tiles' apps installed; UpSlideService starts as the host starts it and its
 * SwitcherHelper builds the tiles.
 */
public abstract class TileTestSupport {
    protected Application app;
    protected PanelHarness panel;

    @Before
    public void startPanel() {
        app = RuntimeEnvironment.getApplication();
        String[] packages = {"com.vivo.share", "com.vivo.agent", "com.bbk.VoiceAssistant",
                "com.vivo.minscreen", "com.vivo.motormode", "com.vivo.quickpay",
                "com.vivo.smartmultiwindow", "com.vivo.floatingball", "com.android.camera",
                "com.vivo.smartshot", "com.android.bbkcalculator", "com.vivo.scanner",
                "com.eg.android.AlipayGphone", "com.tencent.mm"};
        for (String name : packages) {
            install(name, 1, null);
        }
        install("com.android.notes", 5000, null);
        install("com.vivo.upnpserver", 1000, null);
        Bundle vtouch = new Bundle();
        vtouch.putBoolean("vivo.vtouch.suport.slidecontrol.start", true);
        install("com.vivo.vtouch", 1, vtouch);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        panel = PanelHarness.start();
        // What the panel's start sent is not the tiles' doing.
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * The device's text toasts carry the standard toast view, as they do for an app targeting
     * API 28 (Robolectric's toasts have none); the tiles' tips add that view to the window.
     */
    @Implements(Toast.class)
    public static class TextToastHost extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    private void install(String name, int versionCode, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected BaseSwitcher tile(String name) {
        BaseSwitcher switcher = SwitcherHelper.getSwitcher(BaseSwitcher.buildSpec(name, true));
        assertNotNull(name, switcher);
        return switcher;
    }

    /** The user taps the tile's view. */
    protected BaseSwitcher tap(String name) {
        BaseSwitcher switcher = tile(name);
        switcher.getTextView().performClick();
        PanelHarness.idleFor(100);
        return switcher;
    }

    /** The user long-presses the tile's view. */
    protected BaseSwitcher longPress(String name) {
        BaseSwitcher switcher = tile(name);
        switcher.getTextView().performLongClick();
        PanelHarness.idleFor(100);
        return switcher;
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    protected Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
