/*
 * Wraps a reflected subscriber method together with the event type it accepts, so it can be
 * invoked on a target with an event and printed as name(EventType).
 */
package com.vivo.upslide.recents.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Describes a particular events subscriber method, storing its {@link EventBus.Event} type.
 */
class SubscriberMethod {
    private Method method;
    Class<? extends EventBus.Event> eventType;

    SubscriberMethod(Method m, Class<? extends EventBus.Event> eventType) {
        method = m;
        // Accessibility is set once here so that invoke can call non-public subscriber methods
        // without an IllegalAccessException.
        method.setAccessible(true);
        this.eventType = eventType;
    }

    /**
     * Invokes this subscriber method.
     */
    public void invoke(Object target, EventBus.Event event)
            throws IllegalAccessException, InvocationTargetException {
        method.invoke(target, event);
    }

    @Override
    public String toString() {
        return method.getName() + "(" + eventType.getSimpleName() + ")";
    }
}
