package com.vivo.upslide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InputMonitorEnvironmentUpdaterTest {

    @Test
    public void configUpdateReloadsTheSpecialActivitiesFromTheBundledList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent update = new Intent(
                "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_ControlCentre");
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(update);
        assertEquals(1, receivers.size());

        // Sent by the unified-config daemon; no config provider answers here.
        app.sendBroadcast(update);
        List<String> list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = ReflectionHelpers.getField(receivers.get(0), "specialActivities");
            Thread.sleep(50);
        }

        assertNotNull(list);
        assertEquals(Arrays.asList("com.android.camera.CameraActivity",
                "com.android.bbkcalculator.Calculator",
                "com.vivo.systemui.navigation.settings.export.IndicatorDemoActivity"), list);
    }
}
