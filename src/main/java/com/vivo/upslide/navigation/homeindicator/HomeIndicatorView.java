/*
 * Hosts one inflated indicator layout and the IndicatorStyle that draws into it, and turns
 * controller requests into visibility, highlight and layout changes. initNavigation must run
 * first, since inflating and the visibility checks read NavigationConfiguration. setStyle replaces
 * the style object and reapplies the stored highlight and key. onRotationChanged rebuilds the
 * child layout for the new rotation and reattaches the same style. Every visibility decision is
 * sent on the EventBus as an IndicatorVisibilityChangedEvent.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.event.IndicatorVisibilityChangedEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

public class HomeIndicatorView extends FrameLayout{

    private boolean pendingUpdate = false;
    private int style = -1;
    private int rotation = 0;
    private boolean disabled;
    private boolean iconsDark;
    private String key;

    private Context context;
    private View indicatorView;
    NavigationConfiguration navigation;
    private IndicatorStyle indicatorDrawables;

    public HomeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = getContext();
    }

    public HomeIndicatorView(Context context) {
        this(context,null);
    }


    public void initNavigation() {
        navigation = NavigationConfiguration.getInstance(context);
        inflateIndicator();
    }

    private void inflateIndicator() {
        // Rotations 0 and 180, and custom gesture mode, use the _v layout; rotation 270 without
        // accident prevention uses _h_270; other rotations use _h.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 || (navigation.isGestureNavMode() && navigation.isGestureNavCustom())) {
            indicatorView = LayoutInflater.from(context).inflate(R.layout.vivo_home_indicator_v, null);
        } else if (rotation == Surface.ROTATION_270 && !navigation.shouldPreventAccident()) {
            indicatorView = LayoutInflater.from(context).inflate(R.layout.vivo_home_indicator_h_270, null);
        } else {
            indicatorView = LayoutInflater.from(context).inflate(R.layout.vivo_home_indicator_h, null);
        }
        addView(indicatorView, createLayoutParams(rotation));
    }

    public void setStyle(int style) {
        UpSlideLog.logInfo("HomeIndicatorView","setStyle: mStyle= " + this.style + ", style= " + style);
        this.style = style;
        // The old style is destroyed before the factory builds one for the new value; a null
        // result hides the view.
        if (indicatorDrawables != null) {
            indicatorDrawables.destroy();
        }
        indicatorDrawables = HomeIndicatorFactory.create(context,this.style);
        if (indicatorDrawables != null) {
            indicatorDrawables.setIndicatorMode(this.rotation);
            indicatorDrawables.attachToView(this.indicatorView);
        }
        setIndicatorVisible(indicatorDrawables != null);
        // animate true pushes the stored dark flag into the fresh style even when it is unchanged,
        // and setKey replays the stored key order.
        setIndicatorHighlight(iconsDark,true);
        setKey(key);
    }

    public void setIndicatorVisible(boolean visible) {
        // Showing also needs a style object and a cleared disabled flag; the event is sent on
        // every call, changed or not.
        visible = visible && indicatorDrawables != null && !disabled;
        UpSlideLog.logInfo("HomeIndicatorView", "setIndicatorVisible: " + visible);
        setVisibility(visible ? VISIBLE : GONE);
        EventBus.getDefault().send(new IndicatorVisibilityChangedEvent(visible));
    }

    public void setIndicatorHighlight(boolean dark, boolean animate) {
        if (indicatorDrawables != null && (iconsDark != dark || animate)) {
            iconsDark = dark;
            indicatorDrawables.setIconsDark(dark,animate);
        }
    }

    public void setIndicatorVisState(int visState) {
        // State 20 hides it, and so do standard mode and gesture style 1, whatever the state.
        boolean visible = visState != 20 &&
                !disabled && !navigation.isStandardMode() && !navigation.isGestureNavStyle1();
        setIndicatorVisible(visible);
    }

    public void setDisabled(boolean disabled) {
        // Only stored; it takes effect on the next visibility call.
        this.disabled = disabled;
    }

    public void setKey(String key) {
        this.key = key;
        if (indicatorDrawables != null) {
            indicatorDrawables.onKeysOrderChanged(key);
        }
    }

    public void onRotationChanged(int rotation){
        UpSlideLog.logInfo("HomeIndicatorView", "onRotationChanged: mRotation= " + this.rotation + ", rotation= " + rotation);
        if (this.rotation != rotation) {
            this.rotation = rotation;
            // The mode is set before the old child is removed and the new layout inflated; the
            // same style then attaches to the new child.
            if (indicatorDrawables != null) {
                indicatorDrawables.setIndicatorMode(this.rotation);
            }
            removeAllViews();
            inflateIndicator();
            if (indicatorDrawables != null) {
                indicatorDrawables.attachToView(indicatorView);
            }

            setIndicatorVisState(IndicatorState.getIndicatorVisState());
            setIndicatorHighlight(iconsDark, true);
        }
    }

    public void updateDisabledState(){
        if (indicatorDrawables != null) {
            indicatorDrawables.refreshIndicators();
        }
    }

    public void setDimmedAlpha(boolean dimmed) {
        // Changes the static defaultAlpha used by every IndicatorItem and by the AnimationHelper
        // alpha curves: 0.5 when dimmed, 0.3 otherwise.
        IndicatorItem.defaultAlpha = dimmed ? 0.5F : 0.3F;
        if (indicatorDrawables != null) {
            indicatorDrawables.updateVisibility();
        }
    }

    public FrameLayout.LayoutParams createLayoutParams(int rotation){
        int gravity = Gravity.BOTTOM;
        switch (rotation){
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                gravity = Gravity.BOTTOM;
                break;
            case Surface.ROTATION_90:
                gravity = Gravity.RIGHT;
                break;
            case Surface.ROTATION_270:
                // navigation is null before initNavigation; rotation 270 then falls back to LEFT.
                gravity = navigation != null && navigation.shouldPreventAccident() ? Gravity.RIGHT : Gravity.LEFT;
                break;
        }
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,gravity);
    }

}
