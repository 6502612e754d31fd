package com.vivo.upslide.qs.external;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.external.host.QsDelegate;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One third-party tile, "custom(package/class)": its Tile state, the views that follow it and the
 * bound TileService behind it.
 */
public class TileComponents {
    private static final String TAG = "TileComponents";

    private final Context context;
    private final ComponentName component;
    private final Tile tile = new Tile();
    private final CharSequence defaultLabel;
    private final QsTile.Icon defaultIcon;
    private final TileLifecycleManager lifecycle;
    private final List<QsTile.Callback> callbacks = new ArrayList<>();
    private final Set<Object> listeners = new HashSet<>();
    private boolean pending;

    private TileComponents(QsDelegate host, ComponentName component, ServiceInfo info) {
        this.context = host.getContext();
        this.component = component;
        PackageManager pm = context.getPackageManager();
        defaultLabel = info.loadLabel(pm);
        int iconRes = info.getIconResource();
        defaultIcon = iconRes != 0 ? new QsTile.Icon(Icon.createWithResource(info.packageName, iconRes)) : null;
        tile.setState(Tile.STATE_INACTIVE);
        tile.setDefaultLabel(defaultLabel);
        lifecycle = new TileLifecycleManager(new Handler(Looper.getMainLooper()), context,
                host.getQsService(), tile, new Intent().setComponent(component),
                new UserHandle(ActivityManager.getCurrentUser()));
        lifecycle.getToken().owner = this;
    }

    /** Null when the spec names no component or the service is not installed. */
    public static TileComponents fromSpec(QsDelegate host, String spec) {
        ComponentName component = getComponentName(spec);
        if (host == null || component == null) {
            return null;
        }
        try {
            ServiceInfo info = host.getContext().getPackageManager().getServiceInfo(component, 0);
            return new TileComponents(host, component, info);
        } catch (PackageManager.NameNotFoundException e) {
            UpSlideLog.logDebug(TAG, "No tile service for " + spec);
            return null;
        }
    }

    public static String toSpec(ComponentName component) {
        return "custom(" + component.flattenToShortString() + ")";
    }

    public static ComponentName getComponentName(String spec) {
        if (spec == null || !spec.startsWith("custom(") || !spec.endsWith(")")) {
            return null;
        }
        return ComponentName.unflattenFromString(spec.substring(7, spec.length() - 1));
    }

    /** The color resource a tile icon is tinted with in the given Tile state. */
    public static int getColorForState(int state) {
        return state == Tile.STATE_ACTIVE ? R.color.color_internet_center_light : R.color.qs_tile_tint_inactive;
    }

    public void addCallback(QsTile.Callback callback) {
        callbacks.add(callback);
    }

    /** Hands the tile's first state, the one its service declares, to the callbacks. */
    public void register() {
        refresh();
    }

    /** The tile's service listens while at least one holder keeps it active. */
    public void setActive(Object who, boolean active) {
        boolean wasListening = !listeners.isEmpty();
        if (active) {
            listeners.add(who);
        } else {
            listeners.remove(who);
        }
        boolean listening = !listeners.isEmpty();
        if (listening == wasListening) {
            return;
        }
        if (listening) {
            lifecycle.onStartListening();
        } else {
            lifecycle.onStopListening();
            lifecycle.unbind();
        }
        for (QsTile.Callback callback : callbacks) {
            callback.onListeningChanged(listening);
        }
    }

    public void handleClick() {
        if (tile.getState() == Tile.STATE_UNAVAILABLE) {
            return;
        }
        lifecycle.onClick(new Binder());
    }

    /** Opens the tile's preferences screen, or the app's details when it has none. */
    public void handleLongClick() {
        Intent intent = new Intent(TileService.ACTION_QS_TILE_PREFERENCES)
                .setPackage(component.getPackageName())
                .putExtra(Intent.EXTRA_COMPONENT_NAME, component);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", component.getPackageName(), null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            UpSlideLog.logError(TAG, "handleLongClick " + e);
        }
    }

    public void refresh() {
        QsTile.State state = new QsTile.State();
        state.state = tile.getState();
        state.label = tile.getLabel() != null ? tile.getLabel() : defaultLabel;
        state.icon = tile.getIcon() != null ? new QsTile.Icon(tile.getIcon()) : defaultIcon;
        for (QsTile.Callback callback : new ArrayList<>(callbacks)) {
            callback.onStateChanged(state);
        }
    }

    /** Called through IQSService.updateQsTile when the tile service updates its tile. */
    void onTileUpdated(Tile update) {
        tile.setState(update.getState());
        tile.setIcon(update.getIcon());
        tile.setLabel(update.getCustomLabel());
        tile.setSubtitle(update.getSubtitle());
        tile.setContentDescription(update.getContentDescription());
        tile.setStateDescription(update.getStateDescription());
        refresh();
    }

    public Tile getTileState() {
        return tile;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public ComponentName getComponent() {
        return component;
    }
}
