package com.vivo.upslide.speedup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.vivo.upslide.speedup.core.SpeedUpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootCompletedReceiverTest {
    private static final Uri WHITELIST =
            Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");

    @Test
    public void bootStartsTheSpeedUpWhitelistObservers() {
        ReflectionHelpers.setStaticField(SpeedUpManager.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(WHITELIST).isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(WHITELIST).isEmpty());
    }
}
