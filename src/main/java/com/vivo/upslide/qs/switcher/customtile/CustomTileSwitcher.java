/*
 * Switcher that mirrors an external quick-settings tile (TileComponents) and forwards user input
 * to it. The constructor adds this object as the tile's callback and then registers the tile.
 * State updates arrive through onStateChanged, are posted to the main looper and are drawn by
 * applyTileState, which also keeps the last state so applyTextLayout can redraw it. Clicks mark
 * the tile active and forward the click, long clicks are forwarded unchanged, and setPending
 * updates both the tile and the base switcher.
 */
package com.vivo.upslide.qs.switcher.customtile;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.external.QsTile;
import com.vivo.upslide.qs.external.TileComponents;
import com.vivo.upslide.qs.switcher.BaseSwitcher;

public class CustomTileSwitcher extends BaseSwitcher implements QsTile.Callback {
    public TileComponents tile;
    /**
     * Last state that had an icon; null until the first such update arrives.
     */
    private QsTile.State lastState;
    /**
     * Pixel size passed to TileIconHelper for the icon content.
     */
    private int contentSize;
    private Handler handler3 = new Handler(Looper.getMainLooper());

    public CustomTileSwitcher(Context context, int id, String name,
                              TileComponents tile){
        super(context, id, name);
        // Force dark is disabled so the system does not recolour text that applyTileState colours
        // explicitly.
        textView.setForceDarkAllowed(false);

        // The check runs after super(), so the base constructor has already finished by the time a
        // null tile is rejected.
        if (tile == null) {
            throw new IllegalArgumentException("tile must not be null");
        }

        this.tile = tile;
        // The callback is attached before register() is called, so the tile already has this
        // listener when registration starts.
        tile.addCallback(this);
        contentSize = this.context.getResources()
                .getDimensionPixelSize(R.dimen.custom_tile_switcher_content_size);
        tile.register();
    }

    @Override
    public void initViews() {
        clickListener = view -> {
            tile.setActive(this,true);
            tile.handleClick();
        };
    }

    @Override
    public void initData() {
        longClickListener = view -> {
            tile.handleLongClick();
            return true;
        };
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void bindState() {
    }

    @Override
    public void onStateChanged(QsTile.State state) {
        // Posting to the main looper makes the view updates run on the UI thread, whichever thread
        // delivered the state.
        handler3.post(new Runnable() {
            @Override
            public void run() {
                applyTileState(state);
            }
        });
    }

    @Override
    public void onListeningChanged(boolean listening) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onClickableChanged(boolean clickable) {
    }

    @Override
    public void onLabelChanged(CharSequence label) {
    }

    /**
     * Redraws from lastState; does nothing until a state with an icon has arrived.
     */
    public void applyTextLayout() {
        if(lastState != null) {
            applyTileState(lastState);
        }
    }

    public void setTileActive(boolean active) {
        tile.setActive(this,active);
    }

    public void refreshTile() {
        tile.refresh();
    }

    private void applyTileState(QsTile.State state) {
        // States without an icon are ignored completely, and lastState is not updated for them.
        if (state.icon != null) {
            lastState = state;
            // Activity and tint come from the tile's current state value rather than from the
            // state passed in; a value of 1 counts as active.
            boolean isActive = tile.getTileState().getState() == 1;
            Drawable icon = state.icon.getDrawable(context);

            int colorId = TileComponents
                    .getColorForState(tile.getTileState().getState());
            icon.setTint(context.getColor(colorId));
            Drawable drawable = TileIconHelper.createIcon(context, icon, contentSize, isActive);
            drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            if (pending) {
                textView.setAlpha(0.3f);
            } else {
               textView.setAlpha(1f);
            }
            // Both colour fields are overwritten on every update, so values set elsewhere do not
            // survive a state change. An active tile uses textColor and any other state uses
            // activeColor.
            activeColor = context.getResources().getColor(R.color.color_internet_center_light);
            textColor = context.getResources().getColor(R.color.vivo_upslide_switcher_text_color_dark);

            SwitcherStyle style = new SwitcherStyle();
            style.text = state.label;
            style.color = isActive ? textColor: activeColor;
            style.icon = drawable;
            applyStyle(style);
        }
    }

    @Override
    public void setPending(boolean pending) {
        tile.setPending(pending);
        super.setPending(pending);
    }

    public ComponentName getTileComponent() {
        return tile.getComponent();
    }

}
