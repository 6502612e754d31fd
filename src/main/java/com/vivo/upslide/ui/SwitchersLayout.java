/*
 * A LinearLayout that finds the switcher grid, brightness and volume rows and media tip by id
 * after inflation. It mirrors them for left or right placement by flipping the layout direction
 * and swapping the seekbar margins. It reports the grid's scroll state so callers can tell whether
 * it can still scroll up or down. It hit-tests points against the switcher container using a
 * screen position cached by updateLocation, so that must be called after the view moves and before
 * isTouchInside.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.ViewHitTester;

public class SwitchersLayout extends LinearLayout {
    // 开关界面视图容器
    private View switchersContainer;
    private HorizontalTableLayout switcherHost;
    private View brightnessLayout;
    private View volumeLayout;
    private LocaledTextView mediaTip;
    // 屏幕坐标
    private int[] locationOnScreen = new int[2];

    private int marginStart;
    private int marginEnd;


    public SwitchersLayout(Context context) {
        super(context);
    }

    public SwitchersLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        switchersContainer = findViewById(R.id.switchers_container);
        switcherHost = (HorizontalTableLayout) findViewById(R.id.switcher_host_view);
        brightnessLayout = findViewById(R.id.brightness_layout);
        volumeLayout = findViewById(R.id.volume_layout);
        mediaTip = (LocaledTextView) findViewById(R.id.media_tip);
        marginStart = getResources().getDimensionPixelSize(R.dimen.vivo_upslide_seekbar_margin_start);
        marginEnd = getResources().getDimensionPixelSize(R.dimen.vivo_upslide_seekbar_margin_end);
    }

    public void setSwitchersPositionLeft(boolean left) {
        setLayoutDirection(left ? LAYOUT_DIRECTION_LTR : LAYOUT_DIRECTION_RTL);
        // Example: with start 16 and end 32, left placement gives 16/32; right placement switches
        // to RTL and gives 32/16.
        int marginStart = left ? this.marginStart : this.marginEnd;
        int marginEnd = left ? this.marginEnd : this.marginStart;
        setViewMargins(brightnessLayout, marginStart, 0, marginEnd, 0);
        setViewMargins(volumeLayout, marginStart, 0, marginEnd, 0);
    }

    public void setViewMargins(View view, int start, int top, int end, int bottom) {
        // Views without margin params are left unchanged; top and bottom margins are overwritten,
        // not kept.
        if (view.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
            layoutParams.setMargins(start, top, end, bottom);
            view.requestLayout();
        }
    }

    public boolean canScrollUp() {
        boolean up = switcherHost.getScrollY() > 0;
        UpSlideLog.logInfo("SwitchersLayout", "isSwitchersCanScrollUp: " + up
                + ", scrollY: " + switcherHost.getScrollY());
        return up;
    }

    public boolean canScrollDown() {
        // False whenever the grid's content fits in its height, because isAtBottom then holds at
        // scroll 0.
        return !switcherHost.isAtBottom(switcherHost.getScrollY());
    }

    public boolean isTouchInside(float x, float y) {
        return ViewHitTester.isPointInView(switchersContainer, locationOnScreen, x, y);
    }

    public void updateLocation() {
        switchersContainer.getLocationOnScreen(locationOnScreen);
    }

    public void refreshMediaTip() {
        mediaTip.refreshLocale();
    }
}
