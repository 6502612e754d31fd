package com.vivo.upslide.qs.external;

import com.vivo.upslide.qs.external.host.QsDelegate;

/**
 * The panel's side of the third-party tiles (android.service.quicksettings).
 */
public interface ExternalQsContract {

    /** The host that SwitcherHelper hands to TileComponents and TileLifecycleManager. */
    interface Controller extends QsDelegate {
    }
}
