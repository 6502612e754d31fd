package com.vivo.upslide.qs.external;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.IQSTileService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one third-party TileService and delivers the tile lifecycle calls to it. Calls made
 * before the service is connected are queued and sent in order once it is; unbind() waits for
 * the queue, so "onTileAdded(); unbind();" reaches the service.
 */
public class TileLifecycleManager implements ServiceConnection {
    private static final String TAG = "TileLifecycleManager";

    /**
     * The token the TileService hands back to IQSService. It is this process's own binder, so it
     * comes back as the same object and leads to the tile and its manager.
     */
    public static class TileToken extends Binder {
        public final Tile tile;
        public final TileLifecycleManager manager;
        TileComponents owner;

        TileToken(Tile tile, TileLifecycleManager manager) {
            this.tile = tile;
            this.manager = manager;
        }
    }

    private interface Call {
        void run(IQSTileService service) throws RemoteException;
    }

    private final Context context;
    private final Intent intent;
    private final UserHandle user;
    private final TileToken token;
    private final List<Call> queue = new ArrayList<>();
    private IQSTileService service;
    private boolean bound;
    private boolean unbindRequested;

    public TileLifecycleManager(Handler handler, Context context, IQSService qsService, Tile tile,
            Intent intent, UserHandle user) {
        this.context = context;
        this.user = user;
        this.token = new TileToken(tile, this);
        this.intent = new Intent(intent);
        this.intent.putExtra(TileService.EXTRA_SERVICE, qsService != null ? qsService.asBinder() : null);
        this.intent.putExtra(TileService.EXTRA_TOKEN, token);
    }

    public TileToken getToken() {
        return token;
    }

    public void onTileAdded() {
        send(IQSTileService::onTileAdded);
    }

    public void onTileRemoved() {
        send(IQSTileService::onTileRemoved);
    }

    public void onStartListening() {
        send(IQSTileService::onStartListening);
    }

    public void onStopListening() {
        send(IQSTileService::onStopListening);
    }

    public void onClick(final IBinder windowToken) {
        send(s -> s.onClick(windowToken));
    }

    public void onUnlockComplete() {
        send(IQSTileService::onUnlockComplete);
    }

    /** Unbinds once the queued calls have been delivered. */
    public void unbind() {
        unbindRequested = true;
        if (queue.isEmpty()) {
            doUnbind();
        }
    }

    private void send(Call call) {
        unbindRequested = false;
        if (service != null) {
            deliver(call);
            return;
        }
        queue.add(call);
        if (!bound) {
            try {
                bound = context.bindServiceAsUser(intent, this,
                        Context.BIND_AUTO_CREATE | Context.BIND_FOREGROUND_SERVICE, user);
            } catch (SecurityException e) {
                UpSlideLog.logError(TAG, "bind " + intent.getComponent() + " failed: " + e);
            }
            if (!bound) {
                queue.clear();
            }
        }
    }

    private void deliver(Call call) {
        try {
            call.run(service);
        } catch (RemoteException | RuntimeException e) {
            UpSlideLog.logError(TAG, "call to " + intent.getComponent() + " failed: " + e);
        }
    }

    private void doUnbind() {
        if (bound) {
            bound = false;
            service = null;
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IQSTileService.Stub.asInterface(binder);
        if (service == null) {
            queue.clear();
            return;
        }
        List<Call> calls = new ArrayList<>(queue);
        queue.clear();
        for (Call call : calls) {
            deliver(call);
        }
        if (unbindRequested) {
            doUnbind();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
