/*
 * Loads the shortcut-center package's code into this process with a DexClassLoader, creates its
 * plugin class reflectively and drives it only through reflection. load looks up the package,
 * builds the loader and a PluginContextWrapper, creates the instance and sets loaded. It then
 * registers the PluginActionProcessor and calls the plugin's create and start methods. unload
 * unregisters the receiver, destroys the plugin and clears the state. Every plugin call first
 * passes checkPluginCall, so nothing reaches the plugin while loaded is false. The notify methods
 * map host events onto integer state codes sent through performPluginOnClientStateChanged.
 */
package com.vivo.upslide.plugin2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.ViewGroup;

import com.vivo.upslide.UpSlideContentHelper;
import com.vivo.upslide.plugin.Plugin;
import com.vivo.upslide.plugin.UpSlidePluginManager;
import com.vivo.upslide.utils.UpSlideLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShortcutPluginHost implements Plugin {

    private Context context;

    private UpSlideContentHelper pluginController;

    private ViewGroup container;

    /**
     * Instance of the plugin class, typed as Object because that class is known here only by name
     * and comes from the plugin's own loader.
     */
    private Object plugin;

    private volatile boolean loaded;

    /**
     * Method lookups for callPluginMethod, keyed on the method name alone, so each name must
     * always be called with the same parameter types. The cache is cleared on unload.
     */
    private HashMap<String, Method> methodCache = new HashMap<>();

    private PluginActionProcessor actionProcessor;

    /**
     * Creates the action processor at once, but that processor registers nothing until a load
     * succeeds.
     */
    public ShortcutPluginHost(UpSlideContentHelper controller, Context context, ViewGroup container) {
        this.pluginController = controller;
        this.context = context;
        this.container = container;
        actionProcessor = new PluginActionProcessor(this);
    }

    public Context getContext() {
        return context;
    }

    public UpSlideContentHelper getHost() {
        return pluginController;
    }

    @Override
    public String getPackageName() {
        return PLUGIN_PACKAGE;
    }

    @Override
    public void load() {
        UpSlideLog.logDebug(TAG, "loading plugin");
        UpSlidePluginManager.PluginContextWrapper pluginContext = null;
        PackageManager pm = context.getPackageManager();
        // Without a PackageManager, nothing is loaded and no plugin method is called.
        if (pm == null) {
            UpSlideLog.logError(TAG, "pm is null");
            return;
        }
        ApplicationInfo pInfo = null;
        try {
            pInfo = pm.getApplicationInfo(PLUGIN_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            UpSlideLog.logError(TAG, " not found shortcut center");
        }
        // If the package is not installed, pInfo stays null and load ends without registering the
        // receiver or calling the plugin.
        if (pInfo != null) {
            try {
                // The loader, package context, wrapper and instance are built inside one try.
                // loaded is set only when every step succeeds, and any exception is logged and
                // swallowed.
                ClassLoader loader = createClassLoader(pInfo, PLUGIN_PACKAGE);
                Context pluginCtx = context.createPackageContext(PLUGIN_PACKAGE, 0);
                pluginContext = new UpSlidePluginManager.PluginContextWrapper(pluginCtx, loader);
                // Passing true for initialize runs the class's static initializers now.
                // newInstance needs an accessible no-argument constructor.
                Class pluginClass = Class.forName(PLUGIN_CLASS, true, loader);
                plugin = pluginClass.newInstance();
                loaded = true;
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "load plugin occurs exception: " + e);
            }
            if (loaded) {
                actionProcessor.registerReceiver2();
            }
            // Called even after a failure, but checkPluginCall then stops both calls. On success,
            // create receives the host context, the wrapped plugin context and the container
            // before start runs.
            performOnCreate(context, pluginContext, container);
            performOnStart();
        }
    }

    /**
     * The dex path is the APK's source dir, native libraries come from nativeLibraryDir, and this
     * class's loader is the parent. With parent-first delegation, types such as Context and
     * ViewGroup therefore resolve to the host's copies, so the reflected signatures match.
     */
    private ClassLoader createClassLoader(ApplicationInfo pInfo, String name) {
        return new DexClassLoader(pInfo.sourceDir, pInfo.dataDir, pInfo.nativeLibraryDir,
                getClass().getClassLoader());
    }

    @Override
    public void unload() {
        UpSlideLog.logDebug(TAG, "unload plugin");
        // The order matters. The receiver is removed first so no action arrives during teardown.
        // performOnDestroy must run while loaded is still true, or checkPluginCall would skip it.
        // The cache is cleared because its Method objects belong to the discarded class.
        actionProcessor.unregisterReceiver2();
        performOnDestroy();
        loaded = false;
        plugin = null;
        methodCache.clear();
    }

    /**
     * Logs the attempted call and returns loaded. The name is used only in the log line.
     */
    private boolean checkPluginCall(String name) {
        UpSlideLog.logInfo(TAG, String.format("call plugin.%s()." + " isLoaded: " + loaded, name));
        return loaded;
    }

    /**
     * Lifecycle calls go through invokePluginMethod, which looks the method up afresh and makes it
     * accessible on every call.
     */
    void performOnCreate(Context context, Context pluginContext, ViewGroup container) {
        if (checkPluginCall("performPluginOnCreate")) {
            invokePluginMethod(plugin, "performPluginOnCreate",
                    new Class[] {Context.class, Context.class, ViewGroup.class},
                    context, pluginContext, container);
        }
    }

    void performOnStart() {
        if (checkPluginCall("performPluginOnStart")) {
            // Class.getMethod treats null parameter types as an empty array, so this finds the
            // no-argument method; no arguments are passed.
            invokePluginMethod(plugin, "performPluginOnStart",
                    null);
        }
    }

    void performOnDestroy() {
        if (checkPluginCall("performPluginOnDestroy")) {
            invokePluginMethod(plugin, "performPluginOnDestroy",
                    null);
        }
    }

    public void launchShortcut(String component) {
        if (checkPluginCall("performPluginLaunchShortcut")) {
            callPluginMethod("performPluginLaunchShortcut",
                    new Class[]{String.class}, component);
        }
    }

    public void notifyClientStateChanged(int state, Bundle extras) {
        if (checkPluginCall("performPluginOnClientStateChanged")) {
            callPluginMethod("performPluginOnClientStateChanged",
                    new Class[]{int.class, Bundle.class}, state, extras);
        }
    }

    public boolean canScroll(int scrollType) {
        if (checkPluginCall("canScroll")) {
            // A null result becomes false. It is null when the plugin is not loaded, the lookup
            // fails or the invoke throws.
            Boolean ret = callPluginMethod("canScroll",
                    new Class[]{int.class}, scrollType);
            if (ret != null) {
                return ret;
            }
        }
        return false;
    }

    /**
     * Returns the plugin's result with an unchecked cast to T. It returns null when the plugin is
     * not loaded, the lookup fails or invoke throws. getMethod finds only public methods, and a
     * failed lookup is not cached, so it is retried on the next call.
     */
    private <T> T callPluginMethod(String methodName, Class<?>[] paramTypes, Object... args) {
        UpSlideLog.logInfo(TAG, "calling method: " + methodName);
        if (!loaded || plugin == null) {
            return null;
        }
        Method method = methodCache.get(methodName);
        if (method == null) {
            Class clazz = plugin.getClass();
            try {
                method = clazz.getMethod(methodName, paramTypes);
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "call plugin method: [" + methodName + "] , getMethod occurs exception: " + e);
            }
        }
        if (method != null) {
            methodCache.put(methodName, method);
            try {
                return (T) method.invoke(plugin, args);
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "call plugin method: [" + methodName + "], invoke occurs exception: " + e);
            }
        }
        return null;
    }

    public void notifyIdle() {
        notifyClientStateChanged(STATE_IDLE, null);
    }

    public void notifyKeyguardState(boolean showing) {
        int state = showing? STATE_KEYGUARD_SHOWING: STATE_KEYGUARD_HIDDEN;
        notifyClientStateChanged(state, null);
    }

    public void notifyOrientation(int rotation) {
        // Only ROTATION_0 counts as portrait. ROTATION_90, 180 and 270 all send
        // STATE_ORIENTATION_CHANGED_TO_LANDSCAPE, which is 11.
        int state = rotation == Surface.ROTATION_0 ? STATE_ORIENTATION_CHANGED_TO_PORTRAIT
                : STATE_ORIENTATION_CHANGED_TO_LANDSCAPE;
        notifyClientStateChanged(state, null);
    }

    public void notifyHomeTapped(int homeMode) {
        int state = STATE_HOME_TAPPED;
        notifyClientStateChanged(state, null);
    }

    public void notifyRecentsHidden() {
        int state = STATE_RECENTS_HIDDEN;
        notifyClientStateChanged(state, null);
    }

    public void notifyBackPressed() {
        int state = STATE_BACK_PRESSED;
        notifyClientStateChanged(state, null);
    }

    public void notifyUpSlideEnabled(boolean enabled) {
        int state = enabled ? STATE_UPSLIDE_ENABLED : STATE_UPSLIDE_DISABLED;
        notifyClientStateChanged(state, null);
    }

    public void notifyNavBarPosition(int state, boolean navBarInRight) {
        Bundle extras = new Bundle();
        extras.putBoolean("navBarInRight", navBarInRight);
        // For example, state 2 with navBarInRight true sends code 52, with that flag in the
        // extras.
        notifyClientStateChanged(state + STATE_NAVBAR_PORTRAIT_INPUT, extras);
    }

    public void notifySettingChanged(boolean fromSetting) {
        Bundle extras = new Bundle();
        extras.putBoolean("fromSetting", fromSetting);
        notifyClientStateChanged(STATE_SETTING_CHANGED, extras);
    }

    public boolean canScrollAt(int scrollType) {
        return canScroll(scrollType);
    }

    public void notifyExtras(Bundle extras) {
        // The extras may be null, as when a dismiss-keyguard broadcast carries none, and are
        // passed through unchanged.
        notifyClientStateChanged(STATE_EXTRAS, extras);
    }

    /**
     * Returns null for a null target or a failed public lookup, and logs the failure.
     */
    private static Method findMethod(Object obj, String methodName, Class<?>[] paramTypes) {
        if (obj != null) {
            try {
                return obj.getClass().getMethod(methodName, paramTypes);
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "get method: [" + methodName + "] occurs exception: " + e);
            }
        }
        return null;
    }

    /**
     * Static and uncached: it looks the method up through findMethod on every call, makes it
     * accessible and invokes it. It returns null on any failure.
     */
    private static <T> T invokePluginMethod(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        Method method = findMethod(obj, methodName, paramTypes);
        if (method != null && method != null) {
            try {
                method.setAccessible(true);
                return (T) method.invoke(obj, args);
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "call method: [" + methodName + "] occurs exception: " + e);
            }
        }
        return null;
    }

    private static final String TAG = "ShortcutPluginHost";

    private static final String PLUGIN_PACKAGE = "com.vivo.shortcutcenter";

    private static final String PLUGIN_CLASS = "com.vivo.shortcutcenter.plugin.upslide.ShortcutPlugin";

    // Client state codes passed to the plugin
    private static final int STATE_IDLE = 2;
    private static final int STATE_KEYGUARD_SHOWING = 0;
    private static final int STATE_KEYGUARD_HIDDEN = 1;
    private static final int STATE_ORIENTATION_CHANGED_TO_PORTRAIT = 10;
    private static final int STATE_ORIENTATION_CHANGED_TO_LANDSCAPE = 11;
    private static final int STATE_HOME_TAPPED = 12;
    private static final int STATE_RECENTS_HIDDEN = 20;
    private static final int STATE_BACK_PRESSED = 30;
    private static final int STATE_UPSLIDE_ENABLED = 40;
    private static final int STATE_UPSLIDE_DISABLED = 41;
    // Base code; the nav bar state is added to it
    private static final int STATE_NAVBAR_PORTRAIT_INPUT = 50;
    private static final int STATE_SETTING_CHANGED = 31;
    private static final int STATE_EXTRAS = 42;

}
