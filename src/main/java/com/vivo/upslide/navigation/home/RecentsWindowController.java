/*
 * Owns one full-screen window that hosts the recents view inside a HomeView, adding it to the
 * window manager and removing it on behalf of the home activity. The window is parented to the
 * home activity's token, which arrives through updateHomeAppToken and becomes layout params on the
 * main thread. show and hide then add or remove the view, posting to the main looper when called
 * from another thread. Lifecycle calls and EventBus events drive it, and handleGoHome ties these
 * together by switching system UI, optionally animating recents out, and hiding.
 */
package com.vivo.upslide.navigation.home;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.event.HomeKeyEvent;
import com.vivo.upslide.event.LauncherVisibilityEvent;
import com.vivo.upslide.event.StartActivityFromRecentsEvent;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.RecentsViewController;
import com.vivo.upslide.recents.card_recents.RecentsView;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.GoHomeEvent;
import com.vivo.upslide.recents.events.LaunchRecentEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.utils.UpSlideLog;

public class RecentsWindowController {
    private static final String TAG = "RecentsWindowController";
    /**
     * Built lazily by getInstance; the Context of the first call is the one kept for the
     * controller's lifetime.
     */
    private static RecentsWindowController sInstance;

    private RecentsViewController recentsManager;

    /**
     * Becomes true only after a successful addView in handleShow and false only after a successful
     * removal in handleHide; a failed add or removal leaves it unchanged.
     */
    private boolean showing;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Token of the home activity that parents the window; it is also used to set that activity's
     * requested orientation.
     */
    private IBinder homeAppToken;

    private HomeView homeView;

    private Context context;

    private RecentsWindowController(Context context) {
        this.context = context;
        windowManager = context.getSystemService(WindowManager.class);
        recentsManager = RecentsViewController.getInstance(context);

        homeView = new HomeView(context);

        // Connects the recents controller to the HomeView up front; show repeats this before each
        // display.
        recentsManager.attachTo(homeView);
        // Registration lets the onBusEvent handlers below receive home key, go-home and
        // start-from-recents events.
        EventBus.getDefault().register(this);

        // When the HomeView asks for a reset, the recents stack scroll is reset, but only once a
        // recents view exists.
        homeView.setCallback(new HomeView.Callback() {
            @Override
            public void onReset() {
                RecentsView recentsView = recentsManager.getRecentsView();
                if (recentsView != null) {
                    recentsView.resetStackScroll();
                }
            }
        });
    }

