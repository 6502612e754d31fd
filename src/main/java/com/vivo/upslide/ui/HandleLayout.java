/*
 * Layer holding the drag handle and a trash area that appears as a recents icon is dragged down.
 * After inflation it wires handle clicks to a Host and sets the icon's rotation. updateArrowIcon
 * picks the arrow image and margins from the gesture type and navigation settings.
 * updateTrashState fades the handle out and the trash in as the drag offset grows. The trash views
 * come from a ViewStub, inflated only on the first downward drag.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.recents.icon_recents.IconRecentsDummyView;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * 拖动条图层，包括拖动条和清除区域.
 */
public class HandleLayout extends FrameLayout {

    public interface Host {
        /**
         * Receives clicks on the drag container; with no host set, clicks are ignored.
         */
        void onDragClick(View dragView);
    }

    private Context context;
    private Host host;
    private View dragContainer;
    private ImageView dragIcon;
    private int sideMargin;
    private View trashContainer;
    private View trashIcon;
    private int minHandleSize;
    private int arrowMarginSmall;
    /**
     * Drag distance at which the dragged icon reaches its smallest scale in updateTrashState.
     */
    private int animDistance;

    public HandleLayout(@NonNull Context context) {
        this(context, null);
    }

    public HandleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.animDistance = getResources().getDimensionPixelSize(R.dimen
                .vivo_upslide_recent_view_anim_distance_up_full);

        float density = getResources().getDisplayMetrics().density;
        // 9 dp and 10 dp converted to pixels for the arrow margins.
        this.arrowMarginSmall = (int) (9 * density);
        this.sideMargin = (int) (10 * density);
        minHandleSize = getResources().getDimensionPixelSize(R.dimen.vivo_upslide_handle_min_size);
    }

    public void setHost(Host host) {
        this.host = host;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dragContainer = findViewById(R.id.drag_container);
        // The icon is looked up inside the container, so the layout must hold both ids or later
        // calls fail on null.
        dragIcon = dragContainer.findViewById(R.id.drag_icon);
        dragContainer.setOnClickListener(v -> {
            if (host != null) {
                host.onDragClick(v);
            }
        });
        // Keeps force dark from recoloring the handle.
        dragIcon.setForceDarkAllowed(false);
        dragContainer.setForceDarkAllowed(false);
        updateRotation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        UpSlideLog.logInfo("HandleLayout", "onSizeChanged >> " + w);
        // INVISIBLE rather than GONE keeps the icon's space in the layout while the handle is
        // narrower than the minimum.
        if (w < minHandleSize) {
            dragIcon.setVisibility(View.INVISIBLE);
        } else {
            dragIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dragContainer != null) { // 过早调用会崩溃，例如初始化时
            dragContainer.requestLayout();
            dragContainer.invalidate();
        }
    }

    /**
     * 修改拖动条的展示图标，根据gestureType 进行区分
     */
    public void updateArrowIcon(int gestureType) {
        updateRotation();
        // The icon's parent must be a LinearLayout for this cast to hold.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dragIcon.getLayoutParams();
        switch (gestureType) {
            case 1:
                if (NavigationConfiguration.getInstance(context).isGestureNavCustom()) {
                    dragIcon.setImageResource(R.drawable.vivo_upslide_arrow_down);
                    if (lp != null) {
                        lp.setMargins(0, 0, 0, 0);
                    }
                } else {
                    dragIcon.setImageResource(R.drawable.vivo_upslide_arrow_right);
                    if (lp != null) {
                        lp.setMargins(sideMargin, 0, 0, 0);
                    }
                }
                break;
            case 0:
            case 2:
                dragIcon.setImageResource(R.drawable.vivo_upslide_arrow_down);
                if (lp != null) {
                    lp.setMargins(0, arrowMarginSmall, 0, 0);
                }
                break;
            case 3:
                if (NavigationConfiguration.getInstance(context).isGestureNavCustom()) {
                    dragIcon.setImageResource(R.drawable.vivo_upslide_arrow_down);
                    if (lp != null) {
                        lp.setMargins(0, 0, 0, 0);
                    }
                } else if (NavigationConfiguration.getInstance(context).isRightArrowPreferred()) {
                    dragIcon.setImageResource(R.drawable.vivo_upslide_arrow_right);
                    if (lp != null) {
                        lp.setMargins(sideMargin, 0, 0, 0);
                    }
                } else {
                    dragIcon.setImageResource(R.drawable.vivo_upslide_arrow_left);
                    if (lp != null) {
                        lp.setMargins(0, 0, sideMargin, 0);
                    }
                }
                break;
        }
        // Reapplying the params makes the new margins take effect in the next layout.
        dragIcon.setLayoutParams(lp);
    }

    /**
     * 移到底下时的状态
     */
    public void updateTrashState(IconRecentsDummyView dummyView, float towhere, boolean animNeedStay) {
        // The dragged view's height sets the thresholds: the handle fades over a quarter of it and
        // the trash over half.
        final int height = dummyView.getMeasuredHeight();
        if (towhere < -0) { // 往底部去
            if (trashContainer == null) {
                // A ViewStub can inflate only once, so the inflated container and icon are kept
                // for later calls.
                trashContainer = ((ViewStub) findViewById(R.id.trash_container)).inflate();
                trashIcon = trashContainer.findViewById(R.id.trash_icon);
            }
            if (!animNeedStay) {
                // Example: animDistance 200 and towhere -100 give a ratio of 0.5 and a scale of
                // 0.88; the ratio is clamped to 1, so the scale never goes below 0.76.
                dummyView.setBitmapScale(1 - 0.24f * Math.max(Math.min(Math.abs(towhere) /
                        animDistance, 1f), 0f));
            }
            float toY = Math.abs(towhere);
            float trashCollapseDiff = height * 0.25f;
            // Example: height 200 gives a threshold of 50; at toY 25 the handle alpha is 0.5, and
            // past 50 the handle is hidden and the trash icon shown.
            if (toY <= trashCollapseDiff) {
                dragContainer.setVisibility(View.VISIBLE);
                float alpha = 1 - (toY / trashCollapseDiff);
                dragContainer.setAlpha(Math.min(1f, alpha));
                trashIcon.setVisibility(View.GONE);
            } else {
                dragContainer.setVisibility(View.GONE);
                trashIcon.setVisibility(View.VISIBLE);
            }
            // Example: height 200 gives trash alpha 0.5 at toY 50 and 1 from toY 100 on.
            float alpha = toY / (height * 0.5f);
            alpha = Math.min(Math.max(0, alpha), 1);
            trashContainer.setVisibility(View.VISIBLE);
            trashContainer.setAlpha(alpha);
        } else { // 从底部弹出来.
            // The trash may not have been inflated yet if no downward drag has happened.
            if (trashContainer != null) {
                trashContainer.setVisibility(View.GONE);
            }
            // With animNeedStay the current scale is kept; otherwise the full size is restored.
            if (!animNeedStay) {
                dummyView.setBitmapScale(1f);
            }
            dragContainer.setAlpha(1f);
            dragContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * 根据是否为手势导航旋转拖动条图标.
     */
    public void updateRotation() {
        // Before inflation the icon is null and this does nothing.
        if (dragIcon != null) {
            if (SideSlideController.getInstance(context).isGestureNavigation()) {
                // Under gesture navigation the icon is turned upside down.
                dragIcon.setRotation(180f);
            } else {
                dragIcon.setRotation(0f);
            }
        }
    }

}
