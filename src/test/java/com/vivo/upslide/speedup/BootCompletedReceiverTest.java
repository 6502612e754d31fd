package com.vivo.upslide.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.speedup.core.SpeedUpManager;
import com.vivo.upslide.utils.WallpaperBlurManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = BootCompletedReceiverTest.WallpaperHost.class)
public class BootCompletedReceiverTest {
    private static final Uri WHITELIST =
            Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");

    /** The device hands out the wallpaper it was given (Robolectric's manager gives none). */
    @Implements(WallpaperManager.class)
    public static class WallpaperHost extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    @Test
    public void bootStartsObserversFloatingBallAndBlurredWallpaper() throws Exception {
        ReflectionHelpers.setStaticField(SpeedUpManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WallpaperBlurManager.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "floating_ball_enabled", 1);
        Bitmap wallpaper = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(WHITELIST).isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WallpaperBlurManager blur = WallpaperBlurManager.getInstance(app);
        PanelHarness.waitFor(() -> blur.getCachedBlurWallpaper() != null);
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(WHITELIST).isEmpty());
        assertNotNull(blur.getCachedBlurWallpaper());
        // A config update without extras is ignored, and leaves the process up.
        app.sendBroadcast(new Intent(
                "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_SecureDaemonservice"));
        PanelHarness.idleFor(0);

        // With the panel service up, boot also starts the floating ball.
        PanelHarness.start();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PanelHarness.idleFor(0);
        Intent ball = shadowOf(app).getNextStartedService();
        assertNotNull(ball);
        assertEquals(new ComponentName("com.vivo.floatingball", "com.vivo.floatingball.FloatingBallService"),
                ball.getComponent());
    }
}
