package com.vivo.upslide.navigation;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.IRecentsAnimationController;
import android.view.IRecentsAnimationRunner;
import android.view.RemoteAnimationTarget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system's side of the recents animation: startRecentsActivity hands the app's window over to
 * the runner at once, and the controller records how the app finished it (true: to home).
 */
@Implements(ActivityTaskManager.class)
public class SystemRecentsAnimation extends ShadowActivityTaskManager {
    public static final List<Boolean> finishes = new CopyOnWriteArrayList<>();

    private static final IRecentsAnimationController controller = (IRecentsAnimationController) Proxy.newProxyInstance(
            IRecentsAnimationController.class.getClassLoader(), new Class<?>[]{IRecentsAnimationController.class},
            (proxy, method, args) -> {
                if ("finish".equals(method.getName())) {
                    finishes.add((Boolean) args[0]);
                }
                return method.getReturnType() == boolean.class ? false : null;
            });

    @Implementation
    protected static IActivityTaskManager getService() {
        IActivityTaskManager fallback = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
        return (IActivityTaskManager) Proxy.newProxyInstance(
                IActivityTaskManager.class.getClassLoader(), new Class<?>[]{IActivityTaskManager.class},
                (proxy, method, args) -> {
                    if ("startRecentsActivity".equals(method.getName())) {
                        ((IRecentsAnimationRunner) args[2]).onAnimationStart(controller,
                                new RemoteAnimationTarget[0], new RemoteAnimationTarget[0],
                                new Rect(), new Rect(), new Bundle());
                        return null;
                    }
                    return method.invoke(fallback, args);
                });
    }
}
