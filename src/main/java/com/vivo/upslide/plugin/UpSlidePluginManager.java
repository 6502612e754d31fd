/*
 * Loads and unloads the shortcut plugin as the shortcut center is toggled, and keeps it in step
 * with installs, updates and removals of its package. onShortcutCenterToggled either creates the
 * plugin and starts listening for package broadcasts, or tears both down. Package events become
 * delayed unload or reload messages on a handler, which calls back into the manager. The public
 * shortcut methods forward host events to the loaded plugin and do nothing when none is loaded.
 * PluginContextWrapper gives plugin code a context whose class loader and layout inflater point at
 * the plugin.
 */
package com.vivo.upslide.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.vivo.upslide.UpSlideContentHelper;
import com.vivo.upslide.plugin2.ShortcutPluginHost;
import com.vivo.upslide.utils.UpSlideLog;

import java.lang.ref.WeakReference;

public class UpSlidePluginManager {

    private static final String TAG = "UpSlidePluginManager";

    private static final String HOST_SHORTCUT = "ShortcutPluginHost";

    /**
     * host class name -> package name
     */
    private static final ArrayMap<String, String> SHORTCUT_PACKAGES = new ArrayMap<>();

    /**
     * Used to match add and replace broadcasts to a host name. Only the shortcut host is listed.
     */
    private static final int MSG_UNLOAD_PLUGIN = 0;
    private static final int MSG_RELOAD_PLUGIN = 1;

    private UpSlideContentHelper host;
    /**
     * Keyed by host name. It holds at most one plugin per name, because loadPlugin unloads any
     * previous one first.
     */
    private ArrayMap<String, Plugin> loadedPlugins = new ArrayMap<>(1);



    private Context context;
    private ViewGroup pluginContainer;
    private boolean receiverRegistered;
    /**
     * Created with the default Handler constructor, so it binds to the Looper of the thread that
     * constructs the manager.
     */
    private PluginMessageHandler handler;

    static {
        SHORTCUT_PACKAGES.put(HOST_SHORTCUT, "com.vivo.shortcutcenter");
    }

    public UpSlidePluginManager(UpSlideContentHelper host, Context context) {
        this.host = host;
        this.context = context;
        handler = new PluginMessageHandler(this);
    }

    public void setContainer(ViewGroup pluginContainer) {
        this.pluginContainer = pluginContainer;
    }

    /**
     * Enabling always builds a fresh plugin, replacing any one already loaded. Disabling unloads
     * it. The receiver calls are flag-guarded, so repeated toggles register the receiver only
     * once.
     */
    public void onShortcutCenterToggled(boolean enabled) {
        UpSlideLog.logDebug(TAG, "onShortcutCenterEnabled - enabled: " + enabled);
        if (enabled) {
            loadPlugin(HOST_SHORTCUT);
            registerPackageReceiver();
        } else {
            unloadPlugin(HOST_SHORTCUT);
            unregisterPackageReceiver();
        }
    }

    /**
     * An unknown name creates nothing and changes no state. The old plugin is unloaded before the
     * new one is stored and loaded, so two instances never run under one name.
     */
    private void loadPlugin(String name) {
        UpSlideLog.logDebug(TAG, "loading " + name);
        Plugin plugin = null;
        switch (name) {
            case HOST_SHORTCUT:
                plugin = new ShortcutPluginHost(host, context, pluginContainer);
                break;
        }
        if (plugin != null) {
            unloadPlugin(name);
            loadedPlugins.put(name, plugin);
            plugin.load();
        }
    }

    private void unloadPlugin(String name) {
        Plugin plugin = loadedPlugins.remove(name);
        if (plugin != null) {
            UpSlideLog.logDebug(TAG, "unloading " + name);
            plugin.unload();
        }
    }

    /**
     * Reuses the existing instance by calling unload and then load on it. When none is loaded, for
     * example after an earlier removal unloaded it, it builds a new one through loadPlugin.
     */
    private void reloadPlugin(String name) {
        Plugin plugin = loadedPlugins.get(name);
        if (plugin != null) {
            UpSlideLog.logDebug(TAG, "reloading " + name + " begin");
            plugin.unload();
            plugin.load();
            UpSlideLog.logDebug(TAG, "reloading " + name + " end");
        } else {
            loadPlugin(name);
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handlePackageEvent(intent);
        }
    };

