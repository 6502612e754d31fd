/*
 * Hosts the up-slide panel manager and the floating-ball helper inside an Android service, and
 * gives each binding client its own binder chosen from the bind intent's action. The binders cover
 * the floating ball, the launcher, the on-screen fingerprint client through a Messenger, display
 * changes, and a default interface for everything else. Incoming calls are forwarded to the two
 * controller fields, which the first onCreate in the process fills in. Some calls run directly on
 * the binder thread. Others are posted to the handler so that they run on the thread that created
 * the service.
 */
package com.vivo.upslide;

import static com.vivo.upslide.utils.UpSlideLog.logDebug;
import static com.vivo.upslide.utils.UpSlideLog.logInfo;
import static com.vivo.upslide.utils.UpSlideLog.logWarn;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.vivo.floatingball.FloatingBallHelper;
import com.vivo.upslide.event.ImeVisibilityChangedEvent;
import com.vivo.upslide.multidisplay.IChangeDisplayService;
import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.recents.aidl.ILauncherServiceForRecents;
import com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * 上滑服务
 */
public class UpSlideService extends Service {
    private static final String TAG = "UpSlideService";
    /**
     * Stays null until the first onCreate in the process builds it, and each use below checks for
     * null first, so calls that arrive without a manager are silently dropped.
     */
    private UpSlideManager panelController = null;
    /**
     * Static, so it is shared by every instance of the service in the process; it is set in
     * onCreate and never cleared in this class.
     */
    private static boolean initialized = false;
    /**
     * Created in onCreate, or lazily in onBind when the floating ball binds first; it receives the
     * panel manager, which may still be null at that point.
     */
    private FloatingBallHelper floatingBallController;

    /**
     * Codes 0 and 1 arrive from the fingerprint client through the Messenger; codes 2 and 3 are
     * sent by this service itself from onCreate and onStartCommand.
     */
    private static final int MSG_ENABLE_NAV_BAR_FOR_FINGERPRINT = 0;
    private static final int MSG_DISABLE_NAV_BAR_FOR_FINGERPRINT = 1;
    private static final int MSG_UPDATE_THEME = 2;
    private static final int MSG_RESET_TOGGLE_RECENTS = 3;

    /**
     * With no looper argument the handler uses the looper of the thread that constructs the
     * service. Every message and posted runnable below therefore runs on that one thread and never
     * on a binder thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IBinder token;
            switch (msg.what) {
                case MSG_ENABLE_NAV_BAR_FOR_FINGERPRINT:
                    logDebug(TAG, "handleMessage >> MSG_ENABLE_NAV_BAR_FOR_FINGERPRINT");
                    if (null != panelController) {
                        // Undoes the state that MSG_DISABLE_NAV_BAR_FOR_FINGERPRINT sets, just as
                        // the death recipient below does.
                        panelController.setSmallWindow(false);
                    }
                    break;
                case MSG_DISABLE_NAV_BAR_FOR_FINGERPRINT:
                    // The caller passes its binder under the "token" key. Without a token, the
                    // navigation bar is left as it is.
                    token = msg.getData().getBinder("token");
                    logDebug(TAG, "handleMessage >> MSG_DISABLE_NAV_BAR_FOR_FINGERPRINT, token = " + token);
                    if (token != null) {
                        try {
                            // If the calling process dies, the navigation bar comes back, so the
                            // state cannot stay on after its owner is gone.
                            token.linkToDeath(new IBinder.DeathRecipient() {
                                @Override
                                public void binderDied() {
                                    logDebug(TAG, "OnScreenFingerprint is death.");
                                    if (null != panelController) {
                                        panelController.setSmallWindow(false);
                                    }
                                }
                            }, 0);
                        } catch (RemoteException e) {
                            logDebug(TAG, "OnScreenFingerprint: linkToDeath error.");
                        }
                        // The navigation bar is hidden even when linkToDeath fails; only the
                        // death-triggered reset is lost.
                        if (null != panelController) {
                            panelController.setSmallWindow(true);
                        }
                    }
                    break;
                case MSG_UPDATE_THEME:
                    // Runs on a later loop pass than the setTheme call in onCreate, and applies
                    // the same style to the application context rather than to the service.
                    getApplicationContext().setTheme(R.style.vivo_systemui_theme);
                    break;
                // Sent when the service is started with the TOGGLE_RECENTS action; it leads to the
                // same reset call as hide() and resetDisplay().
                case MSG_RESET_TOGGLE_RECENTS:
                    if (null != panelController) {
                        panelController.reset();
                    }
                    break;
                default: //ignored!
            }
        }
    };

    /**
     * Its binder is handed out for the fingerprint bind action, so that client's messages land in
     * handleMessage on the handler's thread.
     */
    private Messenger messenger = new Messenger(handler);

