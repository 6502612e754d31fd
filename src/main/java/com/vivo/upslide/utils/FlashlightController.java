/*
 * Switches the torch of the first front-facing camera that reports a flash unit and tells weakly
 * held listeners about torch changes. The constructor starts a background control thread and calls
 * refreshCamera. That call finds the camera id on a short-lived init thread, registers the torch
 * callback on the control thread after 1 s if an id was found, and shuts the init thread down
 * after 2 s. setFlashlight drives CameraManager directly, while torchCallback mirrors changes that
 * the system reports. torchOn and externalTorchOn are guarded by the controller's monitor and the
 * listener list by its own lock.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FlashlightController {
    private final Context context;

    private CameraManager cameraManager;
    private String cameraId;
    private boolean torchOn;
    private boolean externalTorchOn;
    /**
     * True from the start of a camera id search until the delayed runnables clear it;
     * setFlashlight checks it before starting another search.
     */
    private boolean lookingUpCamera;
    private Handler controlHandler;
    private HandlerThread initThread;
    private Handler initHandler;

    /**
     * Weak references, so a listener no longer referenced elsewhere is dropped on a later
     * dispatch.
     */
    private final ArrayList<WeakReference<TorchListener>> listeners = new ArrayList(1);

    /**
     * Only events for the chosen camera id count. Any reported change marks the torch as
     * externally controlled, and unavailability clears both flags. Listeners are notified only
     * when a flag actually changes.
     */
    private final CameraManager.TorchCallback torchCallback =
            new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    if (TextUtils.equals(cameraId, FlashlightController.this.cameraId)) {
                        setExternalTorch(true);
                        setTorchOn(enabled);
                    }
                }

                @Override
                public void onTorchModeUnavailable(String cameraId) {
                    if (TextUtils.equals(cameraId, FlashlightController.this.cameraId)) {
                        setTorchOn(false);
                        setExternalTorch(false);
                    }
                }

                private void setExternalTorch(boolean active) {
                    boolean changed = false;
                    synchronized (FlashlightController.this) {
                        if (externalTorchOn != active) {
                            changed = true;
                        }
                        externalTorchOn = active;
                    }
                    if (changed) {
                        notifyExternalTorch(active);
                    }
                }

                private void setTorchOn(boolean enabled) {
                    boolean changed = false;
                    synchronized (FlashlightController.this) {
                        if (torchOn != enabled) {
                            changed = true;
                        }
                        torchOn = enabled;
                    }
                    if (changed) {
                        notifyTorchState(enabled);
                    }
                }
            };

    public FlashlightController(Context context) {
        this.lookingUpCamera = false;
        this.context = context;
        cameraManager =
                (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        initialize();
    }

    private void initialize() {
        startControlThread();
        refreshCamera();
    }

    /**
     * With no id and no search running, it starts a search and returns without notifying; while a
     * search runs without an id, a requested change is dropped. torchOn is set before
     * setTorchMode, so the system callback later finds it equal and sends no second notice. On
     * CameraAccessException it goes back to false. Listeners then receive the current state even
     * when nothing changed, and after an error they receive onTorchStateChanged(false) twice.
     */
    public void setFlashlight(boolean enabled) {
        boolean pendingError = false;
        synchronized (this) {
            if (cameraId == null && !lookingUpCamera) {
                UpSlideLog.logDebug("MoonlightController", "setFlashlight failed, mCameraId is null, try init again");
                refreshCamera();
                return;
            }
            if (torchOn != enabled) {
                if (cameraId == null) {
                    UpSlideLog.logDebug("MoonlightController", "setFlashlight, enabled = " + enabled + ",mCameraId =" + cameraId);
                    return;
                }
                this.torchOn = enabled;
                try {
                    UpSlideLog.logDebug("MoonlightController", "setFlashlight, enabled = " + enabled);
                    SystemProperties.set("persist.camera.forceuseflash", "1");
                    cameraManager.setTorchMode(cameraId, enabled);
                } catch (CameraAccessException e) {
                    UpSlideLog.logWarnWithThrowable("MoonlightController", "Couldn't set torch mode", e);
                    this.torchOn = false;
                    pendingError = true;
                }
            }
        }
        notifyTorchState(torchOn);
        if (pendingError) {
            notifyTorchOff();
        }
    }

    public synchronized boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Removing first keeps a single entry per listener and also drops cleared references.
     */
    public void addListener(TorchListener listener) {
        synchronized (listeners) {
            removeListener(listener);
            listeners.add(new WeakReference<>(listener));
        }
    }

    public interface TorchListener {
        void onFlashlightReset();

        void onTorchStateChanged(boolean on);

        void onExternalTorchChanged(boolean on);
    }

    private synchronized void startControlThread() {
        if (controlHandler == null) {
            HandlerThread handlerThread = new HandlerThread("MoonlightController", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            controlHandler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * This thread is recreated after refreshCamera's 2 s step tears it down. Message 4 runs the
     * lookup, and if it throws, cameraId keeps its old value. Other codes are ignored.
     */
    private synchronized void startInitThread() {
        if (initHandler == null) {
            initThread = new HandlerThread("init_camera");
            initThread.start();
            initHandler = new Handler(initThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 4:
                            try {
                                UpSlideLog.logDebug("MoonlightController", "start init");
                                cameraId = findFlashCameraId();
                                UpSlideLog.logDebug("MoonlightController", "mCameraId = " + cameraId);
                            } catch (Throwable e) {
                                UpSlideLog.logWarnWithThrowable("MoonlightController", "Couldn't initialize.", e);
                            }
                            return;
                        default:
                            return;
                    }
                }
            };
        }
    }

    // Front-facing camera that has a flash unit
    private String findFlashCameraId() throws CameraAccessException {
        // Returns the first id in list order whose characteristics report both a flash and front
        // lens facing, or null if none does. Either key may be absent, so both are null-checked.
        lookingUpCamera = true;
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
            Boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensDirection = cc.get(CameraCharacteristics.LENS_FACING);
            if (flashAvailable != null && flashAvailable && lensDirection != null && lensDirection == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }
        return null;
    }

    private void notifyTorchState(boolean enabled) {
        dispatchToListeners(1, enabled);
    }

    private void notifyTorchOff() {
        dispatchToListeners(1, false);
    }

    private void notifyExternalTorch(boolean external) {
        dispatchToListeners(2, external);
    }

    /**
     * Code 0 calls onFlashlightReset, 1 calls onTorchStateChanged and 2 calls
     * onExternalTorchChanged. Cleared entries are removed after the loop so indices stay valid
     * while iterating.
     */
    private void dispatchToListeners(int what, boolean argument) {
        synchronized (listeners) {
            int N = listeners.size();
            boolean cleanup = false;
            for (int i = 0; i < N; i++) {
                TorchListener listener = listeners.get(i).get();
                if (listener != null) {
                    if (what == 0) {
                        listener.onFlashlightReset();
                    } else if (what == 1) {
                        listener.onTorchStateChanged(argument);
                    } else if (what == 2) {
                        listener.onExternalTorchChanged(argument);
                    }
                } else {
                    cleanup = true;
                }
            }
            if (cleanup) {
                removeListener(null);
            }
        }
    }

    /**
     * Walks backwards so remove(i) does not shift entries not yet visited; passing null removes
     * only cleared references. Callers hold the listeners lock.
     */
    private void removeListener(TorchListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            TorchListener found = listeners.get(i).get();
            if (found == null || found == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * The two steps are ordered only by their 1 s and 2 s delays, not by the lookup finishing. If
     * no id exists at the first step, the callback is not registered in this round. The second
     * step clears the init handler so the next call builds a fresh thread, and it ends the search
     * state.
     */
    public void refreshCamera() {
        cameraManager =
                (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        startInitThread();
        initHandler.sendEmptyMessage(4);
        controlHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraId != null) {
                    lookingUpCamera = false;
                    cameraManager.registerTorchCallback(torchCallback, controlHandler);
                }
            }
        }, 1000L);
        controlHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initThread != null) {
                    initThread.quitSafely();
                    initThread = null;
                    initHandler.removeCallbacksAndMessages(null);
                    initHandler = null;
                }
                lookingUpCamera = false;
                UpSlideLog.logDebug("MoonlightController", "quitSafely");
            }
        }, 2000L);
    }
}
