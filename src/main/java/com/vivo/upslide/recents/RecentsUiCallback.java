/*
 * Callbacks that a recents UI host implements to show, dismiss, pause and destroy it, attach it to
 * a parent and handle show requests.
 */
package com.vivo.upslide.recents;

import android.view.ViewGroup;

public interface RecentsUiCallback {

    void onShow();

    void onDismiss();

    void onPause();

    void onDestroy();

    void setVisibleAnimated(boolean visible);

    void attachToParent(ViewGroup parentView);

    void onShowRecents(boolean triggeredFromAltTab, boolean draggingInRecents,
            boolean animate, SystemState systemState);

}
