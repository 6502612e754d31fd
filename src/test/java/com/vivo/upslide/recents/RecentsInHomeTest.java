package com.vivo.upslide.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;

import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher;
import com.vivo.upslide.recents.ui.TaskView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Recents shown in the home window while the home gesture runs, without the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecentsInHomeTest {
    @After
    public void tearDown() {
        RecentsHost.tearDown();
    }


    @Test
    public void theHomeGestureShowsTheCardsInTheHomeWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost host = RecentsHost.reset();
        host.attach(app);
        host.addTask(app, 31, "com.example.camera", "Camera");
        host.addTask(app, 32, "com.example.chat", "Chat");

        RecentsWindowController window = showInHome(app);

        assertTrue(window.isShowing());
        assertTrue(RecentsActivityTest.stackView().isAttachedToWindow());
        List<String> titles = new ArrayList<>();
        for (TaskView tv : RecentsActivityTest.stackView().getTaskViews()) {
            titles.add(tv.getBoundTask().title);
        }
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Chat"));
    }

    @Test
    public void theLauncherComingUpHidesTheRecentsWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost host = RecentsHost.reset();
        PanelHarness panel = PanelHarness.start();
        host.attach(app);
        host.addTask(app, 33, "com.example.clock", "Clock");
        RecentsWindowController window = showInHome(app);
        assertTrue(window.isShowing());

        IUpSlideServiceForLauncher launcher = (IUpSlideServiceForLauncher) panel.service.onBind(
                new Intent("vivo.intent.action.LAUNCHER_REQUEST_BINDING"));
        launcher.onRecentsShown();
        RecentsActivityTest.idle(100);

        assertFalse(window.isShowing());
        assertFalse(RecentsActivityTest.stackView().isAttachedToWindow());
    }

    /**
     * As the home gesture does: the home window shows (the token stands for the one the home
     * activity would give), the task's screenshot becomes the first card's picture and the
     * recents view fades in.
     */
    private static RecentsWindowController showInHome(Application app) {
        RecentsWindowController window = RecentsWindowController.getInstance(app);
        window.updateHomeAppToken(new Binder());
        RecentsActivityTest.idle(100);
        window.show();
        RecentsManager.getInstance(app).setBitmapBackground(
                Bitmap.createBitmap(32, 64, Bitmap.Config.ARGB_8888), false);
        RecentsViewController.getInstance(app).showRecentsView(false);
        RecentsActivityTest.idle(1000);
        return window;
    }
}
