/*
 * Owns the home-indicator view and decides when it is shown and whether it draws dark or light.
 * start() subscribes to NavigationConfiguration and pushes the current mode, style and key order
 * to the view. Later callbacks (bar colour bundles, disable flags, rotation, hidden navigation,
 * recents, status-bar expansion, dimming) update fields here and post the view changes to a
 * main-looper handler. Visibility after a navigation change is debounced through message 1000,
 * whose handler registers the status-bar receiver in gesture navigation and unregisters it
 * otherwise. IndicatorState holds the requested visibility and disable flags that this class and
 * the view both read.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.event.NightModeEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.ColorUtils;
import com.vivo.upslide.utils.SystemBarState;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

public class HomeIndicatorController {

    /**
     * Dark flag from the last bar colour bundle; it becomes the highlight unless nightMode is off
     * and navType is not 4.
     */
    private boolean iconsDark = false;
    /**
     * Visibility state last sent to the view; 20 hides the indicator in
     * HomeIndicatorView.setIndicatorVisState, and 10 is used for gesture mode and recents.
     */
    private int visibilityState = 10;
    private Context context;

    private HomeIndicatorView indicatorView;
    private int rotation = 0;
    private int indicatorHeight = 0;
    private boolean hidden;
    /**
     * Computed once in start() from the background colour; it becomes the highlight when nightMode
     * is off and navType is not 4.
     */
    private boolean backgroundDark;
    private boolean statusBarExpanded = false;
    private boolean receiverRegistered = false;
    /**
     * Starts at 4, the value for which status-bar expansion acts without forcing and iconsDark
     * picks the highlight.
     */
    private int navType = 4;
    SystemBarState systemUi;
    NavigationConfiguration navigation;
    /**
     * Only onBusEvent changes it, and that runs only after the bus registration in the
     * constructor.
     */
    private boolean nightMode = false;

    /**
     * Bound to the main looper, so view updates posted from any thread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1000 is the debounced visibility update queued by onNavigationChanged.
                case 1000:
                    applyVisibilityState();
                    break;
            }
        }
    };

    NavigationConfiguration.NavigationListener navigationListener = new NavigationConfiguration.NavigationListener() {
        @Override
        public void onSwipeThresholdChanged() {
            updateIndicatorStyle();
        }

        @Override
        public void onKeysOrderChanged() {
            updateKeysOrder();
        }

        @Override
        public void onNavigationChanged() {
            // A navigation change queues the debounced visibility update and also refreshes the
            // style at once.
            HomeIndicatorController.this.onNavigationChanged();
            updateIndicatorStyle();
        }
    };

    private BroadcastReceiver statusBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state extra other than "expand", null included, counts as collapsed.
            if ("vivo.intent.action.STATUS_BAR_STATE_CHANGED".equals(intent.getAction())) {
                String action = intent.getStringExtra("state");
                setStatusBarExpanded("expand".equals(action), false);
            }
        }
    };


    public HomeIndicatorController(SystemBarState systemUi, Context context) {
        this.systemUi = systemUi;
        this.context = context;

        IndicatorState.setSystemUiState(this.systemUi);

        // Without this registration night-mode events never arrive and nightMode stays false.
        if (SystemFeatures.isNightModeSupported()) {
            EventBus.getDefault().register(this);
        }
    }

    public void addIndicatorView(FrameLayout parent) {
        // Only the first call creates and adds the view; later calls, even with another parent, do
        // nothing. Call it before start() so the initial style and key order reach the view.
        if (indicatorView == null) {
            indicatorView = new HomeIndicatorView(context);
            indicatorView.initNavigation();
            indicatorHeight = getIndicatorHeight();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight);
            lp.gravity = Gravity.BOTTOM;
            parent.addView(indicatorView, lp);
        }
    }

    private int getIndicatorHeight() {
        // Reads the dimension resource once and caches it; 0 or less counts as not loaded yet.
        if (indicatorHeight <= 0) {
            indicatorHeight = context.getResources().getDimensionPixelSize(R.dimen.vivo_home_indicator_height);
        }
        return indicatorHeight;
    }

    public void start() {
        this.navigation = NavigationConfiguration.getInstance(context);
        this.navigation.addListener(navigationListener);

        // The background colour is made opaque and tested with isGrayAtLeast against 194.
        backgroundDark = ColorUtils.isGrayAtLeast(
                ColorUtils.toOpaqueColor(context.getColor(R.color.vivo_upslide_background)),
                194);

        // The visibility update is queued first, then setStyle builds the style objects, then the
        // key order is applied to them.
        onNavigationChanged();
        updateIndicatorStyle();
        updateKeysOrder();
    }

    private void onNavigationChanged() {
        UpSlideLog.logInfo("HomeIndicatorController", "onNavigationGestureChanged: , navType= " + navigation.getNavigationMode());
        handler.removeMessages(1000);
        // Any pending update is dropped, so a burst of changes applies once; standard mode applies
        // on the next loop pass, other modes after 500 ms.
        handler.sendEmptyMessageDelayed(1000, navigation.isStandardMode() ? 0L : 500L);
    }

    private void applyVisibilityState() {
        if (navigation.isGestureEnabled() && navigation.isGestureNavMode()) {
            setVisState(10, true);
            // The receiverRegistered flag makes repeated calls harmless, since
            // Context.unregisterReceiver throws for a receiver that is not registered.
            registerStatusBarReceiver();
        } else {
            setVisState(20, true);
            unregisterStatusBarReceiver();
        }
    }

    private void updateKeysOrder(){
        UpSlideLog.logInfo("HomeIndicatorController", "onKeysOrderChanged: order= " + navigation.getNavBarKeysOrder());
        if (indicatorView != null) {
            indicatorView.setKey(navigation.getNavBarKeysOrder());
        }
    }

    private void updateIndicatorStyle(){
        UpSlideLog.logInfo("HomeIndicatorController", "onIndicatorStyleChanged: style= " + navigation.getSwipeThreshold());
        if (indicatorView != null) {
            indicatorView.setStyle(navigation.getSwipeThreshold());
            // animate true forces a new post even when state and dark flag are unchanged, so the
            // fresh style objects receive them.
            setVisState(visibilityState, true);
            setIconsDark(iconsDark, true);
        }
    }

    public void setRotation(int rotation) {
        if (this.rotation != rotation) {
            this.rotation = rotation;
            if (indicatorView != null) {
                // updateLayoutParams reads navigation, so with a view present this must not run
                // before start().
                updateLayoutParams();
                indicatorView.onRotationChanged(this.rotation);
            }
        }
    }

    private void updateLayoutParams() {
        // A detached view keeps its old layout params, but setRotation still passes the rotation
        // to it.
        if (indicatorView == null || !indicatorView.isAttachedToWindow()) {
            UpSlideLog.logWarn("HomeIndicatorController","Is not AttachedToWindow");
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
        indicatorHeight = getIndicatorHeight();
        // Only default gesture navigation gets a side strip for rotations 90 and 270, with width
        // and height swapped so the strip is indicatorHeight wide.
        if (navigation.isGestureNavDefault()) {
            boolean left = navigation.shouldPreventAccident();
            switch (rotation) {
                case Surface.ROTATION_90:
                    lp.width = indicatorHeight;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.gravity = Gravity.RIGHT;
                    break;
                case Surface.ROTATION_270:
                    lp.width = indicatorHeight;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Right when shouldPreventAccident is true, else left, the same rule as
                    // HomeIndicatorView.createLayoutParams.
                    lp.gravity = left ? Gravity.RIGHT : Gravity.LEFT;
                    break;
                default:
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = indicatorHeight;
                    lp.gravity = Gravity.BOTTOM;
                    break;
            }
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = indicatorHeight;
            lp.gravity = Gravity.BOTTOM;
        }
        indicatorView.setLayoutParams(lp);
    }


    public void onNotifySystemBarColor(Bundle infos) {
        if (infos == null) {
            UpSlideLog.logWarn("HomeIndicatorController","handleNotifySystemBarColor: infos is null!");
        } else {
            String topClassName = infos.getString("topClassName", "");
            // Missing keys fall back to an empty class name, the given default colour and state
            // -1.
            int CoverColor = infos.getInt("homeIndicatorCoverColor", -16777216);
            int VisState = infos.getInt("homeIndicatorState", -1);
            boolean isIconsDark = ColorUtils.isGrayAtLeast(CoverColor, 194);
            if (UpSlideLog.logCtrlEnabled) {
                UpSlideLog.logInfo("HomeIndicatorController","handleNotifySystemBarColor: topClassName= " + topClassName + "  ,CoverColor= " + Integer.toHexString(CoverColor) + ",isIconsDark=" + isIconsDark + ",mIsIconsDark = " + iconsDark + " ,VisState= " + VisState);
            }
            if (IndicatorState.getIndicatorState() != VisState || iconsDark != isIconsDark) {
                // With verbose logging off, only bundles that change something are logged, so each
                // change is still recorded once.
                if (!UpSlideLog.logCtrlEnabled) {
                    UpSlideLog.logInfo("HomeIndicatorController","handleNotifySystemBarColor: topClassName= " + topClassName + "  ,CoverColor= " + Integer.toHexString(CoverColor) + ",isIconsDark=" + isIconsDark + ",mIsIconsDark = " + iconsDark + " ,VisState= " + VisState);
                }
                // Both calls pass animate false, so each posts only when its value differs from
                // the last one sent.
                updateVisState(VisState, false);
                setIconsDark(isIconsDark, false);
            }

        }
    }

    public void onDisableFlagsChanged(int flags, int where) {
        // Only the bits in this mask are kept, so changes to other disable flags trigger no
        // refresh.
        int disableFlags = flags & 0x1600000;
        UpSlideLog.logInfo("HomeIndicatorController","disable: mDisabledFlags= " + Integer.toHexString(IndicatorState.getDisabledFlags()) + ", masked= " + Integer.toHexString(disableFlags));

        if (disableFlags != IndicatorState.getDisabledFlags()) {
            IndicatorState.setDisabledFlags(disableFlags);
            // The masked flags are stored at once so later callbacks compare against them, while
            // the view refresh runs on the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (indicatorView != null) {
                        indicatorView.updateDisabledState();
                    }
                }
            });
        }
    }

    public final void onBusEvent(NightModeEvent event) {
        nightMode = event.enabled;
    }

    private void setIconsDark(boolean dark, final boolean animate) {
        // An unchanged flag is posted again only with animate, which style and nav-type changes
        // use to reapply it.
        if (iconsDark != dark || animate) {
            iconsDark = dark;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (indicatorView != null) {
                        // With nightMode false and navType 0 the background-derived flag wins;
                        // with navType 4 or night mode on, the bundle's flag is used.
                        boolean highlight = !nightMode && navType != 4 ? backgroundDark : iconsDark;
                        indicatorView.setIndicatorHighlight(highlight, animate);
                    }
                }
            });
        }
    }


    private void updateVisState(int visState, boolean animate) {
        IndicatorState.setIndicatorVisState(visState);
        // The view gets the value IndicatorState returns after storing, not the raw argument.
        setVisState(IndicatorState.getIndicatorVisState(), animate);
    }


    private void setVisState(final int visState, boolean animate) {
        // The field is set before posting and the runnable reads the field, so when several posts
        // queue up, each applies the latest state.
        if (visibilityState != visState || animate) {
            visibilityState = visState;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (indicatorView != null) {
                        indicatorView.setIndicatorVisState(visibilityState);
                    }
                }
            });
        }
    }

    public void setNavigationHidden(final boolean hidden) {
        // setDisabled only stores the flag; in gesture mode the following setVisState recomputes
        // visibility so it takes effect.
        if (this.hidden != hidden) {
            this.hidden = hidden;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (indicatorView != null) {
                        indicatorView.setDisabled(hidden);
                    }
                    if (navigation.isGestureEnabled() && navigation.isGestureNavMode()) {
                        // Hidden navigation forces state 20; showing it again restores the state
                        // held by IndicatorState.
                        setVisState(hidden ? 20 : IndicatorState.getIndicatorVisState(), true);
                    }
                }
            });
        }
    }

    public void setRecentsVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posts on every call and checks the mode inside the runnable.
                if (navigation.isGestureEnabled() && navigation.isGestureNavMode()) {
                    // State 10 is forced while recents is visible; afterwards the IndicatorState
                    // value returns.
                    setVisState(visible ? 10 : IndicatorState.getIndicatorVisState(), true);
                }
            }
        });
    }

    public void setNavType(int navType) {
        if (this.navType != navType) {
            this.navType = navType;
            // The highlight is reapplied only in gesture mode, with a swipe threshold other than
            // 12, and for a new navType of 4 or 0, because setIconsDark picks its flag by navType.
            if (navigation.isGestureNavMode() && navigation.getSwipeThreshold() != 12 &&
                    (this.navType == 4 || this.navType == 0)) {
                setIconsDark(iconsDark, true);
            }
        }
    }

    private void setStatusBarExpanded(boolean expand, boolean forced) {
        // The flag is stored even when it is not applied, so the next change compares against the
        // real state.
        if (statusBarExpanded != expand) {
            statusBarExpanded = expand;
            // Broadcasts pass forced false and act only for navType 4; setExpanded passes true and
            // acts for any navType.
            if (navType == 4 || forced) {
                setVisState(expand ? 20 : IndicatorState.getIndicatorVisState(), true);
            }
        }
    }

    public void setDimmed(final boolean dimmed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (indicatorView != null) {
                    indicatorView.setDimmedAlpha(dimmed);
                }
            }
        });
    }

    public void setExpanded(boolean expand) {
        setStatusBarExpanded(expand, true);
    }

    private void registerStatusBarReceiver() {
        if (!receiverRegistered) {
            // Only senders holding the named permission can deliver this broadcast; the null
            // scheduler delivers it on the main thread.
            context.registerReceiver(statusBarReceiver, new IntentFilter("vivo.intent.action.STATUS_BAR_STATE_CHANGED"),
                    "com.vivo.upslide.permission.SEND_BROADCAST", null);
            receiverRegistered = true;
        }
    }

    private void unregisterStatusBarReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(statusBarReceiver);
            receiverRegistered = false;
        }
    }

}
