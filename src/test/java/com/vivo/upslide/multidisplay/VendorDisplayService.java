package com.vivo.upslide.multidisplay;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.SystemServiceRegistry;
import android.content.Context;
import android.multidisplay.MultiDisplayManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/** The device's side of display tracking: its multi-display service and the display of the focused task. */
public final class VendorDisplayService {
    private VendorDisplayService() {
    }

    /** Registers MultiDisplayManager as a system service, as the vendor's framework does at boot. */
    public static void register() throws Exception {
        Class<?> fetcherType = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
        Object fetcher = Proxy.newProxyInstance(fetcherType.getClassLoader(), new Class<?>[]{fetcherType},
                (proxy, method, args) -> "getService".equals(method.getName())
                        ? new MultiDisplayManager((Context) args[0]) : null);
        Method registerService = SystemServiceRegistry.class.getDeclaredMethod("registerService",
                String.class, Class.class, fetcherType);
        registerService.setAccessible(true);
        registerService.invoke(null, "multidisplay", MultiDisplayManager.class, fetcher);
    }

    /** Takes the service back out before Robolectric resets the registry, which knows only its own fetchers. */
    public static void unregister() {
        Map<String, ?> fetchers = ReflectionHelpers.getStaticField(SystemServiceRegistry.class, "SYSTEM_SERVICE_FETCHERS");
        fetchers.remove("multidisplay");
    }

    /** The system's task manager: the focused task sits on focusedDisplay. */
    @Implements(ActivityTaskManager.class)
    public static class FocusedTask extends ShadowActivityTaskManager {
        public static volatile int focusedDisplay;

        @Implementation
        protected static IActivityTaskManager getService() {
            IActivityTaskManager fallback = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            return (IActivityTaskManager) Proxy.newProxyInstance(
                    IActivityTaskManager.class.getClassLoader(), new Class<?>[]{IActivityTaskManager.class},
                    (proxy, method, args) -> {
                        if ("getFocusedRootTaskInfo".equals(method.getName())) {
                            ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
                            info.displayId = focusedDisplay;
                            return info;
                        }
                        return method.invoke(fallback, args);
                    });
        }
    }
}
