/*
 * Runs a screen for reordering quick-settings switchers by dragging them between a grid of shown
 * items and a scrollable hidden area that keeps a system group and a custom-tile group. onCreate
 * builds the item views from the stored shown and hidden spec lists and from the registered custom
 * tiles. onTouch, attached to the outer container, handles every gesture. A press held for 300 ms
 * starts a drag: a scaled snapshot (dummyView) follows the finger while the real view is moved
 * between areas. A move past the touch slop before that instead forwards the events to the area
 * under the finger. balanceEdgeItems moves an edge item across, flying a second snapshot
 * (animView), when the grid holds 20 children before an insert or 19 during a drag. Each up or
 * cancel ends in restoreDummyView, which saves both orders; custom tiles that cross areas get add
 * or remove lifecycle calls, and taps are sent to the TileController.
 */
package com.vivo.upslide.qs.switcher;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.service.quicksettings.Tile;
import android.text.TextUtils;
import android.util.MutableBoolean;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.vivo.common.BbkTitleView;
import com.vivo.upslide.R;
import com.vivo.upslide.qs.TileController;
import com.vivo.upslide.qs.external.TileComponents;
import com.vivo.upslide.qs.external.TileLifecycleManager;
import com.vivo.upslide.qs.external.TileRegistry;
import com.vivo.upslide.qs.external.TileRegistry.TileInfo;
import com.vivo.upslide.qs.switcher.customtile.DemoSwitcher;
import com.vivo.upslide.ui.HideAreaCustomView;
import com.vivo.upslide.ui.ShownAreaCustomView;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.LinkedList;
import java.util.List;

import vivo.util.VivoThemeUtil;

/**
 * Acts as the container's touch listener, as the style listener registered on the TileController,
 * and as the hidden area's invisible-view listener.
 */
