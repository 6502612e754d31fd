/*
 * Decides when to show one-time hint bubbles for the shortcut panel, and draws them.
 * shouldShowGuide reads and writes first-event timestamps and "had shown" flags in the default
 * SharedPreferences, which recordShortcutFirstExpand and recordMoreFirstClick also fill. A caller
 * builds a NewGuide with createGuide and its setters, then show() hands it to showNewGuide.
 * showNewGuide inflates the bubble, places it by translation inside the anchor container and keeps
 * it in a SparseArray keyed by style. dismissGuide, dismissAll, refreshGuides, updateGuidePosition
 * and isTouchInGuide then act on those live entries by style.
 */
package com.vivo.upslide.shortcuts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.shortcuts.config.DeviceWhitelist;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class NewGuideManager {
    private static final String KEY_PANEL_FIRST_EXPAND_TIMESTAMP = "panel_first_expand_timestamp";
    private static final String KEY_SHORTCUT_FIRST_EXPAND_TIMESTAMP = "shortcut_first_expand_timestamp";
    private static final String KEY_MORE_FIRST_CLICK_TIMESTAMP = "more_first_click_timestamp";
    private static final String KEY_NEW_GUIDE_EXPAND_HAD_SHOWN = "new_guide_expand_had_shown";
    private static final String KEY_NEW_GUIDE_MORE_HAD_SHOWN = "new_guide_more_had_shown";

    /**
     * 604,800,000 ms, which still fits in an int; it is compared against a long time difference in
     * shouldShowGuide.
     */
    private static final int WEEK = 7 * 24 * 60 * 60 * 1000;
    /**
     * 259,200,000 ms, the wait before the style 0 guide can appear.
     */
    private static final int HOUR_72 = 3 * 24 * 60 * 60 * 1000;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile NewGuideManager instance;

    private Context context;
    private SharedPreferences preferences;
    /**
     * Live guides keyed by style; putGuide creates it lazily, so it stays null until the first
     * guide is shown.
     */
    private SparseArray<NewGuide> newGuides;

    /**
     * The Context passed on the first call fixes the preferences for the process; later calls
     * ignore their argument.
     */
    public static NewGuideManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NewGuideManager.class) {
                if (instance == null) {
                    instance = new NewGuideManager(context);
                }
            }
        }

        return instance;
    }

    private NewGuideManager(Context context) {
        // Keeps only the application context, so the singleton does not hold on to the caller's
        // component.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Stores the time only once, and later calls keep the first timestamp. Non-whitelisted devices
     * never record it, so their style 1 check relies on the panel timestamp instead.
     */
    public void recordShortcutFirstExpand() {
        if (!DeviceWhitelist.isSupported()) {
            return;
        }

        if (!preferences.contains(KEY_SHORTCUT_FIRST_EXPAND_TIMESTAMP)) {
            preferences.edit().putLong(KEY_SHORTCUT_FIRST_EXPAND_TIMESTAMP, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Once this key exists, the style 1 and 2 guides are no longer offered.
     */
    public void recordMoreFirstClick() {
        if (!preferences.contains(KEY_MORE_FIRST_CLICK_TIMESTAMP)) {
            preferences.edit().putLong(KEY_MORE_FIRST_CLICK_TIMESTAMP, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Not a pure query, because it records timestamps and sets shown flags. A true result also
     * marks the guide as shown, so later calls return false. Style 0 example: the first call at T
     * stores T and returns false. A call at T + 73 h, with the panel still collapsed and no
     * shortcut expand recorded, sets the flag and returns true.
     */
    public boolean shouldShowGuide(int style) {
        if (hasGuide(style)) {
            return false;
        }

        if (style == 0) {
            if (!DeviceWhitelist.isSupported()) {
                return false;
            }

            // An already expanded panel marks this hint as shown for good.
            if (ShortcutCenterSettings.getInstance(context).isExpanded()) {
                preferences.edit().putBoolean(KEY_NEW_GUIDE_EXPAND_HAD_SHOWN, true).apply();
                return false;
            } else if (preferences.getBoolean(KEY_NEW_GUIDE_EXPAND_HAD_SHOWN, false)) {
                return false;
            }

            // The first call only starts the 72-hour clock.
            if (!preferences.contains(KEY_PANEL_FIRST_EXPAND_TIMESTAMP)) {
                preferences.edit().putLong(KEY_PANEL_FIRST_EXPAND_TIMESTAMP, System.currentTimeMillis()).apply();
                return false;
            } else if (preferences.contains(KEY_SHORTCUT_FIRST_EXPAND_TIMESTAMP)) {
                return false;
            }

            long time = preferences.getLong(KEY_PANEL_FIRST_EXPAND_TIMESTAMP, 0);
            if (System.currentTimeMillis() - time > HOUR_72) {
                preferences.edit().putBoolean(KEY_NEW_GUIDE_EXPAND_HAD_SHOWN, true).apply();
                return true;
            }

            return false;
        } else if (style == 1 || style == 2) {
            if (preferences.getBoolean(KEY_NEW_GUIDE_MORE_HAD_SHOWN, false)) {
                return false;
            }

            boolean supported = DeviceWhitelist.isSupported();
            // On whitelisted devices only style 1 is offered, a week after the first shortcut
            // expand; style 2 falls through to false there.
            if (supported && style == 1) {
                if (!preferences.contains(KEY_SHORTCUT_FIRST_EXPAND_TIMESTAMP)) {
                    return false;
                } else if (preferences.contains(KEY_MORE_FIRST_CLICK_TIMESTAMP)) {
                    return false;
                }

                long time = preferences.getLong(KEY_SHORTCUT_FIRST_EXPAND_TIMESTAMP, 0);
                if (System.currentTimeMillis() - time > WEEK) {
                    preferences.edit().putBoolean(KEY_NEW_GUIDE_MORE_HAD_SHOWN, true).apply();
                    return true;
                }
            } else if (!supported) {
                if (!preferences.contains(KEY_PANEL_FIRST_EXPAND_TIMESTAMP)) {
                    preferences.edit().putLong(KEY_PANEL_FIRST_EXPAND_TIMESTAMP, System.currentTimeMillis()).apply();
                    return false;
                } else if (preferences.contains(KEY_MORE_FIRST_CLICK_TIMESTAMP)) {
                    return false;
                }

                long time = preferences.getLong(KEY_PANEL_FIRST_EXPAND_TIMESTAMP, 0);
                if (System.currentTimeMillis() - time > WEEK) {
                    preferences.edit().putBoolean(KEY_NEW_GUIDE_MORE_HAD_SHOWN, true).apply();
                    return true;
                }
            }
        }
        return false;
    }

    private NewGuide getGuide(int style) {
        // Returns null both before any guide was shown and when this style has no live guide.
        return newGuides != null ? newGuides.get(style) : null;
    }

    private void putGuide(NewGuide newGuide) {
        if (newGuides == null) {
            newGuides = new SparseArray<>();
        }
        newGuides.put(newGuide.style, newGuide);
    }

    /**
     * Only reached from dismissGuide after getGuide found an entry, so newGuides is non-null here.
     */
    private void removeGuide(int style) {
        newGuides.remove(style);
    }

    public boolean hasGuide(int style) {
        return getGuide(style) != null;
    }

    /**
     * x and y must be screen coordinates, since the bounds come from getLocationOnScreen. Points
     * exactly on an edge count as outside.
     */
    public boolean isTouchInGuide(int style, float x, float y) {
        NewGuide newGuide = getGuide(style);
        if (newGuide != null && newGuide.view != null) {
            View view = newGuide.view;
            int[] position = new int[2];
            view.getLocationOnScreen(position);
            if (x > position[0] && x < position[0] + view.getMeasuredWidth()
                && y > position[1] && y < position[1] + view.getMeasuredHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only builds the object; nothing is shown until show() or showNewGuide runs with an anchor
     * container set.
     */
    public NewGuide createGuide(int style) {
        return new NewGuide(style);
    }

    public void showNewGuide(NewGuide newGuide) {
        if (newGuide != null && newGuide.container != null) {
            UpSlideLog.logInfo("NewGuideManager", "showNewGuide - newGuide: " + newGuide);
            // Inflated with attachToRoot false so attach() can add it once its position and
            // listeners are set.
            View bubble = LayoutInflater.from(newGuide.container.getContext())
                    .inflate(R.layout.vivo_upslide_new_guide_bubble, newGuide.container, false);

            int offset;
            View content = bubble.findViewById(R.id.bubble_content);
            // The arrow variant sets both the background drawable and the arrow's distance from
            // the bubble edge; refreshStyle repeats this drawable choice.
            if (newGuide.arrowDown) {
                if (newGuide.style == 2) {
                    offset = context.getResources().getDimensionPixelOffset(R.dimen.vivo_upslide_new_guide_offset_side_x);
                    content.setBackgroundResource(R.drawable.vivo_upslide_bubble_triangle_down_r);
                } else {
                    offset = context.getResources().getDimensionPixelOffset(R.dimen.vivo_upslide_new_guide_offset_mid_x);
                    content.setBackgroundResource(R.drawable.vivo_upslide_bubble_triangle_down);
                }
            } else {
                offset = context.getResources().getDimensionPixelOffset(R.dimen.vivo_upslide_new_guide_offset_side_x);

                content.setBackgroundResource(R.drawable.vivo_upslide_bubble_triangle_up);
            }

            TextView message = bubble.findViewById(R.id.bubble_message);
            message.setText(newGuide.message);

            ImageView close = bubble.findViewById(R.id.bubble_close);
            if (newGuide.style == 0 || newGuide.style == 2) {
                close.setImageResource(R.drawable.vivo_upslide_close_white_bg);
            } else if (newGuide.style == 1) {
                close.setImageResource(R.drawable.vivo_upslide_close_gray_bg);
            }
            // Removes the bubble before notifying the caller's listener, so the listener sees the
            // guide already gone.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGuide(newGuide.style);
                    if (newGuide.closeListener != null) {
                        newGuide.closeListener.onClick(v);
                    }
                }
            });

            // The container must already be measured, because its size caps the bubble. The
            // bubble's measured size is needed for the x and y placement below.
            bubble.measure(View.MeasureSpec.makeMeasureSpec(newGuide.container.getMeasuredWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(newGuide.container.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
            // Moves x from the anchor point to the bubble's left edge so the arrow lands on the
            // anchor. LTR example: anchor 500, width 300 and offset 40 give 500 − 260 = 240, so
            // the bubble spans 240 to 540 with the arrow 40 px from its right edge. This
            // overwrites newGuide.x, so later updateGuidePosition values are applied as raw
            // translation.
            if (DeviceUtils.isRtl((Resources) null)) {
                newGuide.x -= offset;
            } else {
                newGuide.x -= bubble.getMeasuredWidth() - offset;
            }
            bubble.setTranslationX(newGuide.x);
            // With the arrow down, the bubble's bottom sits on y; otherwise its top does.
            bubble.setTranslationY(newGuide.arrowDown ? newGuide.y - bubble.getMeasuredHeight() : newGuide.y);

            if (newGuide.blockTouch) {
                // An empty click listener makes the bubble clickable, so touches on it are
                // consumed instead of reaching the views underneath.
                bubble.setOnClickListener(v -> {});
            }

            newGuide.view = bubble;
            newGuide.attach();
            // Keyed by style, which is what hasGuide, dismissGuide and the close button look up.
            putGuide(newGuide);
        }
    }

    /**
     * Removes the view from its container and drops the entry; a style with no live guide is
     * ignored.
     */
    public void dismissGuide(int style) {
        NewGuide newGuide = getGuide(style);
        if (newGuide != null) {
            newGuide.detach();
            removeGuide(style);
        }
    }

    public void dismissAll() {
        if (newGuides != null) {
            // Iterate backwards since dismissGuide removes entries from the array
            for (int i = newGuides.size() - 1; i >= 0; i--) {
                dismissGuide(newGuides.keyAt(i));
            }
        }
    }

    /**
     * Re-applies to every live bubble the background and close drawables chosen in showNewGuide,
     * leaving position and text unchanged.
     */
    public void refreshGuides() {
        if (newGuides != null) {
            for (int i = 0, count = newGuides.size(); i < count; i++) {
                NewGuide newGuide = newGuides.valueAt(i);
                newGuide.refreshStyle();
            }
        }
    }

    /**
     * Values replace the stored translation directly, without the offset and width adjustment that
     * showNewGuide applied. y still gets the arrow-down height shift.
     */
    public void updateGuidePosition(int style, float x, float y) {
        NewGuide newGuide = getGuide(style);
        if (newGuide != null) {
            // Integer.MAX_VALUE keeps the current coordinate
            if (x != Integer.MAX_VALUE) {
                newGuide.x = x;
            }
            if (y != Integer.MAX_VALUE) {
                newGuide.y = y;
            }
            newGuide.updatePosition();
        }
    }

    /**
     * Builder-style description of one bubble. Its setters return this for chaining, and view
     * stays null until showNewGuide inflates it.
     */
    public static class NewGuide {
        int style;
        String message;
        float x;
        float y;
        boolean arrowDown;
        /**
         * Parent the bubble is added to; x and y become translations within it.
         */
        ViewGroup container;
        View.OnClickListener closeListener;
        View view;
        boolean blockTouch;

        public NewGuide(int style) {
            this.style = style;
        }

        public NewGuide setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * x and y are the point the arrow should touch, in the container's coordinates.
         */
        public NewGuide setAnchor(ViewGroup container, float x, float y) {
            this.container = container;
            this.x = x;
            this.y = y;
            return this;
        }

        public NewGuide setArrowDown() {
            arrowDown = true;
            return this;
        }

        public NewGuide setBlockTouch(boolean blockTouch) {
            this.blockTouch = blockTouch;
            return this;
        }

        public NewGuide setCloseListener(View.OnClickListener listener) {
            closeListener = listener;
            return this;
        }

        /**
         * Does nothing without a container, since the manager is reached through the container's
         * Context.
         */
        public void show() {
            if (container != null) {
                NewGuideManager newGuideManager = NewGuideManager.getInstance(container.getContext());
                newGuideManager.showNewGuide(this);
            }
        }

        /**
         * Called by showNewGuide only after the view is inflated and positioned.
         */
        private void attach() {
            if (view != null) {
                container.addView(view);
            }
        }

        private void detach() {
            if (view != null) {
                container.removeView(view);
            }
        }

        /**
         * Uses the same y rule as showNewGuide, with the bubble's last measured height.
         */
        private void updatePosition() {
            if (view != null) {
                view.setTranslationX(x);
                view.setTranslationY(arrowDown ? y - view.getMeasuredHeight() : y);
            }
        }

        /**
         * Looks up the child views again by id instead of caching them; does nothing before the
         * bubble is shown.
         */
        void refreshStyle() {
            if (view == null) {
                return;
            }

            View content = view.findViewById(R.id.bubble_content);
            if (arrowDown) {
                if (style == 2) {
                    content.setBackgroundResource(R.drawable.vivo_upslide_bubble_triangle_down_r);
                } else {
                    content.setBackgroundResource(R.drawable.vivo_upslide_bubble_triangle_down);
                }
            } else {
                content.setBackgroundResource(R.drawable.vivo_upslide_bubble_triangle_up);
            }

            ImageView close = view.findViewById(R.id.bubble_close);
            if (style == 0 || style == 2) {
                close.setImageResource(R.drawable.vivo_upslide_close_white_bg);
            } else if (style == 1) {
                close.setImageResource(R.drawable.vivo_upslide_close_gray_bg);
            }
        }

        @Override
        public String toString() {
            // Prints style under the label id; the log line in showNewGuide uses this output.
            return "NewGuide{" +
                    "id=" + style +
                    ", message='" + message + '\'' +
                    ", x=" + x +
                    ", y=" + y +
                    '}';
        }
    }
}
