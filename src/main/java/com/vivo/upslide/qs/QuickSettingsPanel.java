package com.vivo.upslide.qs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;

/**
 * The tip strip UpSlideHelper lays over the panel's bottom for a few seconds after it expands.
 * New style: new switches wait in the order editor. Old style: the switch list scrolls; the first
 * scroll of the list hides it (onSwitcherSlide).
 */
public class QuickSettingsPanel {
    private static boolean attached = false;
    private final TextView view;
    private boolean newStyle;

    public QuickSettingsPanel(Context context, UpSlideHelper host) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_switcher_content_padding);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(context.getColor(R.color.vivo_upslide_switcher_text_color_dark));
    }

    public static boolean isAttached() {
        return attached;
    }

    public static void onAttached() {
        attached = true;
    }

    public static void onDetached() {
        attached = false;
    }

    public View getView() {
        return view;
    }

    public boolean isNewStyleShown() {
        return newStyle && view.getParent() != null;
    }

    public boolean isOldStyleShown() {
        return !newStyle && view.getParent() != null;
    }

    public void prepareOldStyle() {
        newStyle = false;
        view.setText(R.string.vivo_qs_panel_old_style_tip);
    }

    public void onNewStyleExpanded(Context context) {
        newStyle = true;
        view.setText(R.string.vivo_qs_panel_new_style_tip);
        show();
    }

    public void onOldStyleExpanded(Context context) {
        show();
    }

    /** The switch list was scrolled: the strip takes the given visibility. */
    public void onSwitcherSlide(int visibility) {
        view.setVisibility(visibility);
    }

    private void show() {
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }
}
