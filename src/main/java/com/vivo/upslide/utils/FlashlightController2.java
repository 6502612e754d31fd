package com.vivo.upslide.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The back-camera torch behind the flashlight tile, driven through CameraManager. The front
 * torch (moonlight) is {@link FlashlightController}.
 */
public class FlashlightController2 {
    private final CameraManager cameraManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<FlashlightListener> listeners = new ArrayList<>(1);
    private String cameraId;
    private boolean enabled;
    private boolean available = true;

    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String id, boolean on) {
            if (TextUtils.equals(id, cameraId)) {
                setAvailable(true);
                setEnabled(on);
            }
        }

        @Override
        public void onTorchModeUnavailable(String id) {
            if (TextUtils.equals(id, cameraId)) {
                setAvailable(false);
            }
        }
    };

    public FlashlightController2(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        initCamera();
    }

    public interface FlashlightListener {
        void onFlashlightChanged(boolean enabled);

        void onUpdate();

        void onAvailabilityChanged(boolean available);
    }

    public void addListener(FlashlightListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Looks up the back camera with a flash unit and follows its torch. */
    public synchronized void initCamera() {
        if (cameraManager == null || cameraId != null) {
            return;
        }
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (flash != null && flash && facing != null
                        && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
        } catch (Throwable e) {
            UpSlideLog.logWarnWithThrowable("FlashlightController2", "Couldn't initialize.", e);
        }
        if (cameraId != null) {
            cameraManager.registerTorchCallback(torchCallback, handler);
        }
    }

    public synchronized String getCameraId() {
        return cameraId;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public void setFlashlight(boolean on) {
        boolean failed = false;
        synchronized (this) {
            if (cameraId == null) {
                initCamera();
            }
            if (cameraId == null || enabled == on) {
                return;
            }
            enabled = on;
            try {
                cameraManager.setTorchMode(cameraId, on);
            } catch (CameraAccessException | RuntimeException e) {
                UpSlideLog.logWarnWithThrowable("FlashlightController2", "Couldn't set torch mode", e);
                enabled = false;
                failed = true;
            }
        }
        dispatchChanged(enabled);
        if (failed) {
            dispatchUpdate();
        }
    }

    private void setEnabled(boolean on) {
        synchronized (this) {
            if (enabled == on) {
                return;
            }
            enabled = on;
        }
        dispatchChanged(on);
    }

    private void setAvailable(boolean avail) {
        synchronized (this) {
            if (available == avail) {
                return;
            }
            available = avail;
        }
        for (FlashlightListener l : copyListeners()) {
            l.onAvailabilityChanged(avail);
        }
    }

    private void dispatchChanged(boolean on) {
        for (FlashlightListener l : copyListeners()) {
            l.onFlashlightChanged(on);
        }
    }

    private void dispatchUpdate() {
        for (FlashlightListener l : copyListeners()) {
            l.onUpdate();
        }
    }

    private ArrayList<FlashlightListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