    public static RecentsWindowController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RecentsWindowController.class) {
                if (sInstance == null) {
                    sInstance = new RecentsWindowController(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The token is not applied here but posted to the main-thread handler, where
     * updateWindowParams rebuilds the params; messages posted later, such as a show from another
     * thread, run after it.
     */
    public void updateHomeAppToken(IBinder appToken) {
        UpSlideLog.logDebug(TAG, "updateHomeAppToken: mHomeAppToken=" + this.homeAppToken + ", homeAppToken=" + appToken);

        Message message = Message.obtain();
        message.what = MSG_WHAT_UPDATE_WINDOW_PARAM;
        message.obj = appToken;
        handler.sendMessage(message);
    }

    public boolean isShowing() {
        return showing;
    }

    public void hideIfShowing() {
        if (showing) {
            hide();
        }
    }

    /**
     * The home activity that holds the window pauses: the window goes with it.
     */
    public void onPause() {
        hideIfShowing();
    }

    /**
     * Home is in front again: a window still showing keeps the recents system UI.
     */
    public void onResume() {
        if (showing) {
            requestRecentsSystemUi();
        }
    }

    /**
     * The home activity is gone, and with it the token the window was added with.
     */
    public void onDestroy() {
        // Calls hide rather than hideIfShowing, so removal is tried even when showing is false;
        // handleHide checks attachment itself.
        hide();
    }

    public void show() {
        UpSlideLog.logDebug(TAG, "show");

        // In landscape the home activity is asked to take the orientation of the activity behind
        // it; hide sets it back to portrait.
        int displayRotation = SystemServicesProxy.getInstance(context).getDisplayRotation();
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            setHomeOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }

        recentsManager.attachTo(homeView);
        // On the main thread the window is added at once; from any other thread the add is posted
        // to the main looper, where view work belongs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleShow();
        } else {
            handler.sendEmptyMessage(MSG_WHAT_SHOW);
        }
    }

    public void hide() {
        UpSlideLog.logDebug(TAG, "hide");
        setHomeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleHide();
        } else {
            handler.sendEmptyMessage(MSG_WHAT_HIDE);
        }
    }

    /**
     * Both system UI requests are always posted, even from the main thread, so they run after
     * anything already queued, such as a pending show.
     */
    public void requestHomeSystemUi() {
        handler.sendEmptyMessage(MSG_WHAT_REQUEST_HOME_SYSTEM_UI);
    }

    public void requestRecentsSystemUi() {
        handler.sendEmptyMessage(MSG_WHAT_REQUEST_RECENTS_SYSTEM_UI);
    }

    private void updateWindowParams(IBinder appToken) {
        // A null token, or the same token as before, keeps the current params, so repeated updates
        // do not rebuild them.
        if (appToken == null || appToken.equals(homeAppToken)) {
            return;
        }

        this.homeAppToken = appToken;

        layoutParams = new WindowManager.LayoutParams();

        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = 0;
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        if (ActivityManager.isHighEndGfx()) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            layoutParams.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
        }
        layoutParams.privateFlags |= WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION;
        // The home activity's token makes this an application window of that activity; handleShow
        // adds the view with these params, so updateHomeAppToken must have been processed first.
        layoutParams.token = appToken;

        layoutParams.setTitle("RecentsWindow");
    }

    private void applyHomeSystemUi() {
        homeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private void applyRecentsSystemUi() {
        homeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * The add happens only when the view is not attached, so repeated shows do not add it twice;
     * the event, showing and the hidden flag change only if addView succeeds.
     */
    private void handleShow() {
        if (!homeView.isAttachedToWindow()) {
            try {
                windowManager.addView(homeView, layoutParams);
                EventBus.getDefault().send(new LaunchRecentEvent(true));
                showing = true;
                RecentsManager.setRecentsWindowHidden(false);
            } catch (Exception e) {
                e.printStackTrace();
                UpSlideLog.logDebug(TAG, "handleShow occurs an error.");
            }
        }
    }

    /**
     * Mirrors handleShow: removal is immediate, and state changes only when the view was attached
     * and removal did not throw.
     */
    private void handleHide() {
        if (homeView.isAttachedToWindow()) {
            try {
                windowManager.removeViewImmediate(homeView);
                EventBus.getDefault().send(new LaunchRecentEvent(false));
                showing = false;
                RecentsManager.setRecentsWindowHidden(true);
            } catch (Exception e) {
                e.printStackTrace();
                UpSlideLog.logDebug(TAG, "handleHide occurs an error.");
            }
        }
    }

    /**
     * The orientation request runs on the background executor and is skipped until a home token is
     * known; a RemoteException is ignored.
     */
    private void setHomeOrientation(final int orientation) {
        if (homeAppToken != null) {
            BackgroundExecutor.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActivityManager.getService().setRequestedOrientation(homeAppToken, orientation);
                    } catch (RemoteException re) {
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless the window is showing. With updateLauncher true and the display not at
     * 90 or 270 degrees, endRunnable is handed to animateOutRecents; otherwise it runs at once,
     * resetting the recents view and hiding, as for a StartActivityFromRecentsEvent or in
     * landscape.
     */
    public void handleGoHome(boolean updateLauncher) {
        if (showing) {
            requestHomeSystemUi();
            EventBus.getDefault().post(new LauncherVisibilityEvent(true));
            Runnable endRunnable = new Runnable() {
                @Override
                public void run() {
                    recentsManager.resetRecentsView();
                    hide();
                }
            };
            int displayRotation = SystemServicesProxy.getInstance(context).getDisplayRotation();
            if (updateLauncher && (displayRotation != Surface.ROTATION_90 && displayRotation != Surface.ROTATION_270)) {
                recentsManager.animateOutRecents(endRunnable);
            } else {
                endRunnable.run();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before the
     * constructor or any later call posts to it; every message is handled on the main looper.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_UPDATE_WINDOW_PARAM:
                    updateWindowParams((IBinder) msg.obj);
                    break;
                case MSG_WHAT_SHOW:
                    handleShow();
                    break;
                case MSG_WHAT_HIDE:
                    handleHide();
                    break;
                case MSG_WHAT_REQUEST_HOME_SYSTEM_UI:
                    applyHomeSystemUi();
                    break;
                case MSG_WHAT_REQUEST_RECENTS_SYSTEM_UI:
                    applyRecentsSystemUi();
                    break;
            }
        }
    };

    public final void onBusEvent(HomeKeyEvent event) {
        handleGoHome(true);
    }

    public final void onBusEvent(GoHomeEvent event) {
        handleGoHome(true);
    }

    /**
     * Launching an app from recents passes false, so the window is reset and hidden without the
     * out animation.
     */
    public final void onBusEvent(StartActivityFromRecentsEvent event) {
        handleGoHome(false);
    }


    private static final int MSG_WHAT_UPDATE_WINDOW_PARAM = 1;
    private static final int MSG_WHAT_SHOW = 2;
    private static final int MSG_WHAT_HIDE = 3;
    private static final int MSG_WHAT_REQUEST_HOME_SYSTEM_UI = 4;
    private static final int MSG_WHAT_REQUEST_RECENTS_SYSTEM_UI = 5;
}
