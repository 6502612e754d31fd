/*
 * Preview switcher that draws a registered tile's icon and label on demand, with no listeners and
 * no state tracking; every lifecycle override is empty.
 */
package com.vivo.upslide.qs.switcher.customtile;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.external.QsTile;
import com.vivo.upslide.qs.external.TileRegistry;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

public class DemoSwitcher extends BaseSwitcher {
    private int contentSize;

    public DemoSwitcher(Context context, int id, String name) {
        super(context, id, name);
        contentSize = this.context.getResources()
                .getDimensionPixelSize(R.dimen.custom_tile_switcher_content_size);
    }

    /**
     * Overload of applyStyle that writes straight to textView instead of building a SwitcherStyle.
     * It needs the state, its icon and its label all non-null, and otherwise only logs. The icon
     * is always tinted with the inactive colour, but isActive is passed to TileIconHelper as true.
     */
    public void applyStyle(TileRegistry.TileInfo tileInfo) {
        QsTile.State state = tileInfo.state;
        if(state != null && state.icon != null && state.label != null) {
            boolean isActive = true;
            Drawable icon = state.icon.getDrawable(context);

            icon.setTint(context.getColor(R.color.qs_tile_tint_inactive));
            Drawable drawable = TileIconHelper.createIcon(context, icon, contentSize, isActive);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Puts the icon in the top compound-drawable slot, so it is drawn above the label.
            textView.setCompoundDrawables(null,drawable,null,null);
            textView.setTextColor(textColor);
            textView.setText(state.label);

        } else {
            UpSlideLog.logDebug("DemoSwitcher", "The state is null");
        }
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
    public void initViews() {

    }

    @Override
    public void initData() {

    }
}
