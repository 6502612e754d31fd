/*
 * Runs a tile that opens the screen for reordering switchers instead of toggling a setting. A
 * "new" badge appears when the manager reports a new switcher and the order tile has not yet been
 * clicked. A click hides the badge, records the click in the manager and then launches the order
 * screen through runOnController. When pending is set, the launch is requested by sending a
 * LaunchFromKeyguardEvent on the event bus; otherwise the activity is started directly. The tile
 * has no on or off state, so refreshing only reapplies its single icon.
 */
package com.vivo.upslide.qs.switcher.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.NewSwitcherManager;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.qs.switcher.SwitcherOrderActivity;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

public class OrderSwitcher extends BaseSwitcher {
    private static final String TAG = "OrderSwitcher";

    /**
     * The manager is fetched once in the constructor and is shared by the badge check and the
     * click path.
     */
    private NewSwitcherManager orderManager;

    public OrderSwitcher(Context context, int titleRes, String oldSpecArgument) {
        super(context, titleRes, oldSpecArgument);
        orderManager = NewSwitcherManager.getInstance(this.context);
    }

    @Override
    public void refreshState() {
        applyTextLayout();
    }

    @Override
    public void bindState() {
        // Only icon is set; there are no on or pending looks for this tile.
        normalIcon = null;
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_order, icon);
        selectedIcon = null;
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override public void attachController(SwitcherHelper switcherController) {
        super.attachController(switcherController);
        // The badge is shown only if both conditions hold; once markOrderClicked has run, it stays
        // hidden on later attaches.
        if (orderManager.hasNewSwitcher() && !orderManager.isOrderClicked()) {
            newBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpSlideLog.logInfo(TAG, "mOrderClickListener.onClick()");
                OrderSwitcher.this.notifyStateChanged();
                orderManager.registerNewSwitcherAlert();
                newBadge.setVisibility(View.GONE);
                orderManager.markOrderClicked(context);
                runOnController(new Runnable() {
                    @Override
                    public void run() {
                        // When pending is set, the target is passed by package and class name in a
                        // Bundle with the same task flags. The event bus handles the launch rather
                        // than this method calling startActivity.
                        if (pending) {
                            Bundle b = new Bundle();
                            b.putString("pkgname", "com.vivo.upslide");
                            b.putString("classname", "com.vivo.upslide.qs.switcher.SwitcherOrderActivity");
                            b.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(3, b);
                            EventBus.getDefault().send(event);
                            OrderSwitcher.this.reportEvent(TAG, "0", "1");
                        } else {
                            Intent intent = new Intent(context.getApplicationContext(), SwitcherOrderActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            // A failure to start the activity is logged and otherwise ignored, so
                            // the click never crashes the tile.
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                UpSlideLog.logError(TAG, "startActivity error" + e);
                            }
                        }
                    }
                });
                OrderSwitcher.this.reportEvent(TAG, "0", "1");
            }
        };
    }

    @Override
    public void initData() {

    }

    private void applyTextLayout() {
        Drawable aDrawable = icon;
        if(aDrawable != null) {
            // Both the width and the height of the bounds are taken from the intrinsic height.
            aDrawable.setBounds(0, 0, aDrawable.getIntrinsicHeight(), aDrawable.getIntrinsicHeight());
            textView.setCompoundDrawables(null, aDrawable, null, null);
        }
    }
}
