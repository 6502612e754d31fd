package com.vivo.upslide.navigation.home;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root of the recents window shown over home; it holds the RecentsView.
 */
public class HomeView extends FrameLayout {

    public interface Callback {
        void onReset();
    }

    private Callback callback;

    public HomeView(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Once the window is removed, the content is reset for the next show.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (callback != null) {
            callback.onReset();
        }
    }
}