    /**
     * Returned for the launcher bind action. setLauncherService calls the manager directly on the
     * binder thread, while the other methods post their work to the handler.
     */
    private IUpSlideServiceForLauncher.Stub launcherCallbackStub = new IUpSlideServiceForLauncher.Stub() {
        @Override
        public void setLauncherService(ILauncherServiceForRecents launcherService) {
            logDebug(TAG, "setLauncherCallback >> launcherService = " + launcherService);
            if (panelController != null) {
                panelController.setLauncherService(launcherService);
            }
        }

        // The four launcher notifications map to RecentsWindowController calls: recents shown to
        // hideIfShowing, recents hidden to onPause, gesture start to onResume, and gesture end to
        // onDestroy.
        @Override
        public void onRecentsShown() {
            logInfo(TAG, "onLauncherStart");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecentsWindowController.getInstance(getApplicationContext()).hideIfShowing();
                }
            });
        }

        @Override
        public void onRecentsHidden() {
            logInfo(TAG, "onLauncherStop");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecentsWindowController.getInstance(getApplicationContext()).onPause();
                }
            });
        }

        @Override
        public void onGestureStart() {
            logInfo(TAG, "onLauncherPause");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecentsWindowController.getInstance(getApplicationContext()).onResume();
                }
            });
        }

        @Override
        public void onGestureEnd() {
            logInfo(TAG, "onLauncherResume");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecentsWindowController.getInstance(getApplicationContext()).onDestroy();
                }
            });
        }

        @Override
        public void setLauncherState(final int state) {
            logInfo(TAG, "onLauncherStateChanged: state == " + state);
            handler.post(() -> {
                if (panelController != null) {
                    panelController.setAnimationMode(state);
                }
            });
        }
    };

    /**
     * Returned for any bind action not matched in onBind, including a null action. Unlike the
     * launcher stub, most of these methods reach the controllers directly on the calling binder
     * thread; only setAction and dispatchMotionEvent post to the handler.
     */
    private IUpSlideService.Stub upSlideServiceStub = new IUpSlideService.Stub() {
        @Override
        public void setLocked(boolean locked) {
            if (floatingBallController != null) {
                floatingBallController.notifyFloatingBallState(locked);
            }
            // The event is posted even when neither controller exists, so EventBus subscribers
            // still learn the locked flag.
            EventBus.getDefault().post(new ImeVisibilityChangedEvent(locked));
        }

        @Override
        public void setTiming(long start, long across) {
            if (panelController != null) {
                panelController.setTimeRange(start, across);
            }
            if (floatingBallController != null) {
                floatingBallController.notifyTimeRange(start, across);
            }
        }

        @Override
        public void registerSystemUi(ISystemUIService systemUIService) {
            logDebug(TAG, "setSystemUiCallback >>> callback = " + systemUIService);
            if (panelController != null) {
                // The service is stored before onSystemUIServiceBind runs, so the bind callback
                // can already use it.
                panelController.setSystemUIService(systemUIService);
                panelController.onSystemUIServiceBind();
            }
        }

        @Override
        public void setDimensions(int sizeXOfSmallWindow, int sizeYOfSmallWindow) {
            if (panelController != null) {
                panelController.setSize(sizeXOfSmallWindow, sizeYOfSmallWindow);
            }
            if (floatingBallController != null) {
                floatingBallController.notifyFloatingBall(sizeXOfSmallWindow, sizeYOfSmallWindow);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (panelController != null) {
                panelController.setRecentsVisible(enabled);
            }
        }

        @Override
        public void setVisible(final boolean visible) {
            if (panelController != null) {
                panelController.setSmallWindow(visible);
            }
        }

        @Override
        public void setEnabledAnimated(boolean enabled, boolean visible) {
        }

        @Override
        public void show() {
            if (null != panelController) {
                panelController.clearCache();
            }
        }

        @Override
        public void setVisibleAnimated(boolean visible, boolean enabled) {
            if (null != panelController) {
                panelController.setAnimating(visible, enabled);
            }
        }

        @Override
        public void setMode(final int mode) {
            logDebug(TAG, "showScreenPinningRequest >>>  taskId = " + mode);
            if (null != panelController) {
                panelController.setMode(mode);
            }
        }

        @Override
        public void setLockedAnimated(boolean locked, boolean animated) {
            logDebug(TAG, "showRecents >>> triggeredFromAltTab = " + locked + " fromHome = " + animated);
            if (null != panelController) {
                panelController.showRecents(false /*triggeredFromAltTab*/, false /*draggingInRecents*/, false /*animate*/);
            }
        }

        @Override
        public void setExpandedAnimated(boolean expanded, boolean toggleRecentApp) {
            logDebug(TAG, "hideRecents >>> triggeredFromAltTab = " + expanded + " triggeredFromHomeKey = " + toggleRecentApp);
        }

        @Override
        public void hide() {
            logDebug(TAG, "toggleRecents");
            if (null != panelController) {
                panelController.reset();
            }
        }

        @Override
        public void reset() {
            logDebug(TAG, "preloadRecents");
            if (null != panelController) {
                panelController.onPause();
            }
        }

        @Override
        public void expand() {
            logDebug(TAG, "cancelPreloadingRecents");
            if (null != panelController) {
                panelController.onResume();
            }
        }

        @Override
        public void collapse() {
            logDebug(TAG, "showNextAffiliatedTask");
        }

        @Override
        public void dismiss() {
            logDebug(TAG, "showPrevAffiliatedTask");
        }

        @Override
        public void addComponent(ComponentName tile) {
            logDebug(TAG, "addQsTile >> tile = " + tile);
            if (null != panelController) {
                panelController.pinComponent(tile);
            }
        }

        @Override
        public void removeComponent(ComponentName tile) {
            logDebug(TAG, "removeQsTile >> tile = " + tile);
            if (null != panelController) {
                panelController.unpinComponent(tile);
            }
        }

        @Override
        public void toggleComponent(ComponentName tile) {
            logDebug(TAG, "clickQsTile >> tile = " + tile);
            if (null != panelController) {
                panelController.lockComponent(tile);
            }
        }

        @Override
        public void setOptions(int reason, Bundle bundle) {
            if (UpSlideLog.logCtrlEnabled) {
                logDebug(TAG, "callbackToUpSlide >> reason = " + reason);
            }
            if (null != panelController) {
                panelController.handleIntent(reason, bundle);
            }
            if (1102 == reason && floatingBallController != null
                    && bundle != null) {
                final boolean isKeyguardLocked = bundle.getBoolean("keyguardLocked", false);
                floatingBallController.onKeyguardChanged(!isKeyguardLocked);
            }
        }

        @Override
        public void setAction(final String action) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != panelController) {
                        panelController.setCurrentPackage(action);
                    }
                }
            });
        }

        @Override
        public void dispatchMotionEvent(final MotionEvent event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (SideSlideController.getInstance(getApplicationContext()).isGestureNavigation()) {
                        SideSlideController.getInstance(getApplicationContext()).onTouchEvent(event);
                    }
                }
            });
        }
    };
    /**
     * Returned when the bind action equals this interface's name.
     */
    private IChangeDisplayService.Stub displayServiceStub = new IChangeDisplayService.Stub() {

        @Override
        public void changeDisplay(int keyCode) {
            logDebug(TAG, "IChangeDisplayService >> changeDisplay");
        }

        @Override
        public void resetDisplay() {
            logDebug(TAG, "IChangeDisplayService >> toggleRecents");
            if (null != panelController) {
                panelController.reset();
            }
        }

        @Override
        public boolean isToolbarShown() {
            logDebug(TAG, "IChangeDisplayService >> isGlobalDialogShowing");
            return null != panelController  && panelController.isInRecents();
        }

        @Override
        public boolean isSecondaryActive() {
            logDebug(TAG, "IChangeDisplayService >> isUpSlidePanelShowing");
            return panelController != null && panelController.isShowing();
        }

        @Override
        public void changeDisplayWithOptions(int reason, Bundle bundle) {
            logInfo(TAG, "IChangeDisplayService >> callbackToUpSlide : " + bundle.getString("text"));
            if (null != panelController) {
                panelController.handleIntent(reason, bundle);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (initialized) {
            logWarn(TAG, "onCreate again:" + this);
        } else {
            // The theme is set on the service before the manager is built from this service, so
            // the manager is created under that style.
            setTheme(R.style.vivo_systemui_theme);
            handler.sendEmptyMessage(MSG_UPDATE_THEME);
            if (null == panelController) {
                // The manager is created and started before the floating-ball helper, because the
                // helper takes it as a constructor argument.
                panelController = new UpSlideManager(this);
                panelController.start();
                // This is the same call that the binder method setEnabled(true) makes.
                panelController.setRecentsVisible(true);
            }
            if (null == floatingBallController) {
                floatingBallController = new FloatingBallHelper(getApplicationContext(), panelController);
            }
            initialized = true;
            logDebug(TAG, "onCreate:" + this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.vivo.upslide.recents.TOGGLE_RECENTS".equals(action)) {
                // The reset is queued on the handler rather than run here.
                handler.sendEmptyMessage(MSG_RESET_TOGGLE_RECENTS);
            }
        }
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder service;
        logDebug(TAG, "UpSlideService is bound >> action = " + intent.getAction());
        if ("vivo.intent.action.FLOATING_BALL_REQUEST_BINDING".equals(intent.getAction())) {
            if (floatingBallController == null) {
                // If the floating ball binds before any helper exists, the helper is created here
                // with whatever manager exists, possibly none.
                floatingBallController = new FloatingBallHelper(getApplicationContext(), panelController);
            }
            service = floatingBallController.getCallback();
        } else if ("vivo.intent.action.LAUNCHER_REQUEST_BINDING".equals(intent.getAction())) {
            service = launcherCallbackStub;
        } else if ("vivo.intent.action.ON_SCREEN_FINGERPRINT_REQUEST_BINDING".equals(intent.getAction())) {
            service = messenger.getBinder();
        } else if ("com.vivo.upslide.multidisplay.IChangeDisplayService".equals(intent.getAction())) {
            service = displayServiceStub;
        } else {
            service = upSlideServiceStub;
        }
        return service;
    }

    @Override
    public void onDestroy() {
        // Neither the static flag nor the controllers are reset, so a later instance in the same
        // process skips the setup in onCreate.
        super.onDestroy();
        logDebug(TAG, "onDestroy:" + this);
    }
}
