package com.vivo.upslide.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.tiles.TileTestSupport.TextToastHost;
import com.vivo.upslide.recents.card_recents.TaskStackView;
import com.vivo.upslide.recents.ui.TaskView;
import com.vivo.upslide.speedup.service.KillBgAppsService;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The recent-task card stack, started as the system UI asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecentsActivityTest {
    @After
    public void tearDown() {
        RecentsHost.tearDown();
    }

    private Application app;
    private RecentsHost host;
    private RecentsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = RecentsHost.reset();
    }

    private void openRecents() throws Exception {
        openRecents(false);
    }

    private void openRecents(boolean fromMaps) throws Exception {
        openRecents(fromMaps, false);
    }

    /** bySwipe: as the sideways swipe on the home indicator opens it (onShowRecents(true...)). */
    private void openRecents(boolean fromMaps, boolean bySwipe) throws Exception {
        host.attach(app);
        host.addTask(app, 11, "com.example.mail", "Mail");
        ActivityManager.RecentTaskInfo maps = host.addTask(app, 12, "com.example.maps", "Maps");
        if (fromMaps) {
            host.bringToFront(app, maps);
        }
        startRecents(bySwipe);
    }

    private void startRecents(boolean bySwipe) throws Exception {
        // The device has been up a while (showRecents ignores calls within 500 ms of the last).
        idle(1000);
        RecentsManager.getInstance(app).onShowRecents(bySwipe, false, false, null);
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(intent);
        activity = Robolectric.buildActivity(RecentsActivity.class, intent).setup().get();
        idle(1000);
    }

    @Test
    public void showsTheRecentTasksAsCards() throws Exception {
        openRecents();
        List<String> titles = new ArrayList<>();
        for (TaskView tv : stackView().getTaskViews()) {
            titles.add(tv.getBoundTask().title);
            // The card shows the app's name beside its icon.
            TextView label = tv.findViewById(R.id.tv_label);
            assertEquals(tv.getBoundTask().title, label.getText().toString());
            assertTrue(label.getWidth() > 0);
        }
        assertFalse(((TextView) activity.findViewById(R.id.clear_all)).getText().toString().isEmpty());
        assertTrue(titles.contains("Mail"));
        assertTrue(titles.contains("Maps"));
        assertEquals(2, titles.size());
        // The newest card sits in the centre, the older one a card and a gap to its left.
        assertEquals(0f, card("Maps").getTranslationX(), 0.5f);
        assertTrue(card("Mail").getTranslationX() < -card("Mail").getWidth() * 0.6f);
    }

    @Test
    public void aTapOnACardLaunchesItsTask() throws Exception {
        openRecents();
        card("Mail").performClick();
        idle(1000);
        waitFor(() -> host.started.contains(11));
        assertEquals(11, (int) host.started.get(0));
    }

    @Test
    public void swipingACardUpRemovesItsTask() throws Exception {
        openRecents();
        TaskView mail = card("Mail");
        TaskStackView stack = stackView();
        float x = mail.getLeft() + mail.getTranslationX() + mail.getWidth() / 2f;
        drag(stack, x, stack.getHeight() / 2f, 0, -stack.getHeight());
        idle(1000);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        waitFor(() -> shadowOf(am).isPackageForceStoppedAsUser("com.example.mail", 0));
        assertTrue(shadowOf(am).isPackageForceStoppedAsUser("com.example.mail", 0));
        for (TaskView tv : stack.getTaskViews()) {
            assertFalse("Mail".equals(tv.getBoundTask().title));
        }
    }

    @Test
    public void theLockButtonPutsTheAppInTheSpeedUpWhitelist() throws Exception {
        openRecents();
        card("Maps").findViewById(R.id.iv_task_white_list_lock).performClick();
        waitFor(() -> whitelisted("com.example.maps"));
        assertTrue(whitelisted("com.example.maps"));
    }

    @Test
    @Config(shadows = TextToastHost.class)
    public void clearAllStartsTheKillServiceAndShowsTheFreedMemory() throws Exception {
        openRecents();
        // The clear-all button's container takes the tap.
        ((View) activity.findViewById(R.id.clear_all).getParent()).performClick();
        Intent[] kill = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && "com.android.KILL_BG_APPS_SERVICE".equals(i.getAction())) {
                kill[0] = i;
            }
            return kill[0] != null;
        });
        assertNotNull(kill[0]);

        // The host runs the service the program asked for (the device has a launcher); the
        // result comes back as a toast.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.bbk.launcher2";
        launcher.activityInfo.name = "com.bbk.launcher2.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        Robolectric.buildService(KillBgAppsService.class, kill[0]).create().startCommand(0, 1);
        String freed = app.getString(R.string.vivo_switcher_clear_up_tip_ram, 10);
        String clean = app.getString(R.string.vivo_switcher_clear_up_tip_none);
        waitFor(() -> shownText(freed) || shownText(clean));
        assertTrue(shownText(freed));
    }

    @Test
    public void clearAllSparesTheAppRecentsWasOpenedFromAndReturnsToIt() throws Exception {
        openRecents(true);
        ((View) activity.findViewById(R.id.clear_all).getParent()).performClick();
        Intent[] kill = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && "com.android.KILL_BG_APPS_SERVICE".equals(i.getAction())) {
                kill[0] = i;
            }
            return kill[0] != null && host.started.contains(12);
        });
        assertTrue(kill[0].getStringArrayListExtra("reserve_pkgs").contains("com.example.maps"));
        assertEquals(List.of(12), host.started);
    }

    @Test
    public void theCloseBroadcastGoesHome() throws Exception {
        openRecents();
        app.sendBroadcast(new Intent("vivo.intent.action.CLOSE_RECENT"));
        idle(1000);
        assertNotNull(awaitHome());
    }

    @Test
    public void theCardsPinButtonLaunchesAndPinsTheTask() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "lock_to_app_enabled", 1);
        openRecents();
        View pin = card("Maps").findViewById(R.id.iv_task_lock);
        assertEquals(View.VISIBLE, pin.getVisibility());
        pin.performClick();
        idle(1000);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(host.started.contains(12));
        assertEquals(12, (int) host.pinned.get(0));
    }

    @Test
    public void backReturnsToTheAppRecentsWasOpenedFrom() throws Exception {
        openRecents(true);
        activity.onBackPressed();
        waitFor(() -> host.started.contains(12));
        assertEquals(List.of(12), host.started);
    }

    @Test
    @Config(qualifiers = "ar-rXB-ldrtl")
    public void rightToLeftTheCardsRunTheOtherWayAndBackStillReturnsToTheApp() throws Exception {
        openRecents(true);
        // Mail, older than Maps, sits to the right of it.
        assertTrue(card("Mail").getTranslationX() > card("Maps").getTranslationX());
        activity.onBackPressed();
        waitFor(() -> host.started.contains(12));
        assertEquals(List.of(12), host.started);
    }

    @Test
    public void aFlingAfterTheSideSwipeLaunchesTheNextTask() throws Exception {
        openRecents(true, true);
        TaskStackView stack = stackView();
        drag(stack, stack.getWidth() / 2f, stack.getHeight() / 2f, stack.getWidth() / 2f, 0);
        idle(1000);
        waitFor(() -> !host.started.isEmpty());
        assertEquals(List.of(11), host.started);
    }

    @Test
    public void pullingACardDownLocksItAndPullingAgainUnlocksIt() throws Exception {
        openRecents();
        pullDown(card("Mail"));
        waitFor(() -> whitelisted("com.example.mail"));
        assertTrue(whitelisted("com.example.mail"));
        waitFor(() -> card("Mail").getBoundTask().isLocked);

        pullDown(card("Mail"));
        waitFor(() -> !whitelisted("com.example.mail"));
        assertFalse(whitelisted("com.example.mail"));
    }

    @Test
    public void aTapBesideTheCardsGoesHome() throws Exception {
        openRecents();
        TaskStackView stack = stackView();
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0));
        idle(1000);
        assertNotNull(awaitHome());
    }

    @Test
    public void removingTheLastCardGoesHome() throws Exception {
        host.attach(app);
        host.addTask(app, 13, "com.example.news", "News");
        startRecents(false);
        TaskView news = card("News");
        TaskStackView stack = stackView();
        drag(stack, news.getLeft() + news.getTranslationX() + news.getWidth() / 2f,
                stack.getHeight() / 2f, 0, -stack.getHeight());
        idle(1000);
        assertNotNull(awaitHome());
    }

    /** Whether a window of the program shows this text. */
    private static boolean shownText(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (hasText(root, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean whitelisted(String pkg) {
        Uri uri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"pkgname"},
                "pkgname=?", new String[]{pkg}, null)) {
            return c != null && c.getCount() == 1;
        }
    }

    /** A finger pulls the card down by a fifth of the stack's height and lets go. */
    private static void pullDown(TaskView card) {
        TaskStackView stack = stackView();
        drag(stack, card.getLeft() + card.getTranslationX() + card.getWidth() / 2f,
                stack.getHeight() / 3f, 0, stack.getHeight() / 5f);
        idle(1000);
    }

    /** A finger moves by (dx, dy) in ten steps of 16 ms and lifts. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    x + i * dx / 10, y + i * dy / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
    }

    /** The home screen the program started, or null. */
    private Intent awaitHome() throws InterruptedException {
        Intent[] home = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.hasCategory(Intent.CATEGORY_HOME)) {
                home[0] = i;
            }
            return home[0] != null;
        });
        return home[0];
    }

    private TaskView card(String title) {
        for (TaskView tv : stackView().getTaskViews()) {
            if (title.equals(tv.getBoundTask().title)) {
                return tv;
            }
        }
        throw new AssertionError("no card " + title);
    }

    static TaskStackView stackView() {
        return RecentsViewController.getInstance(RuntimeEnvironment.getApplication())
                .getRecentsView().getTaskStackView();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the program's worker threads finish. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            RecentsHost.idle();
            idle(10);
        }
    }
}
