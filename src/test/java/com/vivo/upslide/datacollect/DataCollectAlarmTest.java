package com.vivo.upslide.datacollect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.vivo.upslide.UpSlideService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DataCollectAlarmTest {

    @Test
    public void weeklyAlarmWritesTheSettingsReport() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(UpSlideService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm collect = collectAlarm(alarms);
        assertNotNull(collect);
        assertTrue(collect.triggerAtTime >= System.currentTimeMillis() + WEEK - 60_000);
        ShadowLog.clear();

        alarms.fireAlarm(collect);
        shadowOf(Looper.getMainLooper()).idle();

        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VivoCollectData")) {
            reported |= item.msg.contains("event=1063 label=106346");
        }
        assertTrue(reported);
        assertTrue(app.getSharedPreferences("last_collect_data_key", Context.MODE_PRIVATE)
                .contains("last_collect_data_time"));
        // Re-armed for a week later.
        ShadowAlarmManager.ScheduledAlarm next = collectAlarm(alarms);
        assertNotNull(next);
        assertTrue(next.triggerAtTime >= System.currentTimeMillis() + WEEK - 60_000);
    }

    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    private static ShadowAlarmManager.ScheduledAlarm collectAlarm(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm collect = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "vivo.intent.action.ALARM_ALERT_DATA_COLLECT".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                collect = alarm;
            }
        }
        return collect;
    }
}