public class SwitcherOrderActivity extends Activity implements View.OnTouchListener,
        BaseSwitcher.OnStyleChangedListener, HideAreaCustomView.InvisibleViewChangedListener {
    private static final String TAG = "SwitcherOrderActivity";
    /**
     * Posted 300 ms after an accepted down; if it is still queued when the finger leaves the slop
     * or lifts, it is removed and no drag begins.
     */
    private static final int MSG_LONG_PRESS = 1;
    private LinearLayout layoutContainer;
    private ShownAreaCustomView shownArea;
    private HideAreaCustomView hiddenArea;
    private ImageView dummyView;
    private ImageView animView;
    private TextView orderLabel;
    /**
     * Point of the last accepted down, in container coordinates; beginDrag and handleClick find
     * their item from this point, not from the current finger position.
     */
    private float downX;
    private float downY;
    /**
     * Position of the previous event, so each move shifts the dummy by the per-event delta;
     * onTouch updates it after every event it handles.
     */
    private float lastX;
    private float lastY;
    /**
     * The real item view being dragged; it stays invisible while the snapshot moves and is
     * reinserted into whichever area the finger is over.
     */
    private View draggedView;
    /**
     * Set by beginDrag and cleared when the gesture resolves; the refill branch of
     * balanceEdgeItems acts only while it is true.
     */
    private boolean itemDragged;
    /**
     * True while draggedView currently sits in the grid and false while it sits in the hidden
     * area; onTouch flips it as the view crosses the grid's right edge.
     */
    private boolean movingItem;
    /**
     * Whether the dragged spec is a system spec; it picks the hidden group the view may join and
     * whether its label is toggled.
     */
    private boolean isSwitcherItem;
    /**
     * Set when the finger leaves the slop before the long press fires; the rest of that gesture is
     * then forwarded to the area instead of dragging an item.
     */
    private boolean draggingShown;
    private boolean draggingHidden;
    /**
     * Remains true only if the finger never left the slop and no drag began, so the following up
     * counts as a tap.
     */
    private boolean clickCandidate;
    private int shownChildCount;
    /**
     * Pixels per second above which a drag move does not reorder; loadDimens replaces the initial
     * 80 with 40 dp in pixels, e.g. 120 at a density of 3.
     */
    private static float velocityThreshold = 80.0f;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int screenMinSize;
    private int unitWidth;
    private int unitHeight;
    private int newBadgeSize;
    private int newMarginLeft;
    private int newMarginTop;
    private int titleBarHeight;
    private int gapH;
    private int gapV;
    private int showAreaMarginLeft;
    /**
     * Key of the secondary tag that holds a custom tile's label; the plain tag holds the spec
     * string.
     */
    private int tagKeyId;
    protected int highlightColor;
    /**
     * isSpecHidden reads it to decide whether an item shows the new badge.
     */
    private NewSwitcherManager orderStore;
    private TileRegistry tileManager;
    private TileController tileController;
    private Drawable hideDrawable;
    /**
     * Built without a looper argument, so it runs on the thread that created the activity;
     * beginDrag therefore runs on the same thread that delivers the touch events.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_LONG_PRESS:
                    SwitcherOrderActivity.this.beginDrag();
                    break;
            }
        }
    };
    /**
     * Finishes the screen when the system asks to close dialogs and the reason extra equals
     * "homekey".
     */
    BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction())) {
                String str = "homekey";
                if (str.equals(intent.getStringExtra("reason"))) {
                    SwitcherOrderActivity.this.finish();
                }
            }
        }
    };

    /**
     * Origin of the current drag, stored as the dummy's tag by showDragBitmap: whether the drag
     * started in the grid, whether the spec is a system spec, and its index in that area. A hidden
     * item found in the group that does not match its spec gets index -1. dispatchTileChange
     * compares the drop side with shown.
     */
    private static final class SwitcherTag {
        public boolean shown;
        public boolean system;
        public int index;

        public SwitcherTag(boolean z, boolean z2, int i) {
            this.shown = z;
            this.system = z2;
            this.index = i;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_switcher_order);
        touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        tileManager = TileRegistry.getInstance(getApplicationContext());
        tagKeyId = R.id.app_name_key;
        highlightColor = getResources().getColor(R.color.color_internet_center_light);
        tileController = SwitcherHelper.getMonitor();
        orderStore = NewSwitcherManager.getInstance(getApplicationContext());
        // The style listener is registered before any item view exists; onStyleChanged copes with
        // missing items by logging and returning.
        registerTileListener();
        bindViews();
        setupListeners();
        setupTitleBar();
        setupLayoutTransition();
        // Dimensions must be loaded before loadSwitchers, because createSwitcherItem and addItemAt
        // size every item from unitWidth, unitHeight and the gaps.
        loadDimens();
        loadSwitchers();
        // Posted so it runs after the first layout pass: bindOrderLabel places the label from the
        // grid's right and bottom edges, which are zero before layout. The hidden area's animated
        // flag is also set only after the initial population.
        hiddenArea.post(new Runnable() {
            @Override
            public void run() {
                hiddenArea.setAnimated(true);
                bindOrderLabel();
            }
        });
        // Registered here and unregistered in onDestroy, so it covers the activity's whole
        // lifetime.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(homeKeyReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        syncTileListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (tileController != null) {
            tileController.stopListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
        unregisterTileListener();
        longPressHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The tracker is created on the first event of a gesture and recycled on up or cancel, so each
     * gesture samples velocity from scratch.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * A point counts as over the hidden side only by x: anything right of the grid's right edge,
     * whatever its y.
     */
    private boolean isRightOfShownArea(float f) {
        return f > ((float) shownArea.getRight());
    }

    /**
     * Turns the current move into a down for the area, so the area sees a forwarded scroll begin
     * there; the copy is recycled and the original event is not changed.
     */
    private void sendDownToShownArea(MotionEvent motionEvent) {
        MotionEvent obtain = MotionEvent.obtain(motionEvent);
        obtain.setAction(0);
        dispatchToShownArea(obtain);
        obtain.recycle();
    }

    /**
     * Shifts the event in place into the area's coordinates, which changes the caller's event;
     * onTouch reads x and y before any dispatch for this reason.
     */
    private void dispatchToShownArea(MotionEvent motionEvent) {
        motionEvent.offsetLocation((float) (-shownArea.getLeft()), (float) (-shownArea.getTop()));
        shownArea.onTouchEvent(motionEvent);
    }

    private void sendDownToHiddenArea(MotionEvent motionEvent) {
        MotionEvent obtain = MotionEvent.obtain(motionEvent);
        obtain.setAction(0);
        dispatchToHiddenArea(obtain);
        obtain.recycle();
    }

    private void dispatchToHiddenArea(MotionEvent motionEvent) {
        motionEvent.offsetLocation((float) (-hiddenArea.getLeft()), (float) (-hiddenArea.getTop()));
        hiddenArea.onTouchEvent(motionEvent);
    }

    /**
     * Starts an item drag at the recorded down point: it takes the item from the grid by slot
     * index, or from the hidden area together with its group. It clears the item's new badge,
     * snapshots it into the dummy and makes the original invisible, so the original keeps its
     * layout slot.
     */
    private void beginDrag() {
        if (isInsideShownArea((int) downX, (int) downY)) {
            movingItem = true;
            int indexAtPoint = indexAtPoint((int) downX, (int) downY);
            if (indexAtPoint < 0 || indexAtPoint >= shownArea.getChildCount()) {
                return;
            }
            draggedView = shownArea.getChildAt(indexAtPoint);
            showDragBitmap(dummyView, draggedView, true);
        } else if (isInsideHiddenArea((int) downX, (int) downY)) {
            movingItem = false;
            // findViewAt reports through this flag whether the hit item belongs to the system
            // group (true) or to the custom group.
            MutableBoolean mutableBoolean = new MutableBoolean(true);
            int findViewAt = hiddenArea.findViewAt((int) (downX - ((float) hiddenArea.getLeft())),
                    (int) (downY - ((float) hiddenArea.getTop())), mutableBoolean);
            if (findViewAt < 0) {
                return;
            }
            draggedView = hiddenArea.getViewAt(mutableBoolean.value, findViewAt);
            ((ImageView) draggedView.findViewById(R.id.switcher_new)).setVisibility(View.GONE);
            String str = (String) draggedView.getTag();
            persistSpec(str);
            showDragBitmap(dummyView, draggedView, false);
        }
        draggedView.setVisibility(4);
        // The plain tag holds the spec, so the spec alone decides the system or custom path for
        // the rest of the drag.
        isSwitcherItem = BaseSwitcher.isSystemSpec((String) draggedView.getTag());
        hiddenArea.setAnimated(true);
        hiddenArea.setNoAnimationView(draggedView);
        itemDragged = true;
        // A long press rules out a tap, so the coming up will not call handleClick.
        clickCandidate = false;
    }

    /**
     * Ends the visual side of a gesture. The order is saved first, so every up or cancel writes
     * both lists. The real item is then shown again, after 150 ms when z is true, and the dummy is
     * hidden and its translation reset.
     */
    private void restoreDummyView(boolean z) {
        saveOrder();
        if (draggedView != null) {
            if (z) {
                draggedView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        draggedView.setVisibility(0);
                    }
                }, 150);
            } else {
                draggedView.setVisibility(0);
            }
        }
        dummyView.setVisibility(4);
        dummyView.setTranslationX(0.0f);
        dummyView.setTranslationY(0.0f);
    }

    /**
     * Copies the view's drawing cache into imageView and places it over the view. The offset is
     * the area's origin, minus that area's scroll (horizontal for the grid, vertical for the
     * hidden area), plus the view's own offset, plus layoutContainer's top. For example, a grid
     * left of 40 with no scroll and a view left of 220 give translationX 260. If the cache is null
     * nothing is shown and the tag is left as it was.
     */
    private void showDragBitmap(ImageView imageView, View view, boolean z) {
        view.setDrawingCacheEnabled(true);
        Bitmap drawingCache = view.getDrawingCache();
        if (drawingCache != null) {
            // The cache is copied before it is disabled, because disabling the drawing cache
            // destroys the cached bitmap.
            drawingCache = Bitmap.createBitmap(drawingCache);
            view.setDrawingCacheEnabled(false);
            if (drawingCache != null) {
                imageView.setImageBitmap(drawingCache);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.width = drawingCache.getWidth();
                layoutParams.height = drawingCache.getHeight();
                float left;
                float top;
                if (z) {
                    left = (float) (shownArea.getLeft() - shownArea.getScrollX());
                    top = (float) shownArea.getTop();
                } else {
                    left = (float) hiddenArea.getLeft();
                    top = (float) (hiddenArea.getTop() - hiddenArea.getScrollY());
                }
                imageView.setTranslationX(left + ((float) view.getLeft()));
                imageView.setTranslationY((top + ((float) view.getTop())) + ((float) layoutContainer.getTop()));
                imageView.setLayoutParams(layoutParams);
                imageView.setVisibility(0);
                // Only the dummy gets the 1.2 lift and the origin tag; animView uses the same
                // placement as the starting point of its fly-over animations.
                if (imageView == dummyView) {
                    imageView.setScaleY(1.2f);
                    imageView.setScaleX(1.2f);
                    boolean isSystemSpec = BaseSwitcher.isSystemSpec((String) view.getTag());
                    int i;
                    if (z) {
                        imageView.setTag(new SwitcherTag(true, isSystemSpec, shownArea.indexOfChild(view)));
                        return;
                    }
                    MutableBoolean mutableBoolean = new MutableBoolean(true);
                    i = hiddenArea.findViewIndex(view, mutableBoolean);
                    if (mutableBoolean.value != isSystemSpec) {
                        i = -1;
                    }
                    imageView.setTag(new SwitcherTag(false, isSystemSpec, i));
                }
            }
        }
    }

    /**
     * Hit test in container coordinates; a down outside both rectangles is ignored by onTouch.
     */
    private boolean isInsideAreas(int i, int i2) {
        return isInsideShownArea(i, i2) || isInsideHiddenArea(i, i2);
    }

    private boolean isInsideShownArea(int i, int i2) {
        return new Rect(shownArea.getLeft(), shownArea.getTop(), shownArea.getRight(), shownArea.getBottom())
                .contains(i, i2);
    }

    private boolean isInsideHiddenArea(int i, int i2) {
        return new Rect(hiddenArea.getLeft(), hiddenArea.getTop(), hiddenArea.getRight(), hiddenArea.getBottom())
                .contains(i, i2);
    }

    /**
     * Maps a container point to a grid slot by dividing by the cell pitch, unit size plus gap, so
     * a gap counts as part of the cell before it. With unitWidth 100, gapH 10, unitHeight 120,
     * gapV 20 and 4 columns, the offset (230, 150) gives 230/110 = 2 and 150/140 = 1, so slot 2 +
     * 1*4 = 6. Points left of or above the grid give -1; slots past the end are clamped to the
     * child count, the append position.
     */
    private int indexAtPoint(int i, int i2) {
        int i3;
        int left = i - shownArea.getLeft();
        int top = i2 - shownArea.getTop();
        if (left < 0 || top < 0) {
            i3 = -1;
        } else {
            i3 = (left / (unitWidth + gapH)) + ((top / (unitHeight + gapV)) * shownArea.getColumnCount());
            if (i3 > shownArea.getChildCount()) {
                i3 = shownArea.getChildCount();
            }
        }
        return i3;
    }

    private void bindViews() {
        layoutContainer = (LinearLayout) findViewById(R.id.ll_main_layout);
        shownArea = (ShownAreaCustomView) findViewById(R.id.gl_shown_area);
        hiddenArea = (HideAreaCustomView) findViewById(R.id.hide_area);
        orderLabel = (TextView) findViewById(R.id.tv_order);
        dummyView = (ImageView) findViewById(R.id.iv_dummy_view);
        animView = (ImageView) findViewById(R.id.iv_anim_view);
        hideDrawable = getDrawable(R.drawable.vivo_upslide_switcher_order_hide);
    }

    private void setupListeners() {
        layoutContainer.setOnTouchListener(this);
        hiddenArea.setInvisibleViewChangedListener(this);
    }

    /**
     * The right button only finishes the screen; the order has already been saved at the end of
     * each gesture.
     */
    private void setupTitleBar() {
        BbkTitleView bbkTitleView = (BbkTitleView) findViewById(R.id.bbk_title_view);
        bbkTitleView.setCenterText(getResources().getString(R.string.vivo_switcher_order_title));
        bbkTitleView.initRightButton(getResources().getString(R.string.vivo_upslide_done),
                BbkTitleView.TITLE_BTN_BACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        bbkTitleView.showRightButton();
        bbkTitleView.setRightButtonEnable(true);
    }

    /**
     * The animators for change-appearing (0), appearing (2) and disappearing (3) are removed. Only
     * the change-disappearing slide (1) remains, with no start delay: neighbours close the gap
     * over 300 ms when an item leaves the grid, while inserted items and the items they push along
     * move at once.
     */
    private void setupLayoutTransition() {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(300);
        layoutTransition.setStartDelay(1, 0);
        layoutTransition.setAnimator(3, null);
        layoutTransition.setAnimator(2, null);
        layoutTransition.setAnimator(0, null);
        shownArea.setLayoutTransition(layoutTransition);
    }

    private void loadDimens() {
        Resources resources = getResources();
        unitWidth = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_unit_width);
        unitHeight = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_unit_height);
        newBadgeSize = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_new_size);
        newMarginLeft = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_new_marginleft);
        newMarginTop = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_new_margintop);
        screenMinSize = Math.min(DimenUtils.getInstance(getApplicationContext()).getDisplayWidth(),
                DimenUtils.getInstance(getApplicationContext()).getDisplayHeight());
        resources.getDimensionPixelOffset(R.dimen.switcher_order_show_area_height);
        gapH = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_between_show_unit_H);
        gapV = resources.getDimensionPixelSize(R.dimen.vivo_upslide_switcher_between_show_unit_V);
        // Unit 1 is dip, so the threshold becomes 40 dp in pixels whatever the screen density.
        velocityThreshold = TypedValue.applyDimension(1, 40.0f, resources.getDisplayMetrics());
        titleBarHeight = resources.getDimensionPixelSize(R.dimen.vivo_title_bar_height);
        showAreaMarginLeft = resources.getDimensionPixelSize(R.dimen.vivo_switcher_order_show_area_margin_left);
    }

    /**
     * Builds every item once: shown specs in their stored order, then hidden system specs, then
     * hidden custom specs, then registered custom tiles that appear in neither list. A system spec
     * resolves through SwitcherHelper and a custom spec through the tile registry. A spec that
     * resolves to nothing is logged and skipped, so it drops out of the stored order at the next
     * saveOrder.
     */
    private void loadSwitchers() {
        SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(getApplicationContext());
        List<String> showedSwitchers = orderManager.getShowedSwitchers();
        for (String str : showedSwitchers) {
            View createSwitcherItem;
            if (BaseSwitcher.isSystemSpec(str)) {
                BaseSwitcher switcher = SwitcherHelper.getSwitcher(str);
                if (switcher == null) {
                    UpSlideLog.logDebug(TAG, "SHOWED: Cannot find the switcher for " + str);
                    continue;
                }
                createSwitcherItem = createSwitcherItem(switcher, null, null, null, false, false);
            } else {
                TileInfo tileInfo = tileManager.getTileInfo(str);
                if (tileInfo == null) {
                    UpSlideLog.logDebug(TAG, "SHOWED: Cannot find the TileInfo for " + str);
                    continue;
                }
                // A custom tile gets a DemoSwitcher styled from its TileInfo. Its text and top
                // drawable are passed explicitly, and the TileInfo label becomes the secondary
                // tag.
                BaseSwitcher demoSwitcher = new DemoSwitcher(getApplicationContext(), R.string.app_name, str);
                ((DemoSwitcher) demoSwitcher).applyStyle(tileInfo);
                createSwitcherItem = createSwitcherItem(demoSwitcher, demoSwitcher.getTextView().getText(),
                        tileInfo.label, demoSwitcher.getTextView().getCompoundDrawables()[1], false, false);
            }
            // addItemView runs the overflow check first. If the stored list is longer than the
            // grid allows, each time the count has reached 20 the current last item is pushed to
            // the top of the hidden area before the next one is appended.
            addItemView(createSwitcherItem, -1);
        }
        List<String> hiddenSwitchers = orderManager.getHiddenSwitchers();
        // System switchers first, then custom tiles
        for (String str2 : hiddenSwitchers) {
            boolean isSpecHidden = isSpecHidden(str2);
            if (BaseSwitcher.isSystemSpec(str2)) {
                BaseSwitcher switcher2 = SwitcherHelper.getSwitcher(str2);
                if (switcher2 == null) {
                    UpSlideLog.logDebug(TAG, "HIDDEN: Cannot find the switcher for " + str2);
                    continue;
                }
                // Inserting at the group's current size keeps the stored order. The refill branch
                // of balanceEdgeItems does nothing during loading because itemDragged is false.
                // isSpecHidden decides the badge.
                moveItemToArea(createSwitcherItem(switcher2, null, null, null, false, isSpecHidden),
                        hiddenArea.getSystemViewAmount(), true);
            }
        }
        for (String str3 : hiddenSwitchers) {
            if (!BaseSwitcher.isSystemSpec(str3)) {
                TileInfo tileInfo = tileManager.getTileInfo(str3);
                if (tileInfo == null) {
                    UpSlideLog.logDebug(TAG, "HIDDEN: Cannot find the TileInfo for " + str3);
                    continue;
                }
                BaseSwitcher demoSwitcher2 = new DemoSwitcher(getApplicationContext(), R.string.app_name, str3);
                ((DemoSwitcher) demoSwitcher2).applyStyle(tileInfo);
                // Hidden custom items are built with their label under the square (z true) and
                // without a badge.
                moveItemToArea(createSwitcherItem(demoSwitcher2, demoSwitcher2.getTextView().getText(),
                        tileInfo.label, demoSwitcher2.getTextView().getCompoundDrawables()[1], true, false),
                        hiddenArea.getCustomViewAmount(), false);
            }
        }
        // Custom tiles that are in neither list go to the hidden area
        for (TileInfo tileInfo : tileManager.getTileInfos()) {
            // Tiles missing from both lists join the end of the custom group, so saving afterwards
            // adds them to the hidden list.
            if (!showedSwitchers.contains(tileInfo.spec) && !hiddenSwitchers.contains(tileInfo.spec)) {
                BaseSwitcher demoSwitcher3 = new DemoSwitcher(getApplicationContext(), R.string.app_name,
                        tileInfo.spec);
                ((DemoSwitcher) demoSwitcher3).applyStyle(tileInfo);
                moveItemToArea(createSwitcherItem(demoSwitcher3, demoSwitcher3.getTextView().getText(),
                        tileInfo.label, demoSwitcher3.getTextView().getCompoundDrawables()[1], true, false),
                        hiddenArea.getCustomViewAmount(), false);
            }
        }
    }

    /**
     * Grid insert with the overflow check turned on.
     */
    private void addItemView(View view, int i) {
        addItemAt(view, i, true);
    }

    /**
     * An index at or past the end becomes -1, which appends. z turns on the overflow check; the
     * refill path passes false, so an item moved into the grid cannot push another one out in the
     * same step. Every insert also hides the new badge and removes the spec from the new list.
     */
    private void addItemAt(View view, int i, boolean z) {
        if (view != null) {
            if (i >= shownArea.getChildCount()) {
                i = -1;
            }
            if (z) {
                balanceEdgeItems(true, true);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(unitWidth, unitHeight);
            GridLayout.LayoutParams layoutParams2 = new GridLayout.LayoutParams(layoutParams);
            // Right margin gapH and half of gapV above and below give the cell pitch, unit plus
            // gap, that indexAtPoint divides by.
            layoutParams2.rightMargin = gapH;
            layoutParams2.leftMargin = 0;
            layoutParams2.topMargin = gapV / 2;
            layoutParams2.bottomMargin = gapV / 2;
            view.setLayoutParams(layoutParams2);
            ((ImageView) view.findViewById(R.id.switcher_new)).setVisibility(View.GONE);
            String str = (String) view.getTag();
            persistSpec(str);
            shownArea.addView(view, i);
        }
    }

    /**
     * Hidden-area insert with the refill check turned on.
     */
    private void moveItemToArea(View view, int i, boolean z) {
        moveItem(view, i, z, true);
    }

    /**
     * Puts the view into the system group (z true) or the custom group at index i. The label is
     * added for custom items and removed for system ones. With z2 the refill check runs before the
     * insert, so it sees the grid count after the caller has already removed the view.
     */
    private void moveItem(View view, int i, boolean z, boolean z2) {
        toggleItemLabel(view, !z);
        if (z2) {
            balanceEdgeItems(false, true);
        }
        if (z) {
            hiddenArea.addSystemView(view, i);
        } else {
            hiddenArea.addCustomView(view, i);
        }
    }

    /**
     * z selects the direction. True is the check before an insert into the grid: a full grid of 20
     * sends its last item to the top of its hidden group. False is the check before an insert into
     * the hidden area: a grid left with 19 during a drag takes the first hidden item.
     */
    private void balanceEdgeItems(boolean z, boolean z2) {
        if (z) {
            // Shown area overflowed: move its last item to the top of the hidden area
            if (shownArea.getChildCount() == 20) {
                final View childAt = shownArea.getChildAt(shownArea.getChildCount() - 1);
                shownArea.removeView(childAt);
                childAt.setVisibility(4);
                hiddenArea.setNoAnimationView(childAt);
                boolean isSystemSpec = BaseSwitcher.isSystemSpec((String) childAt.getTag());
                // z2 false here, so this move does not set off the refill branch in turn.
                moveItem(childAt, 0, isSystemSpec, false);
                // A system item lands at the top of a group that may be scrolled out of view, so
                // the list is scrolled up and a snapshot flies from the item's grid cell to just
                // right of the grid. For example, grid right 700, gapH 20 and margin 30 give x 700
                // + 10 + 30 = 740. A custom item simply reappears after 400 ms.
                if (isSystemSpec) {
                    hiddenArea.scrollToTop();
                    showDragBitmap(animView, childAt, true);
                    float right = (float) ((shownArea.getRight() + (gapH / 2)) + showAreaMarginLeft);
                    float top = (float) ((layoutContainer.getTop() + (gapV / 2)) + (showAreaMarginLeft / 2));
                    animView.setVisibility(0);
                    animView.animate().translationX(right).translationY(top).setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    animView.setVisibility(4);
                                    childAt.setVisibility(0);
                                }
                            }).start();
                    return;
                }
                hiddenArea.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        childAt.setVisibility(0);
                    }
                }, 400);
            }
        } else if (shownArea.getChildCount() == 19 && hiddenArea.getChildCount() > 0 && itemDragged) {
            // Shown area lost an item while dragging: refill it with the first hidden item
            boolean z4 = hiddenArea.getSystemViewAmount() > 0;
            final View viewAt = hiddenArea.getViewAt(z4, 0);
            if (z4) {
                hiddenArea.removeSystemViewAt(0);
            } else {
                hiddenArea.removeCustomViewAt(0);
            }
            viewAt.setVisibility(4);
            // Appended with the overflow check off, since the grid has a free slot.
            addItemAt(viewAt, -1, false);
            // With the hidden area scrolled, the item is made visible at once and no snapshot
            // flies.
            if (hiddenArea.getScrollY() > 0) {
                viewAt.setVisibility(0);
                return;
            }
            showDragBitmap(animView, viewAt, false);
            // Flight target in container terms: one cell plus one and a half gaps plus the margin
            // across, and one row up from the grid bottom. For example, unitWidth 100, gapH 20 and
            // margin 40 give x 100 + 30 + 40 = 170.
            float left = (float) ((unitWidth + ((gapH / 2) * 3)) + showAreaMarginLeft);
            float top2 = (float) ((((shownArea.getBottom() - unitHeight) - (gapV / 2)) + layoutContainer.getTop())
                    - (showAreaMarginLeft / 4));
            animView.setVisibility(0);
            animView.animate().translationX(left).translationY(top2).setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animView.setVisibility(4);
                            viewAt.setVisibility(0);
                        }
                    }).start();
        }
    }

    /**
     * Completes a drag whose gesture ends with 19 items in the grid. If the dragged view is not a
     * direct child of the hidden area, it only restores the dummy. Otherwise the view goes to the
     * end of the grid and the dummy shrinks to scale 1 while flying to the cell at column 3, row
     * 3. For example, grid left 40, unitWidth 100 and gapH 20 give x 40 + 360 + 10 = 410.
     */
    private void finishDrag() {
        if (shownArea.getChildCount() != 19 || hiddenArea.indexOfChild(draggedView) == -1) {
            restoreDummyView(false);
        } else {
            hiddenArea.removeView(draggedView);
            addItemView(draggedView, -1);
            shownArea.removeView(draggedView);
            addItemView(draggedView, -1);
            dummyView.animate()
                    .translationX((float) ((shownArea.getLeft() + ((unitWidth + gapH) * 3)) + (gapH / 2)))
                    .translationY((float) ((shownArea.getTop() + ((unitHeight + gapV) * 3)) + (gapV / 2)))
                    .scaleX(1.0f).scaleY(1.0f).setDuration(300).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // When it lands, dispatchTileChange is told the drop is not on the
                            // hidden side, so only a custom tile that started hidden gets its add
                            // callbacks; restoring then saves the order.
                            if (itemDragged) {
                                dispatchTileChange(false);
                            }
                            SwitcherOrderActivity.this.restoreDummyView(false);
                        }
                    }).start();
        }
    }

    /**
     * Sets up orderLabel as an order item drawn at 40% opacity and disabled, the size of one cell.
     * It uses the order switcher's title and icon when SwitcherHelper returns one, and the bundled
     * order string and drawable otherwise.
     */
    private void bindOrderLabel() {
        Drawable drawable;
        BaseSwitcher orderSwitcher = SwitcherHelper.getOrderSwitcher();
        orderLabel.setGravity(17);
        orderLabel.setPadding(0, 15, 0, 0);
        orderLabel.setSingleLine(true);
        orderLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) orderLabel.getLayoutParams();
        layoutParams.width = unitWidth;
        layoutParams.height = unitHeight;
        orderLabel.setLayoutParams(layoutParams);
        orderLabel.setTextColor(
                VivoThemeUtil.getColor(this, android.R.attr.textColorTertiary));
        orderLabel.setTextSize(1, 11.0f);
        if (orderSwitcher == null) {
            orderLabel.setText(R.string.vivo_switcher_order);
            drawable = getApplicationContext().getDrawable(R.drawable.vivo_upslide_switcher_order);
        } else {
            orderLabel.setText(orderSwitcher.getTitleRes());
            drawable = orderSwitcher.getIcon();
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            orderLabel.setCompoundDrawables(null, drawable, null, null);
        }
        // Placed by translation at the grid's bottom-right cell from its laid-out edges, which is
        // why this runs from the post in onCreate.
        orderLabel.setTranslationX((float) (shownArea.getRight() - unitWidth));
        orderLabel.setTranslationY((float) (((shownArea.getBottom() - unitHeight) + layoutContainer.getTop())
                - showAreaMarginLeft));
        orderLabel.setAlpha(0.4f);
        orderLabel.setEnabled(false);
        orderLabel.setForceDarkAllowed(false);
    }

    /**
     * Inflates one editable item: a centred title of up to two lines with its icon on top, an
     * invisible Lottie view for click animations, and a new badge. charSequence overrides the
     * title and drawable the icon. charSequence2 is the custom label, stored under tagKeyId and
     * drawn below the item only when z is true. z2 keeps the badge visible. The spec becomes the
     * plain tag, which every lookup and saveOrder read.
     */
    private View createSwitcherItem(BaseSwitcher baseSwitcher, CharSequence charSequence, CharSequence charSequence2,
            Drawable drawable, boolean z, boolean z2) {
        FrameLayout inflate = (FrameLayout) LayoutInflater.from(this)
                .inflate(R.layout.vivo_upslide_switcher_edit_item, null);
        TextView textView = (TextView) inflate.findViewById(R.id.switcher);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) inflate.findViewById(R.id.animation_view);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.switcher_new);
        textView.setTextDirection(2);
        textView.setGravity(17);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(2);
        textView.setForceDarkAllowed(false);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.height = unitHeight;
        layoutParams.width = unitWidth;
        textView.setPadding(0, 15, 0, 0);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(baseSwitcher.textColor);
        if (charSequence == null) {
            textView.setText(baseSwitcher.getTitleRes());
        } else {
            textView.setText(charSequence);
        }
        // Text is 11 dp in a Chinese locale and 10 dp otherwise.
        if (DeviceUtils.isChineseLocale()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        }
        if (drawable == null) {
            drawable = baseSwitcher.getIcon();
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            textView.setCompoundDrawables(null, drawable, null, null);
        }
        lottieAnimationView.setVisibility(4);
        lottieAnimationView.setForceDarkAllowed(false);
        ViewGroup.LayoutParams layoutParams2 = lottieAnimationView.getLayoutParams();
        lottieAnimationView.setPadding(0, 15, 0, 0);
        int compoundDrawablePadding = textView.getCompoundDrawablePadding();
        // Falls back to 8 px when the layout sets no drawable padding.
        if (compoundDrawablePadding == 0) {
            compoundDrawablePadding = 8;
        }
        Paint paint = new Paint();
        paint.setTextSize(11.0f * getResources().getDisplayMetrics().density);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Animation fills the item height left over by the text line and paddings
        compoundDrawablePadding = ((unitHeight - compoundDrawablePadding) - ((int) (fontMetrics.descent - fontMetrics.ascent))) - 15;
        layoutParams2.width = compoundDrawablePadding;
        layoutParams2.height = compoundDrawablePadding;
        lottieAnimationView.setLayoutParams(layoutParams2);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        // The badge's top margin includes the same 15 px top padding as the title, so it lines up
        // with the icon.
        marginLayoutParams.setMargins(newMarginLeft, newMarginTop + 15, 0, 0);
        imageView.setLayoutParams(marginLayoutParams);
        if (!z2) {
            imageView.setVisibility(8);
        }
        if (charSequence2 != null) {
            if (z) {
                inflate.addView(createLabelView(charSequence2));
            }
            inflate.setTag(tagKeyId, charSequence2);
        }
        inflate.setTag(baseSwitcher.getSpec());
        return inflate;
    }

    /**
     * Builds the label that sits under an item's square: its top margin is unitHeight, its width
     * one unit, and it is a centred single line of 11 dp, cut off at the end.
     */
    private View createLabelView(CharSequence charSequence) {
        TextView textView = new TextView(this);
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(unitWidth, -2);
        layoutParams.setMargins(0, unitHeight, 0, 0);
        textView.setGravity(17);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(-7697782);
        textView.setText(charSequence);
        textView.setTextSize(1, 11.0f);
        return textView;
    }

    /**
     * Only custom items carry labels, so system drags skip this; onTouch passes false each time
     * the dragged item enters the grid.
     */
    private void updateItemLabel(boolean z) {
        if (!isSwitcherItem) {
            toggleItemLabel(draggedView, z);
        }
    }

    /**
     * A label appended by createSwitcherItem sits after the inflated children, at index 3. Adding
     * rebuilds it from the text under tagKeyId; removing takes it out of index 3.
     */
    private void toggleItemLabel(View view, boolean z) {
        if (view != null) {
            FrameLayout frameLayout = (FrameLayout) view;
            if (z) {
                Object tag = frameLayout.getTag(tagKeyId);
                if (tag instanceof CharSequence) {
                    if (frameLayout.getChildAt(3) != null) {
                        frameLayout.removeViewAt(3);
                    }
                    frameLayout.addView(createLabelView((CharSequence) tag), 3);
                    // With the label present, the frame's height wraps its content so the label
                    // below the square is included.
                    frameLayout.setLayoutParams(new ViewGroup.LayoutParams(unitWidth, -2));
                }
            } else if (frameLayout.getChildAt(3) != null) {
                frameLayout.removeViewAt(3);
                ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                layoutParams.width = unitWidth;
                // Without the label, the frame's height falls back to the first child's current
                // height.
                layoutParams.height = frameLayout.getChildAt(0).getHeight();
                frameLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Tells a custom tile that it was added or removed when it is dropped into
     * the other area than the one it started in.
     */
    private void dispatchTileChange(boolean z) {
        if (dummyView != null) {
            SwitcherTag switcherTag = (SwitcherTag) dummyView.getTag();
            if (switcherTag != null) {
                boolean z2 = switcherTag.system;
                boolean z3 = switcherTag.shown;
                // Acts only for custom tiles, and only when z equals the origin flag: started in
                // the grid and dropped right of it (removed), or started hidden and dropped over
                // the grid (added).
                if (!z2 && z == z3) {
                    String str = (String) draggedView.getTag();
                    if (z) {
                        UpSlideLog.logDebug(TAG, "The custom spec = " + str + " calls onTileRemoved");
                        ComponentName a = TileComponents.getComponentName(str);
                        // A spec with no component returns before any callback or controller
                        // notification.
                        if (a == null) {
                            return;
                        }
                        Intent intent = new Intent().setComponent(a);
                        // A lifecycle manager is built for the tile's component and the current
                        // user; it delivers stop-listening and tile-removed, is unbound, and the
                        // spec then leaves SwitcherHelper's dynamic switchers.
                        TileLifecycleManager tileLifecycleManager = new TileLifecycleManager(new Handler(),
                                getApplicationContext(), SwitcherHelper.getQsDelegate().getQsService(), new Tile(),
                                intent, new UserHandle(ActivityManager.getCurrentUser()));
                        tileLifecycleManager.onStopListening();
                        tileLifecycleManager.onTileRemoved();
                        tileLifecycleManager.unbind();
                        SwitcherHelper.removeDynamicSwitcher(str);
                    } else {
                        UpSlideLog.logDebug(TAG, "The custom spec = " + str + " calls onTileAdded");
                        ComponentName a2 = TileComponents.getComponentName(str);
                        if (a2 == null) {
                            return;
                        }
                        Intent intent2 = new Intent().setComponent(a2);
                        // The add path delivers only tile-added before unbinding, then registers
                        // the spec as a dynamic switcher.
                        TileLifecycleManager tileLifecycleManager2 = new TileLifecycleManager(new Handler(),
                                getApplicationContext(), SwitcherHelper.getQsDelegate().getQsService(), new Tile(),
                                intent2, new UserHandle(ActivityManager.getCurrentUser()));
                        tileLifecycleManager2.onTileAdded();
                        tileLifecycleManager2.unbind();
                        SwitcherHelper.addDynamicSwitcher(str);
                    }
                    if (tileController != null) {
                        tileController.notifyTileChanged(str);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both lists from the views' spec tags: grid children in order, then every hidden
     * system item, then every hidden custom item. After persisting it sends the
     * "statusbar.finish.order" broadcast.
     */
    private void saveOrder() {
        int i = 0;
        List<String> linkedList = new LinkedList<>();
        for (int i2 = 0; i2 < shownArea.getChildCount(); i2++) {
            linkedList.add((String) shownArea.getChildAt(i2).getTag());
        }
        List<String> linkedList2 = new LinkedList<>();
        int i3 = 0;
        while (i3 < hiddenArea.getSystemViewAmount()) {
            linkedList2.add((String) hiddenArea.getViewAt(true, i3).getTag());
            i3++;
        }
        while (i < hiddenArea.getCustomViewAmount()) {
            linkedList2.add((String) hiddenArea.getViewAt(false, i).getTag());
            i++;
        }
        SwitcherOrderManager.getInstance(getApplicationContext()).persistOrder(linkedList, linkedList2, false);
        sendBroadcast(new Intent("statusbar.finish.order"));
    }

    @Override
    public void onInvisibleViewsChanged(List<View> list) {
    }

    private void registerTileListener() {
        if (tileController != null) {
            tileController.setStyleChangedListener(this);
        }
    }

    private void unregisterTileListener() {
        if (tileController != null) {
            tileController.setStyleChangedListener((BaseSwitcher.OnStyleChangedListener) null);
        }
    }

    /**
     * Goes over the direct children of both areas; listenTile ignores custom specs and anything
     * when there is no controller.
     */
    private void syncTileListening() {
        int i = 0;
        if (tileController != null) {
            for (int i2 = 0; i2 < shownArea.getChildCount(); i2++) {
                listenTile((String) shownArea.getChildAt(i2).getTag());
            }
            while (i < hiddenArea.getChildCount()) {
                listenTile((String) hiddenArea.getChildAt(i).getTag());
                i++;
            }
        }
    }

    private void listenTile(String str) {
        if (tileController != null && BaseSwitcher.isSystemSpec(str)) {
            tileController.listen(str);
        }
    }

    /**
     * Only system specs are handled. The item is looked up in the grid first, then in the hidden
     * area, and the text, colour and top icon of its first child are replaced. A spec with no
     * matching frame is logged and ignored.
     */
    @Override
    public void onStyleChanged(String str, BaseSwitcher.SwitcherStyle switcherStyle) {
        if (str != null && switcherStyle != null && BaseSwitcher.isSystemSpec(str)) {
            View findItemByTag = findItemByTag(str, shownArea);
            if (findItemByTag == null) {
                findItemByTag = findItemByTag(str, hiddenArea);
            }
            if (findItemByTag == null || !(findItemByTag instanceof FrameLayout)) {
                UpSlideLog.logDebug(TAG, "onStateChanged >> Cannot find a view for " + str);
                return;
            }
            TextView textView = (TextView) ((FrameLayout) findItemByTag).getChildAt(0);
            if (textView != null) {
                textView.setText(switcherStyle.text);
                textView.setTextColor(switcherStyle.color);
                textView.setCompoundDrawables(null, switcherStyle.icon, null, null);
            }
        }
    }

    /**
     * Linear search of the direct children by spec tag; returns null when nothing matches,
     * including for an empty group.
     */
    private View findItemByTag(String str, ViewGroup viewGroup) {
        View childAt;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            childAt = viewGroup.getChildAt(i);
            if (str.equals((String) childAt.getTag())) {
                return childAt;
            }
        }
        childAt = null;
        return childAt;
    }

    /**
     * Finds the item under the down point the same way beginDrag does. It clears the item's new
     * badge and, if the spec still resolves to a switcher, plays the click animation for system
     * specs and sends the click to the controller.
     */
    private void handleClick() {
        View childAt;
        UpSlideLog.logDebug(TAG, "handleClick");
        if (isInsideShownArea((int) downX, (int) downY)) {
            int indexAtPoint = indexAtPoint((int) downX, (int) downY);
            if (indexAtPoint < 0 || indexAtPoint >= shownArea.getChildCount()) {
                return;
            }
            childAt = shownArea.getChildAt(indexAtPoint);
        } else if (isInsideHiddenArea((int) downX, (int) downY)) {
            MutableBoolean mutableBoolean = new MutableBoolean(true);
            int findViewAt = hiddenArea.findViewAt((int) (downX - ((float) hiddenArea.getLeft())),
                    (int) (downY - ((float) hiddenArea.getTop())), mutableBoolean);
            if (findViewAt < 0) {
                return;
            }
            childAt = hiddenArea.getViewAt(mutableBoolean.value, findViewAt);
        } else {
            childAt = null;
        }
        if (childAt != null && childAt.getTag() != null) {
            ((ImageView) childAt.findViewById(R.id.switcher_new)).setVisibility(View.GONE);
            persistSpec((String) childAt.getTag());
            String str = (String) childAt.getTag();
            BaseSwitcher switcher = BaseSwitcher.isSystemSpec(str) ? SwitcherHelper.getSwitcher(str)
                    : SwitcherHelper.getDynamicSwitcher(str);
            if (switcher != null) {
                if (BaseSwitcher.isSystemSpec(str)) {
                    boolean z;
                    LottieComposition lottieComposition;
                    // An item counts as active when its style colour equals activeColor. An active
                    // item gets disableComposition in night mode or exitComposition otherwise; an
                    // inactive one gets enableComposition or enterComposition.
                    if (switcher.style.color == switcher.activeColor) {
                        z = true;
                    } else {
                        z = false;
                    }
                    boolean isNightModeUsed = switcher.controller.isNightModeUsed();
                    if (z) {
                        if (isNightModeUsed) {
                            lottieComposition = switcher.disableComposition;
                        } else {
                            lottieComposition = switcher.exitComposition;
                        }
                    } else if (isNightModeUsed) {
                        lottieComposition = switcher.enableComposition;
                    } else {
                        lottieComposition = switcher.enterComposition;
                    }
                    playItemAnimation(childAt, lottieComposition);
                }
                UpSlideLog.logDebug(TAG, "handleClick >> spec = " + childAt.getTag());
                // The click goes through the TileController for system and custom specs alike,
                // after any animation has started.
                if (tileController != null) {
                    tileController.click((String) childAt.getTag());
                }
            }
        }
    }

    /**
     * Plays only when the switcher's helper reports a theme as available, the item's Lottie view
     * is not already playing and a composition exists. A tap during playback starts no new
     * animation, but handleClick still sends the click. When the animation ends, the switcher
     * refreshes its state and the Lottie view is hidden again.
     */
    private void playItemAnimation(View view, final LottieComposition lottieComposition) {
        final LottieAnimationView lottieAnimationView = (LottieAnimationView) view.findViewById(R.id.animation_view);
        final BaseSwitcher switcher = SwitcherHelper.getSwitcher((String) view.getTag());
        if (switcher != null) {
            SwitcherHelper switcherHelper = switcher.controller;
            if (switcherHelper != null && switcherHelper.isThemeAvailable() && !isAnimationPlaying(lottieAnimationView)
                    && lottieComposition != null) {
                lottieAnimationView.setVisibility(0);
                lottieAnimationView.c(false);
                lottieAnimationView.setImageAssetsFolder("images/");
                lottieAnimationView.b();
                lottieAnimationView.setComposition(lottieComposition);
                lottieAnimationView.c();
                lottieAnimationView.a(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        switcher.refreshState();
                        lottieAnimationView.setVisibility(4);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        }
    }

    private boolean isAnimationPlaying(LottieAnimationView lottieAnimationView) {
        return lottieAnimationView != null && lottieAnimationView.d();
    }

    /**
     * True when the spec is on the new-switcher list and orderStore reports the right time;
     * loadSwitchers uses it as the badge flag for hidden system items.
     */
    private boolean isSpecHidden(String str) {
        return orderStore.getNewSwitchers().contains(str) && orderStore.isRightTime();
    }

    /**
     * Takes the spec off the new-switcher list, so isSpecHidden returns false for it on the next
     * load and its badge stays off.
     */
    private void persistSpec(String str) {
        NewSwitcherManager.getInstance(getApplicationContext()).removeNewSwitcher(str);
    }

    /**
     * Handles every gesture on the container in container coordinates; returning true after a
     * handled down keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ensureVelocityTracker();
        velocityTracker.addMovement(motionEvent);
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getActionMasked()) {
            // Down outside both areas returns false and records nothing, so no drag or tap can
            // start from it.
            case 0:
                if (!isInsideAreas((int) x, (int) y)) {
                    return false;
                }
                downX = x;
                this.downY = y;
                itemDragged = false;
                draggingShown = false;
                draggingHidden = false;
                clickCandidate = true;
                shownChildCount = shownArea.getChildCount();
                // A press held without moving starts a drag
                longPressHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, 300);
                break;
            case 1:
                if (longPressHandler.hasMessages(MSG_LONG_PRESS)) {
                    longPressHandler.removeMessages(MSG_LONG_PRESS);
                }
                if (draggingShown) {
                    dispatchToShownArea(motionEvent);
                } else if (draggingHidden) {
                    dispatchToHiddenArea(motionEvent);
                }
                recycleVelocityTracker();
                // A drag that ends with 19 items in the grid is completed by finishDrag. Otherwise
                // a drag gets its custom-tile callbacks, the order is saved through
                // restoreDummyView, and an undisturbed press counts as a tap.
                if (shownArea.getChildCount() != 19 || !itemDragged) {
                    if (itemDragged) {
                        // x was read before the forwarded dispatch shifted the event, so it is
                        // still in container coordinates.
                        dispatchTileChange(isRightOfShownArea(x));
                    }
                    itemDragged = false;
                    restoreDummyView(false);
                    UpSlideLog.logDebug(TAG, "mIsClickEvent = " + clickCandidate);
                    if (clickCandidate) {
                        clickCandidate = false;
                        handleClick();
                    }
                } else {
                    finishDrag();
                }
                break;
            case 2: {
                // Leaving the slop cancels the tap. If the long press has not fired yet, the
                // gesture becomes a scroll of the area under the finger, which first gets a
                // synthetic down.
                if (Math.abs(x - downX) > ((float) touchSlop) || Math.abs(y - this.downY) > ((float) touchSlop)) {
                    clickCandidate = false;
                    if (longPressHandler.hasMessages(MSG_LONG_PRESS)) {
                        longPressHandler.removeMessages(MSG_LONG_PRESS);
                        if (isInsideShownArea((int) x, (int) y)) {
                            draggingShown = true;
                            sendDownToShownArea(motionEvent);
                        } else if (isInsideHiddenArea((int) x, (int) y)) {
                            draggingHidden = true;
                            sendDownToHiddenArea(motionEvent);
                        }
                    }
                }
                if (draggingShown) {
                    dispatchToShownArea(motionEvent);
                    break;
                }
                if (draggingHidden) {
                    dispatchToHiddenArea(motionEvent);
                    break;
                }
                if (itemDragged) {
                    // The dummy moves by the change since the previous event, so it keeps its
                    // offset from the finger.
                    dummyView.setTranslationX((x - lastX) + dummyView.getTranslationX());
                    dummyView.setTranslationY((y - lastY) + dummyView.getTranslationY());
                    // Velocity is in pixels per second (units of 1000 ms), the same scale as
                    // velocityThreshold.
                    velocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = velocityTracker.getXVelocity();
                    float yVelocity = velocityTracker.getYVelocity();
                    if (isRightOfShownArea(x)) {
                        MutableBoolean mutableBoolean = new MutableBoolean(true);
                        int findViewAt = hiddenArea.findViewAt(x - hiddenArea.getLeft(), y - hiddenArea.getTop(),
                                mutableBoolean);
                        // Coming from the grid there is no velocity check. If the hovered group
                        // matches the item's own, the item is inserted at the hovered index; over
                        // no item (-1) or over the other group, it is appended to its own group.
                        if (movingItem) {
                            if (findViewAt == -1) {
                                mutableBoolean.value = isSwitcherItem;
                            }
                            if (isSwitcherItem && mutableBoolean.value) {
                                shownArea.removeView(draggedView);
                                moveItemToArea(draggedView, findViewAt, true);
                            } else if (!isSwitcherItem && !mutableBoolean.value) {
                                shownArea.removeView(draggedView);
                                moveItemToArea(draggedView, findViewAt, false);
                            } else {
                                shownArea.removeView(draggedView);
                                moveItemToArea(draggedView, -1, isSwitcherItem);
                            }
                        } else {
                            // Within the hidden area a reorder waits until the finger is slower
                            // than the threshold on both axes, the area is not animating, and the
                            // hovered slot is in the item's own group at a different index.
                            if (Math.abs(xVelocity) > velocityThreshold || Math.abs(yVelocity) > velocityThreshold) {
                                break;
                            }
                            MutableBoolean currentGroup = new MutableBoolean(true);
                            int findViewIndex = hiddenArea.findViewIndex(draggedView, currentGroup);
                            if (currentGroup.value == mutableBoolean.value && !hiddenArea.isAnimating()
                                    && findViewIndex != -1) {
                                if (mutableBoolean.value) {
                                    if (findViewIndex != findViewAt) {
                                        hiddenArea.removeSystemViewAt(findViewIndex);
                                        moveItemToArea(draggedView, findViewAt, true);
                                    }
                                } else if (findViewIndex != findViewAt) {
                                    hiddenArea.removeCustomViewAt(findViewIndex);
                                    moveItemToArea(draggedView, findViewAt, false);
                                }
                            }
                        }
                        // The view now lives in the hidden area, so the grid branch below treats
                        // the next entry into the grid as coming from there.
                        movingItem = false;
                        break;
                    }
                    // Over the grid: the hovered slot, where a point outside it is clamped to the
                    // append slot.
                    int i = indexAtPoint((int) x, (int) y);
                    if (i < 0 || i > shownArea.getChildCount()) {
                        i = shownArea.getChildCount();
                    }
                    if (movingItem) {
                        // A fast move over the grid skips reordering, so passing over cells does
                        // not shuffle them.
                        if (Math.abs(xVelocity) > velocityThreshold || Math.abs(yVelocity) > velocityThreshold) {
                            break;
                        }
                        int indexOfChild = shownArea.indexOfChild(draggedView);
                        // The last item hovering over the append slot would be removed and
                        // re-added in the same place, so that case is skipped.
                        boolean z3 = indexOfChild == shownArea.getChildCount() - 1 && i == shownArea.getChildCount();
                        if (indexOfChild != i && !z3) {
                            updateItemLabel(false);
                            shownArea.removeView(draggedView);
                            // If the slot is empty once the view is removed, the view is appended
                            // instead.
                            addItemView(draggedView, shownArea.getChildAt(i) == null ? -1 : i);
                        }
                    } else {
                        // Coming from the hidden area the view leaves its group and enters the
                        // grid at the hovered slot at once, with no velocity check.
                        MutableBoolean mutableBoolean2 = new MutableBoolean(true);
                        int findViewIndex = hiddenArea.findViewIndex(draggedView, mutableBoolean2);
                        if (findViewIndex != -1) {
                            if (mutableBoolean2.value) {
                                updateItemLabel(false);
                                hiddenArea.removeSystemViewAt(findViewIndex);
                            } else {
                                updateItemLabel(false);
                                hiddenArea.removeCustomViewAt(findViewIndex);
                            }
                            addItemView(draggedView, i);
                        }
                    }
                    movingItem = true;
                }
                break;
            }
            case 3:
                if (longPressHandler.hasMessages(MSG_LONG_PRESS)) {
                    longPressHandler.removeMessages(MSG_LONG_PRESS);
                }
                if (draggingShown) {
                    dispatchToShownArea(motionEvent);
                } else if (draggingHidden) {
                    dispatchToHiddenArea(motionEvent);
                }
                // Cancel saves and restores the dummy first, then clears the flags without a tap
                // or the up path's dispatchTileChange call; finishDrag still runs when a drag
                // leaves 19 items in the grid.
                restoreDummyView(false);
                recycleVelocityTracker();
                if (shownArea.getChildCount() != 19 || !itemDragged) {
                    itemDragged = false;
                    clickCandidate = false;
                    break;
                }
                finishDrag();
                break;
            default:
                break;
        }
        // Stored after each handled event, including those before the drag began, so the first
        // drag move measures from the previous event.
        lastX = x;
        lastY = y;
        return true;
    }
}
