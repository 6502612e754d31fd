/*
 * Provides a quick-settings tile that switches a sharing service on and off through a bound remote
 * service and shows its state. A tap first greys out the tile with applyTextLayout. If
 * shareService is already held, the tap calls toggleVivoShare at once; otherwise it binds the
 * service, and the connection callback toggles once the service arrives. The actual on/off result
 * arrives through onStatusChanged, which re-enables the tile, sets shareOn from the status code,
 * unbinds while sharing is off and repaints. deathRecipient clears the binder references if the
 * remote process dies, and a long press opens the settings screen instead.
 */
package com.vivo.upslide.qs.switcher.al;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.share.service.IVivoShareBasicService;
import com.vivo.share.service.IVivoShareServiceBinder;
import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.ApplicationUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class VivoShareSwitcher extends BaseSwitcher {

    private static final String TAG = "VivoShareSwitcher";
    /**
     * Holds the last known sharing state, where status 200 counts as on and anything else as off;
     * it is set by onStatusChanged and toggleVivoShare and cleared by deathRecipient.
     */
    private boolean shareOn = false;
    private boolean shareEnabled = true;

    private IVivoShareServiceBinder shareBinder;
    private IVivoShareBasicService shareService;

    public VivoShareSwitcher(Context mContext, int layoutId, String tabName) {
        super(mContext, layoutId, tabName);
        // The tile title is the label the application helper finds for the share package, not a
        // fixed string.
        overrideTitle = ApplicationUtils.getInstance(context).getAppLabel("com.vivo.share");
    }

    @Override
    public void refreshState() {
        updateState();
    }

    public void applyTextLayout() {
        // Disables the tile and draws the on icon at alpha 76 of 255, about 30 %, in activeColor.
        // This pending look lasts until onStatusChanged re-enables the tile and updateState
        // restores full alpha.
        setDisabled(true);
        Drawable updatedIcon = normalIcon;
        if (updatedIcon != null) {
            updatedIcon.setAlpha(76);
            updatedIcon.setBounds(0, 0, updatedIcon.getIntrinsicWidth(), updatedIcon.getIntrinsicHeight());
        }
        SwitcherStyle state = new SwitcherStyle();
        state.icon = updatedIcon;
        state.text = textView.getText();
        state.color = activeColor;
        applyStyle(state);
    }

    @Override
    public void initListeners() {
        bindState();
        loadAnimations();
    }

    @Override
    public void bindState() {
        // normalIcon is the on drawable and icon the off one; updateState picks between them by
        // shareOn.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_vivoshare_on);
        icon = context.getDrawable(R.drawable.vivo_upslide_switcher_vivoshare_off);
        selectedIcon = null;
    }

    public void loadAnimations() {
        // Set animation for switcher widget
        tabName = "anim_vivoshare_switcher_on.json";
        opName = null;
        statusName = null;

        extraName = "anim_vivoshare_switcher_on_night.json";
        enterAnimator = animationView.loadComposition(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.removeListener(this);
            }
        });
        enableAnimator = animationView.loadComposition(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.removeListener(this);
            }
        });
    }

    @Override
    protected void clearOverrideTitle() {
        super.clearOverrideTitle();
        // Sets the app label again right after the base class clears the override, so the tile
        // keeps this title.
        overrideTitle = ApplicationUtils.getInstance(context).getAppLabel("com.vivo.share");
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tile stays disabled until onStatusChanged arrives, even when the bind or the
                // toggle fails.
                applyTextLayout();
                if (shareService != null) {
                    toggleVivoShare();
                } else {
                    // With no cached service the toggle is deferred; the connection callback
                    // performs it once the binder arrives.
                    bindShareService();
                }
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                notifyStateChanged();
                Intent intent = new Intent("com.vivo.share.settings.Main");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A long press only opens the settings screen with intent_from set to 1; it does
                // not touch the service or shareOn.
                intent.putExtra("intent_from", 1);
                context.startActivity(intent);
                reportEvent(TAG, "1", "1");
                return true;
            }
        };
    }

    private void bindShareService() {
        UpSlideLog.logDebug(TAG, "handleBindServices");
        Intent intent = new Intent();
        intent.setAction("com.vivo.share.action.VIVO_SHARE_SERVICE");
        // setPackage makes the service intent explicit, which bindService requires for service
        // intents on current Android versions.
        intent.setPackage("com.vivo.share");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An existing serviceConnection is reused, so the same object can later be passed to
        // unbindService.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    UpSlideLog.logDebug(TAG, "onServiceDisconnected");
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    shareBinder = IVivoShareServiceBinder.Stub.asInterface(binder);
                    if (shareBinder != null) {
                        try {
                            // Asks the top-level binder for a second binder with key 1 and wraps
                            // it as the basic service; the death link is placed on the top-level
                            // binder.
                            IBinder sharedBinder = shareBinder.queryBinder(1);
                            shareService = IVivoShareBasicService.Stub.asInterface(sharedBinder);
                            binder.linkToDeath(deathRecipient, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        UpSlideLog.logDebug(TAG, "onServiceConnected, mVivoShareService = " + shareService);
                        toggleVivoShare();
                    } else {
                        UpSlideLog.logDebug(TAG, "onServiceConnected error mServiceBinder is null");
                    }
                }
            };
        }
        try {
            // BIND_AUTO_CREATE starts the service if needed; a failure is only logged, leaving the
            // tile disabled by applyTextLayout.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ae) {
            UpSlideLog.logWarn(TAG, "bindService error = " + ae);
        }
    }

    public void unbindShareService() {
        // unbind
        if ((shareService != null) && (!shareOn)) {
            UpSlideLog.logDebug(TAG, "handleUnBindServices");
            try {
                context.unbindService(serviceConnection);
                // Clearing both references makes the next tap bind again instead of calling an old
                // proxy.
                shareBinder = null;
                shareService = null;
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "bindService error = " + e);
                e.printStackTrace();
            }
        }
    }

    private void updateState() {
        boolean isOn = shareOn;
        UpSlideLog.logInfo(TAG, "update Switcher_"
                + context.getResources().getString(titleRes) + ", state is " + isOn);
        Drawable updatedIcon = (isOn) ? normalIcon : icon;
        if (updatedIcon != null) {
            // Restores full alpha on the drawable being shown, undoing the 76 that applyTextLayout
            // set on normalIcon.
            updatedIcon.setAlpha(0xff);
            updatedIcon.setBounds(0, 0, updatedIcon.getIntrinsicWidth(), updatedIcon.getIntrinsicHeight());
        }
        SwitcherStyle state = new SwitcherStyle();
        state.text = textView.getText();
        state.color = (isOn) ? activeColor : textColor;
        state.icon = updatedIcon;
        applyStyle(state);
    }

    public void onStatusChanged(Intent intent) {
        // Example: a value of 200 sets shareOn to true; 100, any other value, or a missing extra
        // (-1) sets it to false, and then unbindShareService drops the binding.
        int state = intent.getIntExtra("vivoshare_state", -1);
        setDisabled(false);
        shareOn = state == 200;
        UpSlideLog.logDebug(TAG, "handleVivoShareStatusChanged, state = " + state);
        unbindShareService();
        refreshState();
    }

    private void toggleVivoShare() {
        UpSlideLog.logDebug(TAG, "switchVivoShare");
        if (shareService != null) {
            try {
                // The status is read fresh from the service, so shareOn holds the state before the
                // switch and the report sends "0" if sharing was on and "1" if it was off; the
                // result of the switch reaches the tile only through onStatusChanged.
                shareOn = shareService.getStatus() == 200;
                if (shareOn) {
                    UpSlideLog.logInfo(TAG, "close vivoshare");
                    shareService.start();
                } else {
                    UpSlideLog.logInfo(TAG, "open vivoshare");
                    shareService.setState(100);
                }
                reportEvent(TAG, "0", shareOn ? "0" : "1");
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "switch vivoshare error, e = " + e);
            }
        }
    }

    /**
     * Runs when the remote process dies; the references are dropped so the next tap binds again,
     * and the tile is repainted as off.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            UpSlideLog.logDebug(TAG, "linkToDeath mServiceBinder died");
            shareBinder = null;
            shareService = null;
            shareOn = false;
            refreshState();
        }
    };

    /**
     * Connection used by bindShareService and unbindShareService; on connect it fetches the basic
     * service and performs the deferred toggle when the top-level binder is not null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect is only logged; the state is cleared by deathRecipient.
            UpSlideLog.logDebug(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            shareBinder = IVivoShareServiceBinder.Stub.asInterface(binder);
            if (shareBinder != null) {
                try {
                    IBinder sharedBinder = shareBinder.queryBinder(1);
                    shareService = IVivoShareBasicService.Stub.asInterface(sharedBinder);
                    binder.linkToDeath(deathRecipient, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                UpSlideLog.logDebug(TAG, "onServiceConnected, mVivoShareService = " + shareService);
                toggleVivoShare();
            } else {
                UpSlideLog.logDebug(TAG, "onServiceConnected error mServiceBinder is null");
            }
        }
    };
}
