package com.vivo.upslide.recents.events;

import java.lang.ref.WeakReference;

/**
 * A subscriber reference with a timestamp when it was added.
 */
class SubscriberRef {
    private WeakReference<Object> subscriberRef;
    long timestamp;

    SubscriberRef(Object subscriber, long timestamp) {
        // Held weakly so the bus does not keep a subscriber alive.
        subscriberRef = new WeakReference<>(subscriber);
        this.timestamp = timestamp;
    }

    /**
     * Returns a description of this subscriber reference for debugging, made of the subscriber's
     * class name, its identity hash and the given priority.
     */
    public String describe(int priority) {
        Object subscriber = subscriberRef.get();
        String hexHash = Integer.toHexString(System.identityHashCode(subscriber));
        return subscriber.getClass().getSimpleName() + " [0x" + hexHash + ", P" + priority + "]";
    }

    /**
     * Returns the actual subscriber.
     */
    public Object getSubscriber() {
        // Returns null once the subscriber has been garbage-collected, so callers must check
        // before use.
        return subscriberRef.get();
    }
}
