package com.vivo.upslide.qs.external.host;

import android.content.Context;
import android.service.quicksettings.IQSService;

/**
 * What a third-party tile needs from the panel that hosts it: a context to bind with and the
 * IQSService that its TileService calls back into.
 */
public interface QsDelegate {
    Context getContext();

    IQSService getQsService();
}
