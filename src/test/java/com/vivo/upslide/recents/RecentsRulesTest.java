package com.vivo.upslide.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.vivo.upslide.recents.misc.BitmapUtils;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.misc.WhiteListHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** The rules the recents jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecentsRulesTest {
    @After
    public void tearDown() {
        RecentsHost.tearDown();
    }

    @Test
    public void aBrightBottomEdgeIsToldByItsGreenAndRedNotItsBlue() {
        // UpSlideHelper calls a launched task's bottom edge bright above 194.
        assertTrue(BitmapUtils.luminance(Color.YELLOW) > 194);
        assertTrue(BitmapUtils.luminance(Color.MAGENTA) < 194);
        assertEquals(150, BitmapUtils.luminance(Color.GREEN));
    }

    @Test
    public void theStackStateTellsWhetherHomeAnAppOrRecentsIsInFront() {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost host = RecentsHost.start(app);
        ActivityManager.RecentTaskInfo maps = host.addTask(app, 12, "com.example.maps", "Maps");
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(app);

        host.bringToFront(app, maps);
        SystemStackInfo fromApp = new SystemStackInfo();
        assertFalse(ssp.queryStackState(fromApp));
        assertFalse(fromApp.isHomeStackVisible);
        assertEquals(12, fromApp.fullscreenStackLastTaskId);

        // Recents opens above the app (the device runs RecentsActivity as its recents type).
        ActivityTaskManager.RootTaskInfo recents = new ActivityTaskManager.RootTaskInfo();
        recents.configuration.windowConfiguration.setActivityType(3);
        recents.visible = true;
        recents.position = 2;
        recents.topActivity = new ComponentName(app, RecentsActivity.class);
        host.rootTasks.add(recents);
        assertTrue(ssp.queryStackState(new SystemStackInfo()));
        host.rootTasks.remove(recents);

        // The app goes to the background: home alone is visible.
        ActivityTaskManager.RootTaskInfo front = host.rootTasks.get(1);
        front.visible = false;
        SystemStackInfo fromHome = new SystemStackInfo();
        ssp.queryStackState(fromHome);
        assertTrue(fromHome.isHomeStackVisible);
    }

    @Test
    public void aCloneAppIsLockedApartFromItsMainApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost.start(app);
        WhiteListHelper helper = RecentsManager.getWhiteListHelper();
        // 999 is the clone app's user.
        helper.addAppToSpeedUpWhiteList("com.example.chat", 999);
        assertTrue(helper.isInSpeedUpWhiteList("com.example.chat", 999));
        assertFalse(helper.isInSpeedUpWhiteList("com.example.chat", 0));

        Uri uri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
        // The clone app's row is of type 5 (the main user's would be 0).
        BooleanSupplier stored = () -> {
            try (Cursor c = app.getContentResolver().query(uri, new String[]{"pkgname"},
                    "pkgname=? AND app_type=?", new String[]{"com.example.chat", "5"}, null)) {
                return c != null && c.getCount() == 1;
            }
        };
        RecentsActivityTest.waitFor(stored);
        assertTrue(stored.getAsBoolean());
    }
}
