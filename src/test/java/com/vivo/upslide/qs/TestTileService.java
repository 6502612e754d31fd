package com.vivo.upslide.qs;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Plays a third-party app's tile: a tap turns it on and relabels it. Robolectric's TileService
 * keeps getQsTile() to itself, so the update goes to the host's IQSService as Tile.updateTile()
 * sends it on a device.
 */
public class TestTileService extends TileService {
    static int listening;
    static int clicks;
    private IQSService host;
    private IBinder token;

    @Override
    public IBinder onBind(Intent intent) {
        host = IQSService.Stub.asInterface(intent.getIBinderExtra(EXTRA_SERVICE));
        token = intent.getIBinderExtra(EXTRA_TOKEN);
        return super.onBind(intent);
    }

    @Override
    public void onStartListening() {
        listening++;
    }

    @Override
    public void onClick() {
        clicks++;
        try {
            Tile tile = host.getTile(token);
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("Tapped");
            host.updateQsTile(tile, token);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
