package com.vivo.upslide.qs.external;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * The IQSService that third-party TileServices call back into. Their tokens are
 * TileLifecycleManager.TileToken binders of this process, which lead back to the tile.
 */
public class ExternalQsControllerImpl implements ExternalQsContract.Controller {
    private static final String TAG = "ExternalQsController";
    private final Context context;
    private final UpSlideHelper host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final IQSService.Stub service = new IQSService.Stub() {
        @Override
        public Tile getTile(IBinder token) {
            return token instanceof TileLifecycleManager.TileToken
                    ? ((TileLifecycleManager.TileToken) token).tile : null;
        }

        @Override
        public void updateQsTile(Tile tile, IBinder token) {
            if (token instanceof TileLifecycleManager.TileToken) {
                final TileComponents owner = ((TileLifecycleManager.TileToken) token).owner;
                if (owner != null) {
                    mainHandler.post(() -> owner.onTileUpdated(tile));
                }
            }
        }

        @Override
        public void updateStatusIcon(IBinder token, Icon icon, String contentDescription) {
            UpSlideLog.logDebug(TAG, "updateStatusIcon is not shown by this panel");
        }

        @Override
        public void onShowDialog(IBinder token) {
            collapse();
        }

        @Override
        public void onStartActivity(IBinder token) {
            collapse();
        }

        @Override
        public void startActivity(IBinder token, PendingIntent pendingIntent) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                UpSlideLog.logError(TAG, "startActivity " + e);
            }
            collapse();
        }

        @Override
        public boolean isLocked() {
            return context.getSystemService(KeyguardManager.class).isKeyguardLocked();
        }

        @Override
        public boolean isSecure() {
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
            return keyguard.isKeyguardSecure() && keyguard.isKeyguardLocked();
        }

        @Override
        public void startUnlockAndRun(IBinder token) {
            // The panel cannot dismiss the keyguard itself; unlocked, the run goes ahead at once.
            if (!isLocked() && token instanceof TileLifecycleManager.TileToken) {
                ((TileLifecycleManager.TileToken) token).manager.onUnlockComplete();
            }
        }

        @Override
        public void onDialogHidden(IBinder token) {
        }

        @Override
        public void onStartSuccessful(IBinder token) {
        }
    };

    public ExternalQsControllerImpl(Context context, UpSlideHelper host) {
        this.context = context;
        this.host = host;
    }

    private void collapse() {
        if (host != null) {
            host.collapseTransparentViewPost();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public IQSService getQsService() {
        return service;
    }
}
