package com.vivo.upslide.multidisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.IActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Bundle;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.events.ChangeDisplayEvent;
import com.vivo.upslide.multidisplay.events.DisplayUpdateEvent;
import com.vivo.upslide.navigation.NavHarness;
import com.vivo.upslide.navigation.RecordingInputManager;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.events.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The back screen (display 4096) coming and going, moving a task onto it, its toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingInputManager.class, VendorDisplayService.FocusedTask.class})
public class DisplayTrackingTest {
    @Before
    public void deviceServices() throws Exception {
        VendorDisplayService.register();
        VendorDisplayService.FocusedTask.focusedDisplay = 0;
    }

    @After
    public void tearDown() {
        VendorDisplayService.unregister();
    }

    public static class Listener {
        final List<Boolean> updates = new ArrayList<>();

        public final void onBusEvent(DisplayUpdateEvent event) {
            updates.add(event.visible);
        }
    }

    @Test
    public void backScreenAddRemoveAndMoveTask() {
        NavHarness.start(1, 2);
        DisplayUtils displays = DisplayUtils.getInstance(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        assertFalse(displays.isSecondaryDisplayPresent());

        int id = addBackScreen();
        assertEquals(4096, id);
        PanelHarness.idleFor(50);
        assertTrue(displays.isSecondaryDisplayPresent());
        assertEquals(1, listener.updates.size());
        assertTrue(listener.updates.get(0));

        // The activity manager's side: it records the task started from recents.
        List<Object[]> started = new ArrayList<>();
        ReflectionHelpers.setField(displays, "activityManager", Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class},
                (proxy, method, args) -> {
                    if ("startActivityFromRecents".equals(method.getName())) {
                        started.add(args);
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        ChangeDisplayEvent move = new ChangeDisplayEvent();
        move.displayId = 12;
        move.rotation = 4096;
        EventBus.getDefault().send(move);
        assertEquals(1, started.size());
        assertEquals(12, started.get(0)[0]);
        assertEquals(4096, ActivityOptions.fromBundle((Bundle) started.get(0)[1]).getLaunchDisplayId());

        ShadowDisplayManager.removeDisplay(4096);
        PanelHarness.idleFor(50);
        assertFalse(displays.isSecondaryDisplayPresent());
        assertEquals(2, listener.updates.size());
        assertFalse(listener.updates.get(1));
    }

    @Test
    public void changeDisplayTileFollowsTheFocusAndTogglesTheTopTaskThroughTheToolbar() {
        // The back screen is there when the panel starts, so its tile is built.
        addBackScreen();
        NavHarness.start(1, 2);
        DisplayUtils displays = DisplayUtils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, displays.getFocusedDisplayId());
        BaseSwitcher tile = SwitcherHelper.getSwitcher(BaseSwitcher.buildSpec("change_display", true));
        assertNotNull(tile);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        tile.getTextView().performClick();
        PanelHarness.idleFor(600);
        Intent toolbar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(toolbar);
        assertEquals("com.vivo.backtoolbar.multidisplay.TOGGLE_TOP_TASK", toolbar.getAction());
        assertEquals(ToolbarServiceLauncher.TOOLBAR_COMPONENT, toolbar.getComponent());
        assertEquals("com.vivo.upslide", toolbar.getStringExtra("extra_from_app"));

        // The top task is on the back screen now: it takes the focus, and the display changes.
        VendorDisplayService.FocusedTask.focusedDisplay = 4096;
        ShadowDisplayManager.changeDisplay(4096, "w360dp-h640dp-land");
        PanelHarness.idleFor(100);
        assertEquals(4096, displays.getFocusedDisplayId());
        PanelHarness.swipeOpen();
        Drawable icon = tile.getTextView().getCompoundDrawables()[1];
        assertEquals(R.drawable.vivo_upslide_switcher_change_to_primary_display, shadowOf(icon).getCreatedFromResId());
    }

    /** The device brings up its back screen, which has id 4096. */
    private static int addBackScreen() {
        Object dm = ReflectionHelpers.getField(Shadow.extract(DisplayManagerGlobal.getInstance()), "mDm");
        ReflectionHelpers.setField(dm, "nextDisplayId", 4096);
        return ShadowDisplayManager.addDisplay("w360dp-h640dp");
    }
}
