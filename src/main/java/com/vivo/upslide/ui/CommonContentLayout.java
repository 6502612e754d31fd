/*
 * Recents content container that wraps an icon-recents area and a switchers panel. After inflation
 * it caches the child views. updateLocationOnScreen records the icon area's screen position, so
 * isInIconRecents can hit-test raw screen points; the other methods forward to SwitchersLayout or
 * the scroll view. All methods use the inflated children, so they must not be called before
 * inflation, and hit tests assume a location update has run.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.recents.icon_recents.IconRecentsScrollView;
import com.vivo.upslide.utils.ViewHitTester;

/**
 * 最近任务内容的通用部分.
 */
public class CommonContentLayout extends LinearLayout {
    private Context context;
    private View iconRecentsLayout;
    private IconRecentsScrollView iconRecentsScrollView;
    private SwitchersLayout switchers;

    private int iconPaddingPx;
    /**
     * Reused buffer for the icon area's screen position; it stays at 0,0 until
     * updateLocationOnScreen runs.
     */
    private int[] location = new int[2];

    public CommonContentLayout(@NonNull Context context) {
        this(context, null);
    }

    public CommonContentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 5 dp in pixels; at density 3 this is 15 px of side padding.
        iconPaddingPx = (int) (5 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconRecentsLayout = findViewById(R.id.icon_recents_layout);
        iconRecentsScrollView = findViewById(R.id.icon_recents_scroll_view);
        switchers = findViewById(R.id.switchers_root);
    }

    public void updateLocationOnScreen() {
        // Must be called before the hit tests whenever the layout moves, since both use cached
        // positions.
        iconRecentsLayout.getLocationOnScreen(location);
        switchers.updateLocation();
    }

    public boolean isInIconRecents(float x, float y) {
        return ViewHitTester.isPointInView(iconRecentsLayout, location, x, y);
    }

    public boolean isInSwitchers(float x, float y) {
        return switchers.isTouchInside(x, y);
    }

    /**
     * Reports a touched switcher when the switchers panel can still scroll up.
     */
    public boolean hasTouchedSwitcher() {
        return switchers.canScrollUp();
    }

    /**
     * Reports the switcher as released once the panel can no longer scroll down.
     */
    public boolean hasReleasedSwitcher() {
        return !switchers.canScrollDown();
    }

    public void updatePadding(int position) {
        // Positions 0 and 2 remove the side padding, 1 and 3 add iconPaddingPx on both sides, and
        // any other value leaves the padding unchanged.
        switch (position) {
            case 0:
            case 2:
                iconRecentsScrollView.setPadding(0, 0, 0, 0);
                break;
            case 1:
            case 3:
                iconRecentsScrollView.setPadding(iconPaddingPx, 0, iconPaddingPx, 0);
                break;
        }
    }

    public void resetSwitchers() {
        switchers.refreshMediaTip();
    }

    public void setSwitchersPositionLeft(boolean isLeftOrBottom) {
        switchers.setSwitchersPositionLeft(isLeftOrBottom);
    }

    public void setOnIconMovingListener(IconRecentsScrollView.OnIconMovingListener iconMovingListener) {
        iconRecentsScrollView.setOnIconMovingListener(iconMovingListener);
    }
}
