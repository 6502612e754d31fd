package com.vivo.upslide.recents.events;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's event bus. Subscribers declare {@code onBusEvent(SomeEvent)} methods and register
 * themselves; an event reaches the methods declared for its own class. {@link #send} delivers on
 * the calling thread before it returns, {@link #post} delivers later on the main thread.
 */
public class EventBus {
    private static final String TAG = "EventBus";
    private static final String METHOD_NAME = "onBusEvent";

    /**
     * The base of every event sent over the bus.
     */
    public static class Event {
    }

    /** One subscriber method bound to its subscriber. */
    private static class EventHandler {
        final SubscriberRef subscriber;
        final SubscriberMethod method;

        EventHandler(SubscriberRef subscriber, SubscriberMethod method) {
            this.subscriber = subscriber;
            this.method = method;
        }
    }

    private static EventBus sDefaultBus;

    private final Handler mHandler;
    private final HashMap<Class<? extends Event>, ArrayList<EventHandler>> mEventTypeMap =
            new HashMap<>();
    private final ArrayList<SubscriberRef> mSubscribers = new ArrayList<>();

    private EventBus(Looper looper) {
        mHandler = new Handler(looper);
    }

    /**
     * Returns the bus of the main thread.
     */
    public static synchronized EventBus getDefault() {
        if (sDefaultBus == null) {
            sDefaultBus = new EventBus(Looper.getMainLooper());
        }
        return sDefaultBus;
    }

    /**
     * Registers the subscriber's onBusEvent methods. A subscriber already registered is left as is.
     */
    public synchronized void register(Object subscriber) {
        if (subscriber == null || findSubscriber(subscriber) >= 0) {
            return;
        }
        SubscriberRef ref = new SubscriberRef(subscriber, SystemClock.uptimeMillis());
        mSubscribers.add(ref);
        ArrayList<Class<?>> seenTypes = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (!METHOD_NAME.equals(m.getName()) || params.length != 1
                        || Modifier.isStatic(m.getModifiers())
                        || !Event.class.isAssignableFrom(params[0])
                        || seenTypes.contains(params[0])) {
                    continue;
                }
                // A method overridden in a subclass is taken once, from the subclass.
                seenTypes.add(params[0]);
                @SuppressWarnings("unchecked")
                Class<? extends Event> eventType = (Class<? extends Event>) params[0];
                ArrayList<EventHandler> handlers = mEventTypeMap.get(eventType);
                if (handlers == null) {
                    handlers = new ArrayList<>();
                    mEventTypeMap.put(eventType, handlers);
                }
                handlers.add(new EventHandler(ref, new SubscriberMethod(m, eventType)));
            }
        }
    }

    /**
     * Removes the subscriber and all its methods from the bus.
     */
    public synchronized void unregister(Object subscriber) {
        int index = findSubscriber(subscriber);
        if (index < 0) {
            return;
        }
        removeSubscriber(mSubscribers.get(index));
    }

    /**
     * Delivers the event to its subscribers on the calling thread before returning.
     */
    public void send(Event event) {
        if (event == null) {
            return;
        }
        ArrayList<EventHandler> handlers;
        synchronized (this) {
            ArrayList<EventHandler> registered = mEventTypeMap.get(event.getClass());
            if (registered == null || registered.isEmpty()) {
                return;
            }
            // A copy, so that subscribers may register or unregister while the event goes out.
            handlers = new ArrayList<>(registered);
        }
        for (EventHandler handler : handlers) {
            Object subscriber = handler.subscriber.getSubscriber();
            if (subscriber == null) {
                removeSubscriber(handler.subscriber);
                continue;
            }
            synchronized (this) {
                // Skip a subscriber unregistered by an earlier handler of this same event.
                if (!mSubscribers.contains(handler.subscriber)) {
                    continue;
                }
            }
            try {
                handler.method.invoke(subscriber, event);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Failed to deliver " + event.getClass().getSimpleName() + " to "
                        + handler.subscriber.describe(0), e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Delivers the event to its subscribers later, on the main thread.
     */
    public void post(final Event event) {
        if (event == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                send(event);
            }
        });
    }

    private synchronized void removeSubscriber(SubscriberRef ref) {
        mSubscribers.remove(ref);
        for (ArrayList<EventHandler> handlers : mEventTypeMap.values()) {
            for (int i = handlers.size() - 1; i >= 0; i--) {
                if (handlers.get(i).subscriber == ref) {
                    handlers.remove(i);
                }
            }
        }
    }

    private int findSubscriber(Object subscriber) {
        for (int i = 0; i < mSubscribers.size(); i++) {
            if (mSubscribers.get(i).getSubscriber() == subscriber) {
                return i;
            }
        }
        return -1;
    }
}
