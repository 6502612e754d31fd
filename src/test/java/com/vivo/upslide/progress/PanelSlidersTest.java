package com.vivo.upslide.progress;

import static com.vivo.upslide.progress.PanelHarness.dragUp;
import static com.vivo.upslide.progress.PanelHarness.find;
import static com.vivo.upslide.progress.PanelHarness.findType;
import static com.vivo.upslide.progress.PanelHarness.idleFor;
import static com.vivo.upslide.progress.PanelHarness.longPress;
import static com.vivo.upslide.progress.PanelHarness.touch;
import static com.vivo.upslide.progress.PanelHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.android.internal.statusbar.StatusBarIcon;
import com.vivo.common.brightmapping.BrightMapping;
import com.vivo.upslide.ICallback;
import com.vivo.upslide.ISystemUIService;
import com.vivo.upslide.IUpSlideService;
import com.vivo.upslide.R;
import com.vivo.upslide.progress.brightness.BrightnessHelper;
import com.vivo.upslide.progress.media.BluetoothListView;
import com.vivo.upslide.ui.VivoProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelSlidersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int system(String key) {
        return Settings.System.getInt(app.getContentResolver(), key, -1);
    }

    @Test
    public void brightnessDragWritesBrightnessAndAutoButtonFlipsMode() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        PanelHarness panel = PanelHarness.start();
        View row = find(panel.panel, R.id.brightness_layout);

        dragUp(find(row, R.id.brightness_seekbar));
        waitFor(() -> system(Settings.System.SCREEN_BRIGHTNESS) == BrightnessHelper.MAX_BRIGHTNESS);
        assertEquals(BrightnessHelper.MAX_BRIGHTNESS, system(Settings.System.SCREEN_BRIGHTNESS));

        find(row, R.id.brightness_button).performClick();
        assertEquals(1, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        find(row, R.id.brightness_button).performClick();
        assertEquals(0, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void sliderAndSettingConvertThroughTheDeviceBrightnessMapping() throws Exception {
        BrightMapping mapping = new BrightMapping(app);
        PanelHarness panel = PanelHarness.start();
        VivoProgressBar bar = find(find(panel.panel, R.id.brightness_layout), R.id.brightness_seekbar);

        // Another app sets the brightness: the slider follows through the mapping.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        waitFor(() -> bar.getProgress() != 0);
        assertEquals(mapping.settingMappingToProgress(200) - mapping.getBrightProgressMin(), bar.getProgress());

        // A short drag down writes the mapped setting of the new slider position.
        touch(bar, MotionEvent.ACTION_DOWN, 300f);
        touch(bar, MotionEvent.ACTION_MOVE, 324f);
        touch(bar, MotionEvent.ACTION_UP, 324f);
        int expected = mapping.progressMappingToSetting(mapping.getBrightProgressMin() + bar.getProgress());
        assertTrue(expected > 1 && expected < 200);
        waitFor(() -> system(Settings.System.SCREEN_BRIGHTNESS) == expected);
        assertEquals(expected, system(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void longPressOpensBrightnessTuningWithWorkingToggles() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        PanelHarness panel = PanelHarness.start();
        longPress(find(find(panel.panel, R.id.brightness_layout), R.id.brightness_seekbar));

        View auto = find(panel.panel, R.id.iv_auto);
        assertNotNull("fine tuning is attached", auto);
        auto.performClick();
        assertEquals(1, system(Settings.System.SCREEN_BRIGHTNESS_MODE));

        View tuning = (View) find(panel.panel, R.id.layout_night).getParent();
        find(panel.panel, R.id.iv_dark).performClick();
        idleFor(100);
        assertEquals(1, system("vivo_nightmode_used"));
        assertEquals(0xFF282828, ((ColorDrawable) tuning.getBackground()).getColor());
    }

    @Test
    public void volumeDragSetsMusicVolume() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        PanelHarness panel = PanelHarness.start();

        dragUp(find(find(panel.panel, R.id.volume_layout), R.id.volume_seekbar));
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The settings button closes the panel and opens the settings.
        find(find(panel.panel, R.id.volume_layout), R.id.setting_button).performClick();
        idleFor(2000);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());

        // On the keyguard the system UI opens them once it is dismissed.
        List<Bundle> launches = new ArrayList<>();
        IUpSlideService binder = (IUpSlideService) panel.service.onBind(new Intent());
        binder.registerSystemUi(new ISystemUIService.Stub() {
            @Override public IBinder asBinder() { return this; }
            @Override public void handleAction(String action) { }
            @Override public void registerCallback(ICallback callback) { }
            @Override public Bundle request(int what, Bundle data) { return null; }
            @Override public void sendBundle(int what, Bundle data) { launches.add(data); }
            @Override public void setStatusBarIcon(String slot, StatusBarIcon icon) { }
            @Override public void startIntent(Intent intent) { }
            @Override public boolean isEnabled() { return false; }
            @Override public boolean isVisible() { return false; }
            @Override public boolean setEnabled(boolean enabled) { return false; }
        });
        Bundle keyguard = new Bundle();
        keyguard.putBoolean("keyguardLocked", true);
        binder.setOptions(1102, keyguard);
        idleFor(100);
        find(find(panel.panel, R.id.volume_layout), R.id.setting_button).performClick();
        idleFor(2000);
        assertEquals(1, launches.size());
        assertEquals(Settings.ACTION_SETTINGS, launches.get(0).getString("action"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void volumeTuningStartsAtTheVolumeAndADragUpRaisesIt() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        PanelHarness panel = PanelHarness.start();
        PanelHarness.swipeOpen();
        panel.longPressInWindow(find(find(panel.panel, R.id.volume_layout), R.id.volume_seekbar));

        VivoProgressBar tuningBar = find(panel.panel, R.id.progress_bar);
        assertNotNull("fine tuning is attached", tuningBar);
        assertEquals(1f / 3, (float) tuningBar.getProgress() / tuningBar.getMax(), 0.05f);
        panel.dragInWindow(tuningBar, -tuningBar.getHeight() / 10f);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) != max / 3);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > max / 3);
    }

    @Test
    public void outputDialogMakesChosenA2dpDeviceActive() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:02");
        PanelHarness panel = PanelHarness.start();

        for (BluetoothDevice device : new BluetoothDevice[] {first, second}) {
            shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
            app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        idleFor(0);
        View btIcon = find(find(panel.panel, R.id.volume_layout), R.id.volume_tip_img);
        assertEquals(View.VISIBLE, btIcon.getVisibility());
        btIcon.performClick();
        idleFor(0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = findType(dialog.getWindow().getDecorView(), BluetoothListView.class);
        assertEquals(3, list.getAdapter().getCount());
        int row = first.getAddress().equals(list.getItemAtPosition(0)) ? 0 : 1;
        list.performItemClick(null, row, row);
        assertEquals(first, a2dp.getActiveDevice());
        assertTrue(!dialog.isShowing());
    }
}