    /**
     * Removal of a loaded plugin's package cancels any pending reload and schedules an unload 500
     * ms later. An add or replace of a listed package cancels pending unload and reload messages
     * and schedules a reload 500 ms later.
     */
    private void handlePackageEvent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG, "onReceive - " + action);
            Uri data = intent.getData();
            if (data != null) {
                // For a package: URI this is the package name, so "package:com.example" gives
                // "com.example".
                String packageName = data.getEncodedSchemeSpecificPart();
                for (String hostName : loadedPlugins.keySet()) {
                    Plugin plugin = loadedPlugins.get(hostName);
                    if (packageName.equals(plugin.getPackageName())) {
                        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                            // Cancelling the pending reload first means a removal that follows an
                            // install within the delay ends with the plugin unloaded.
                            handler.removeMessages(MSG_RELOAD_PLUGIN, hostName);
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_UNLOAD_PLUGIN, hostName), 500);
                        }
                    }
                }
                for (String hostName : SHORTCUT_PACKAGES.keySet()) {
                    if (SHORTCUT_PACKAGES.get(hostName).equals(packageName)) {
                        if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
                                Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                            handler.removeMessages(MSG_UNLOAD_PLUGIN, hostName);
                            handler.removeMessages(MSG_RELOAD_PLUGIN, hostName);
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_RELOAD_PLUGIN, hostName), 500);
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is set before registering, so a repeat call is a no-op. The package data scheme is
     * needed for package broadcasts to match the filter.
     */
    private void registerPackageReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            context.registerReceiver(packageReceiver, filter);
        }
    }

    private void unregisterPackageReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(packageReceiver);
        }
    }

    /**
     * Returns null when nothing is loaded under the shortcut name. Every forwarding method below
     * treats that as a no-op.
     */
    private ShortcutPluginHost getShortcutPlugin() {
        Plugin plugin = loadedPlugins.get(HOST_SHORTCUT);
        if (plugin instanceof ShortcutPluginHost) {
            return (ShortcutPluginHost) plugin;
        }
        return null;
    }

    private static class PluginMessageHandler extends Handler {
        /**
         * Held weakly so delayed messages do not keep the manager alive. Messages that arrive
         * after it is collected are ignored.
         */
        private WeakReference<UpSlidePluginManager> hostRef;

        public PluginMessageHandler(UpSlidePluginManager host) {
            hostRef = new WeakReference<UpSlidePluginManager>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            UpSlidePluginManager host = hostRef.get();
            if (host != null) {
                switch (msg.what) {
                    case MSG_UNLOAD_PLUGIN:
                        host.unloadPlugin((String) msg.obj);
                        break;
                    case MSG_RELOAD_PLUGIN:
                        host.reloadPlugin((String) msg.obj);
                        break;
                }
            }
        }
    }

    public void startShortcutPlugin() {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyIdle();
        }
    }

    public void setShortcutActive(boolean showing) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyKeyguardState(showing);
        }
    }

    public void setShortcutMode(int orientation) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyOrientation(orientation);
        }
    }

    public void setShortcutState(int state) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyHomeTapped(state);
        }
    }

    public void pauseShortcut() {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyRecentsHidden();
        }
    }

    public void stopShortcut() {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyBackPressed();
        }
    }

    public void setShortcutSwitch(boolean enabled) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyUpSlideEnabled(enabled);
        }
    }

    public void setShortcutFlag(int flag, boolean enabled) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifyNavBarPosition(flag, enabled);
        }
    }

    public void setShortcutLock(boolean enabled) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        if (plugin != null) {
            plugin.notifySettingChanged(enabled);
        }
    }

    /**
     * Reports false when no plugin is loaded. Otherwise it returns the plugin's canScrollAt result
     * for the given state.
     */
    public boolean isShortcutAvailable(int state) {
        ShortcutPluginHost plugin = getShortcutPlugin();
        return plugin != null ? plugin.canScrollAt(state) : false;
    }

    /**
     * Lets code loaded by a separate class loader find its own classes and inflate its own
     * layouts. All other services come from the base context.
     */
    public static class PluginContextWrapper extends ContextWrapper {
        private final ClassLoader pluginClassLoader;
        private LayoutInflater inflater;

        public PluginContextWrapper(Context base, ClassLoader pluginClassLoader) {
            super(base);
            this.pluginClassLoader = pluginClassLoader;
        }

        @Override
        public ClassLoader getClassLoader() {
            return pluginClassLoader;
        }

        @Override
        public Object getSystemService(String name) {
            if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
                // Cloned once and cached. The clone is bound to this wrapper, so it uses the
                // wrapper's class loader.
                if (inflater == null) {
                    inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                }
                return inflater;
            }
            return getBaseContext().getSystemService(name);
        }
    }

}
