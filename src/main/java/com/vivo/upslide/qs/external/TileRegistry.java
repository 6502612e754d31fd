package com.vivo.upslide.qs.external;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.ArrayList;
import java.util.List;

/**
 * The third-party tiles installed on the device: every service that handles
 * TileService.ACTION_QS_TILE and is guarded by BIND_QUICK_SETTINGS_TILE.
 */
public class TileRegistry {
    private static TileRegistry sInstance;
    private final Context context;
    private List<TileInfo> tileInfos = new ArrayList<>();
    private TileListCallback callback;

    public static class TileInfo {
        public String spec;
        public CharSequence label;
        public QsTile.State state;
    }

    public interface TileListCallback {
        void onTilesLoaded(List<TileInfo> list);
    }

    private TileRegistry(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TileRegistry getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TileRegistry(context);
        }
        return sInstance;
    }

    public void setCallback(TileListCallback callback) {
        this.callback = callback;
    }

    public void loadTiles() {
        PackageManager pm = context.getPackageManager();
        List<TileInfo> list = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(TileService.ACTION_QS_TILE), 0)) {
            ServiceInfo service = info.serviceInfo;
            if (!Manifest.permission.BIND_QUICK_SETTINGS_TILE.equals(service.permission)) {
                continue;
            }
            TileInfo tileInfo = new TileInfo();
            tileInfo.spec = TileComponents.toSpec(new ComponentName(service.packageName, service.name));
            tileInfo.label = service.loadLabel(pm);
            tileInfo.state = new QsTile.State();
            tileInfo.state.label = tileInfo.label;
            tileInfo.state.state = Tile.STATE_INACTIVE;
            int iconRes = service.getIconResource();
            if (iconRes != 0) {
                tileInfo.state.icon = new QsTile.Icon(Icon.createWithResource(service.packageName, iconRes));
            }
            list.add(tileInfo);
        }
        tileInfos = list;
        if (callback != null) {
            callback.onTilesLoaded(new ArrayList<>(list));
        }
    }

    public TileInfo getTileInfo(String spec) {
        for (TileInfo info : tileInfos) {
            if (info.spec.equals(spec)) {
                return info;
            }
        }
        return null;
    }

    public List<TileInfo> getTileInfos() {
        return new ArrayList<>(tileInfos);
    }
}
