package com.vivo.upslide.qs.external;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The shapes a third-party tile reports to its views.
 */
public interface QsTile {

    interface Callback {
        void onStateChanged(State state);

        void onListeningChanged(boolean listening);

        void onVisibilityChanged(boolean visible);

        void onClickableChanged(boolean clickable);

        void onLabelChanged(CharSequence label);
    }

    /** An icon as the tile service gave it (android.graphics.drawable.Icon). */
    class Icon {
        private final android.graphics.drawable.Icon icon;

        public Icon(android.graphics.drawable.Icon icon) {
            this.icon = icon;
        }

        public Drawable getDrawable(Context context) {
            return icon.loadDrawable(context);
        }
    }

    class State {
        public Icon icon;
        public CharSequence label;
        public int state;
    }
}
